/*
 * Abstract operator base; Type names the kinds of which OperatorFactory keeps one instance each.
 */
package com.esri.core.geometry;

/**
 * The base of the geometry operators that E hands out.
 */
public abstract class Operator {
	/** The kinds of operator. */
	public enum Type {
		ImportMapGeometryFromJson, ExportToJson, ImportFromESRIShape, ExportToESRIShape
	}
}
