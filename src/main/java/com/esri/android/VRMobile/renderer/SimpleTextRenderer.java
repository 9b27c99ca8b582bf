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
			// The value's toString() is the text; a graphic without a value gets no text.
			if (labelField != null) {
				Object label = graphic.getAttributeValue(labelField);
				((TextSymbol) symbol).setText(label == null ? null : label.toString());
			}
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
