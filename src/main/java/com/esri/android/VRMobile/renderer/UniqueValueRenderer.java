package com.esri.android.VRMobile.renderer;

import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.Symbol;

import org.codehaus.jackson.JsonNode;

/**
 * Adds per-graphic rotation to picture marker symbols on top of the base unique value rendering.
 */
public class UniqueValueRenderer extends com.esri.core.renderer.UniqueValueRenderer {
	private static final long serialVersionUID = -5548032553502713570L;
	
	public UniqueValueRenderer() {
		super();
	}
	public UniqueValueRenderer(JsonNode node) throws Exception {
		super(node);
	}
	
	@Override
	public Symbol getSymbol(Graphic graphic) {
		Symbol symbol = super.getSymbol(graphic);
		
		// Only picture markers are rotated, and only with a rotation field. The rotationField
		// attribute must hold a Float, or the cast throws; a graphic without one is not turned.
		if(symbol instanceof PictureMarkerSymbol && getRotationField() != null) {
			PictureMarkerSymbol pictureSymbol = (PictureMarkerSymbol)symbol;			
			Float angle = (Float)graphic.getAttributeValue(getRotationField());
			pictureSymbol.setAngle(angle == null ? 0 : angle);
		}
		
		return symbol;
	}
	
	private String rotationField;

	public String getRotationField() {
		return rotationField;
	}
	public void setRotationField(String rotationField) {
		this.rotationField = rotationField;
	}
}
