package com.esri.core.geometry;

import java.util.EnumMap;

/**
 * The operator factory: one operator of each type.
 */
class E {
	private static final E instance = new E();

	private final EnumMap<Operator.Type, Operator> operators = new EnumMap<Operator.Type, Operator>(
			Operator.Type.class);

	private E() {
		operators.put(Operator.Type.ImportMapGeometryFromJson, new OperatorImportFromJson());
		operators.put(Operator.Type.ExportToJson, new OperatorExportToJson());
		operators.put(Operator.Type.ImportFromESRIShape, new OperatorImportFromESRIShape());
		operators.put(Operator.Type.ExportToESRIShape, new OperatorExportToESRIShape());
	}

	static E a() {
		return instance;
	}

	Operator b(Operator.Type type) {
		return operators.get(type);
	}
}
