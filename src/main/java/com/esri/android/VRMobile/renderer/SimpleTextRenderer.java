package com.esri.android.VRMobile.renderer;

import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

public class SimpleTextRenderer extends SimpleRenderer {
    private static final long serialVersionUID = 1L;
	
	public SimpleTextRenderer(TextSymbol symbol) {
		super(symbol);
	}
	public String getDescription() {
		return super.getDescription();
	}
	public String getLabel() {
		return super.getLabel();		
	}

	// Sets the text symbol's text from the graphic's label field attribute.
	@Override
	public Symbol getSymbol(Graphic graphic) {
		Symbol symbol =  super.getSymbol(graphic);
		if(symbol instanceof TextSymbol) {
			// Every graphic must carry a non-null value in labelField, because its toString() is
			// used as the text.
			if (labelField != null)
				((TextSymbol) symbol).setText(graphic.getAttributeValue(labelField).toString());
		}
		return symbol;
	}
	public void setDescription(String description) {
		super.setDescription(description);		
	}
	public void setLabel(String label) {
		super.setLabel(label);		
	}
	
	private String labelField = null;

	public String getLabelField() {
		return labelField;
	}
	public void setLabelField(String labelField) {
		this.labelField = labelField;
	}	
}
