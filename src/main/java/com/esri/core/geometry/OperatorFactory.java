/*
 * Package-private singleton, built when the class loads, that maps every Operator.Type to one
 * shared operator instance, so every caller asking for a type gets the same object.
 */
package com.esri.core.geometry;

import java.util.EnumMap;

/**
 * The operator factory: one operator of each type.
 */
class OperatorFactory {
	private static final OperatorFactory instance = new OperatorFactory();

	private final EnumMap<Operator.Type, Operator> operators = new EnumMap<Operator.Type, Operator>(
			Operator.Type.class);

	private OperatorFactory() {
		operators.put(Operator.Type.ImportMapGeometryFromJson, new OperatorImportFromJson());
		operators.put(Operator.Type.ExportToJson, new OperatorExportToJson());
		operators.put(Operator.Type.ImportFromESRIShape, new OperatorImportFromESRIShape());
		operators.put(Operator.Type.ExportToESRIShape, new OperatorExportToESRIShape());
	}

	static OperatorFactory getInstance() {
		return instance;
	}

	Operator getOperator(Operator.Type type) {
		// All four types are filled in by the constructor, so a non-null type never yields null.
		return operators.get(type);
	}
}
