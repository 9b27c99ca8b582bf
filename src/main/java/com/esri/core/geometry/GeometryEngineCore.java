/*
 * Connects Java geometries to native routines for projection, overlay, relational tests, distance,
 * clipping, buffering, proximity search, simplification and geodetic length. Most methods turn
 * each input Geometry into a shape byte array with exportToEsriShape. They pass that array, along
 * with the spatial reference's ID and text, to a static native method, and rebuild any returned
 * bytes with importFromEsriShape. When no spatial reference is given, -1 and a null text are sent
 * instead. A null from native code comes back to the caller as a null return rather than an
 * exception, while the JSON methods delegate to operators fetched from the shared OperatorFactory.
 */
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;

/**
 * Has only static members, and its one field is the operator factory shared by the JSON and shape
 * conversion methods.
 */
class GeometryEngineCore {
	// factory used to look up the geometry operators
	private static OperatorFactory operatorFactory = OperatorFactory.getInstance();

	/**
	 * Returns the very same input object, unprojected, when either spatial reference is null.
	 * Otherwise points and envelopes use coordinate-only native calls, and every other type makes
	 * a round trip through shape bytes.
	 */
	public final static Geometry project(Geometry input,
			SpatialReference inSR, SpatialReference outSR) {
		Geometry result = null;
		if (inSR == null || outSR == null) {
			result = input;
		} else if (input.getType().equals(Geometry.Type.Point)) {
			Point p = (Point) input;
			double[] v = nativeProjectPoint(p.getX(), p.getY(), inSR.getID(),
					inSR.getText(), outSR.getID(), outSR.getText());
			// A point projection must return exactly x and y. A null result, or for example a
			// three-element array, leaves result null.
			if (v != null && v.length == 2) {
				result = new Point(v[0], v[1]);
			}
		} else if (input.getType().equals(Geometry.Type.Envelope)) {
			Envelope e = (Envelope) input;
			double[] v = nativeProjectEnvelope(e.getXMin(), e.getYMin(),
					e.getXMax(), e.getYMax(), inSR.getID(), inSR.getText(),
					outSR.getID(), outSR.getText());
			// The four returned values go to the Envelope constructor in the same xmin, ymin,
			// xmax, ymax order they were sent in.
			if (v != null && v.length == 4) {
				result = new Envelope(v[0], v[1], v[2], v[3]);
			}
		} else {
			byte[] buf = nativeProject(exportToEsriShape(input), inSR.getID(),
					inSR.getText(), outSR.getID(), outSR.getText());
			if (buf != null) {
				// The input's own type is passed, so the returned bytes are decoded as the same
				// kind of geometry.
				result = importFromEsriShape(buf, input.getType());
			}
		}
		return result;
	}

	public final static Point projectPointFromWgs84(double x, double y,
			SpatialReference outSR) {
		Point result = null;
		if (outSR == null)
			result = new Point(x, y);
		else {
			// 4326 is the well-known WGS 84 ID, and its text is passed as null, so the native side
			// receives only the ID for the source.
			double[] v = nativeProjectPoint(x, y, 4326, null, outSR.getID(),
					outSR.getText());
			if (v != null && v.length == 2) {
				result = new Point(v[0], v[1]);
			}
		}
		return result;
	}

	
	public final static MapGeometry importMapGeometryFromJson(JsonParser jparser)
	{
		// Unknown is passed as the expected type, so the parser is not asked for any particular
		// geometry kind.
		OperatorImportFromJson op = (OperatorImportFromJson)operatorFactory.getOperator(Operator.Type.ImportMapGeometryFromJson);
		return op.execute(Geometry.Type.Unknown, jparser);
	}
	
	@Deprecated 
	public final static String exportToJsonWithId(int wkid, Geometry geometry) {
		// a spatial reference is created only for a positive wkid
		SpatialReference sr = null;
		if (wkid > 0)
			sr = SpatialReference.create(wkid);

		return exportToJson(sr, geometry);
	}
	
	public final static String exportToJson(SpatialReference spatialReference, Geometry geometry)
	{
		// The spatial reference may be null here; exportToJsonWithId passes null for any wkid of
		// zero or below.
		OperatorExportToJson op = (OperatorExportToJson)operatorFactory.getOperator(Operator.Type.ExportToJson);
		return op.execute(spatialReference, geometry);
	}

	public final static Geometry importFromEsriShape(byte[] buffer_array, Geometry.Type shape_type) {
		OperatorImportFromESRIShape op = (OperatorImportFromESRIShape) operatorFactory.getOperator(Operator.Type.ImportFromESRIShape);
		// The shape bytes are read little-endian. ByteBuffer.wrap shares the caller's array
		// instead of copying it.
		ByteBuffer buffer = ByteBuffer.wrap(buffer_array).order(ByteOrder.LITTLE_ENDIAN);
		return op.execute(2, shape_type, buffer);
	}

	public final static byte[] exportToEsriShape(Geometry geometry) {
		// Null inputs that reach this point fail here with IllegalArgumentException. This includes
		// geometriesEqual, simplify, bufferSingle and geodeticLength, which do no null check of
		// their own.
		if(geometry == null) {
			throw new IllegalArgumentException();
		}

		OperatorExportToESRIShape op = (OperatorExportToESRIShape) operatorFactory.getOperator(Operator.Type.ExportToESRIShape);
		ByteBuffer buffer = op.execute(112, geometry);
		// array() returns the buffer's backing array, so its length is the buffer's capacity.
		return buffer.array();
	}
	
	public final static Geometry union(Geometry[] inputGeometries,
			SpatialReference sr) {
		Geometry result = null;
		if (inputGeometries == null)
			throw new IllegalArgumentException("Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}
		// Null entries stay as null slots at the same index, so the native call gets an array as
		// long as the input. For example, {a, null, b} is sent as {bytes(a), null, bytes(b)}.
		byte[][] bufArray = new byte[inputGeometries.length][];
		for (int i = 0; i < inputGeometries.length; i++)
			if (inputGeometries[i] != null)
				bufArray[i] = exportToEsriShape(inputGeometries[i]);

		byte[] buf = nativeUnion(bufArray, wkid, wkt);
		if (buf != null)
			result = importFromEsriShape(buf, Geometry.Type.Unknown);
		return result;
	}

	public final static Geometry difference(Geometry left, Geometry right,
			SpatialReference sr) {
		Geometry result = null;
		if (left == null || right == null)
			throw new IllegalArgumentException("Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		byte[] buf = nativeDifference(exportToEsriShape(left),
				exportToEsriShape(right), wkid, wkt);
		if (buf != null)
			result = importFromEsriShape(buf, Geometry.Type.Unknown);
		return result;
	}

	/**
	 * Each native result slot is decoded on its own, and null slots stay null, so the output keeps
	 * the indices native code returned. A null from native code gives a null array, not an empty
	 * one.
	 */
	final static Geometry[] intersectAll(Geometry[] geometryArray,
			Geometry masterGeometry, SpatialReference sr) {
		Geometry[] resultGeometry = null;
		if (geometryArray == null || masterGeometry == null)
			throw new IllegalArgumentException("Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		byte[][] bufferArray = new byte[geometryArray.length][];
		for (int i = 0; i < geometryArray.length; i++)
			if (geometryArray[i] != null)
				bufferArray[i] = exportToEsriShape(geometryArray[i]);

		// The byte[][] first argument selects the array overload of nativeIntersection;
		// intersection below uses the single-geometry overload.
		byte[][] byteArray = nativeIntersection(bufferArray,
				exportToEsriShape(masterGeometry), wkid, wkt);

		if (byteArray != null) {
			resultGeometry = new Geometry[byteArray.length];
			for (int i = 0; i < byteArray.length; i++)
				if (byteArray[i] != null)
					resultGeometry[i] = importFromEsriShape(byteArray[i],
							Geometry.Type.Unknown);
		}

		return resultGeometry;
	}

	public final static Geometry intersection(Geometry left, Geometry right,
			SpatialReference sr) {
		Geometry result = null;
		if (left == null || right == null)
			throw new IllegalArgumentException("Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		// Single-geometry overload of nativeIntersection; the result is one shape, or null.
		byte[] buf = nativeIntersection(exportToEsriShape(left),
				exportToEsriShape(right), wkid, wkt);
		if (buf != null)
			result = importFromEsriShape(buf, Geometry.Type.Unknown);
		return result;
	}

	public final static boolean within(Geometry left, Geometry right,
			SpatialReference sr) {
		if (left == null || right == null)
			throw new IllegalArgumentException("Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		// The boolean comes straight from native code with no decoding; contains, crosses and
		// touches follow the same pattern.
		return nativeWithin(exportToEsriShape(left), exportToEsriShape(right),
				wkid, wkt);
	}

	public final static boolean contains(Geometry left, Geometry right,
			SpatialReference sr) {
		if (left == null || right == null)
			throw new IllegalArgumentException("Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		return nativeContains(exportToEsriShape(left),
				exportToEsriShape(right), wkid, wkt);
	}

	public final static boolean crosses(Geometry left, Geometry right,
			SpatialReference sr) {
		if (left == null || right == null)
			throw new IllegalArgumentException("Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		return nativeCrosses(exportToEsriShape(left),
				exportToEsriShape(right), wkid, wkt);
	}

	public final static boolean touches(Geometry left, Geometry right,
			SpatialReference sr) {
		if (left == null || right == null)
			throw new IllegalArgumentException("Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		return nativeTouches(exportToEsriShape(left), exportToEsriShape(right),
				wkid, wkt);
	}

	/**
	 * There is no null check here: a null on either side fails in exportToEsriShape before any
	 * native call.
	 */
	public final static boolean geometriesEqual(Geometry left, Geometry right,
			SpatialReference sr) {
		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		return nativeEquals(exportToEsriShape(left), exportToEsriShape(right),
				wkid, wkt);
	}

	public final static double distance(Geometry left, Geometry right,
			SpatialReference sr) {
		if (left == null || right == null)
			throw new IllegalArgumentException("Input geometries can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		// The distance is returned exactly as native code computed it, with no unit conversion on
		// the Java side.
		return nativeDistance(exportToEsriShape(left),
				exportToEsriShape(right), wkid, wkt);
	}

	public final static Geometry clip(Geometry geometry, Envelope envelope,
			SpatialReference sr) {
		Geometry result = null;
		// A null geometry, a null envelope or an empty envelope returns the geometry unchanged,
		// possibly null, with no native call.
		if (geometry == null || envelope == null || envelope.isEmpty()) {
			result = geometry;
		} else {
			int wkid = -1;
			String wkt = null;
			if (sr != null) {
				wkid = sr.getID();
				wkt = sr.getText();
			}

			// The bounds go in xmin, ymin, ymax, xmax order, which matches the nativeClip
			// parameter list.
			byte[] buf = nativeClip(exportToEsriShape(geometry),
					envelope.getXMin(), envelope.getYMin(), envelope.getYMax(),
					envelope.getXMax(), wkid, wkt);
			if (buf != null)
				result = importFromEsriShape(buf, Geometry.Type.Unknown);
		}
		return result;
	}

	/**
	 * Distances are expressed in the spatial reference's unit before the native call. The same
	 * unit ID means no change; a different unit of the same type is converted; a different type
	 * throws IllegalArgumentException. With no spatial reference any unit is rejected, and a null
	 * unit means the distances are used as given.
	 */
	public final static Polygon[] buffer(Geometry[] geometryArray,
			SpatialReference sr, double[] distances, Unit unit,
			boolean unionResults) {
		// setting the correct units for buffer operation
		if (sr != null) {
			Unit srUnit = sr.getUnit();
			if (unit != null) {
				if (srUnit.getID() != unit.getID()) {
					if (srUnit.getUnitType() != unit.getUnitType())
						throw new IllegalArgumentException();
					else {
						// Conversion writes into a new array, so the caller's distances array is
						// left untouched and keeps its length.
						double[] convertedDistances = new double[distances.length];
						Unit.convertUnits(distances, distances.length, unit,
								srUnit, convertedDistances);
						distances = convertedDistances;
					}
				}
			}
		} else {
			if (unit != null)
				throw new IllegalArgumentException();
		}

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		// As in union, null input geometries leave null slots, so indices line up with the
		// distances array.
		byte[][] bufferArray = new byte[geometryArray.length][];
		for (int i = 0; i < geometryArray.length; i++)
			if (geometryArray[i] != null)
				bufferArray[i] = exportToEsriShape(geometryArray[i]);

		byte[][] byteArray = nativeBuffer(bufferArray, wkid, wkt, distances,
				unionResults);

		ArrayList<Polygon> polyBuffers = null;
		if (byteArray != null) {
			polyBuffers = new ArrayList<Polygon>();
			// Null native slots are dropped, unlike in intersectAll. For example, three native
			// slots with one null give a two-element result.
			for (int i = 0; i < byteArray.length; i++)
				if (byteArray[i] != null)
					polyBuffers.add((Polygon) importFromEsriShape(byteArray[i],
							Geometry.Type.Polygon));
		}

		// The result is null when native code returned null, and an empty array when every slot
		// was null.
		return (polyBuffers != null) ? polyBuffers.toArray(new Polygon[0])
				: null;
	}

	/**
	 * Uses the same unit rules as buffer, except that a unit-type mismatch throws
	 * GeometryException instead of IllegalArgumentException, and the single distance is converted
	 * in place.
	 */
	public final static Polygon bufferSingle(Geometry geometry,
			SpatialReference sr, double distance, Unit unit) {
		// setting the correct units for buffer operation
		if (sr != null) {
			Unit srUnit = sr.getUnit();
			if (unit != null) {
				if (srUnit.getID() != unit.getID()) {
					if (srUnit.getUnitType() != unit.getUnitType())
						throw new GeometryException(
								"The input unit and the spatial reference unit are not of the same unit type. ie Linear vs. Angular");
					else {
						distance = Unit.convertUnits(distance, unit, srUnit);
					}
				}
			}
		} else {
			if (unit != null)
				throw new IllegalArgumentException();
		}

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		byte[] buffer = nativeBuffer(exportToEsriShape(geometry), wkid, wkt,
				distance);
		// The bytes are decoded as a Polygon and cast. A null native result falls through to
		// return null.
		if (buffer != null)
			return (Polygon) importFromEsriShape(buffer, Geometry.Type.Polygon);

		return null;
	}

	public final static Proximity2DResult nearestCoordinate(Geometry geometry,
			Point pointToProximity, boolean b_calculateDistance) {
		Proximity2DResult result = null;
		if (geometry == null || pointToProximity == null)
			throw new IllegalArgumentException("Input geometries can't be null.");

		double[] v = nativeGetNearestCoordinate(exportToEsriShape(geometry),
				pointToProximity.getX(), pointToProximity.getY(),
				b_calculateDistance);
		// The native array layout is x, y, vertex index, distance, and any other length yields
		// null. The index arrives as a double and is truncated to int, so for example 3.0 becomes
		// 3.
		if (v != null && v.length == 4) {
			result = new Proximity2DResult();
			result.coordinate.x = v[0];
			result.coordinate.y = v[1];
			result.vertexIndex = (int) v[2];
			result.distance = v[3];
		}
		return result;
	}

	public final static Proximity2DResult nearestVertex(Geometry geometry,
			Point pointToProximity) {
		Proximity2DResult result = null;
		if (geometry == null || pointToProximity == null)
			throw new IllegalArgumentException("Input geometries can't be null.");

		double[] v = nativeGetNearestVertex(exportToEsriShape(geometry),
				pointToProximity.getX(), pointToProximity.getY());
		// Reads the same four-value layout as nearestCoordinate, with no flag to skip the
		// distance.
		if (v != null && v.length == 4) {
			result = new Proximity2DResult();
			result.coordinate.x = v[0];
			result.coordinate.y = v[1];
			result.vertexIndex = (int) v[2];
			result.distance = v[3];
		}
		return result;
	}

	/**
	 * Each native row becomes one entry, and a null or wrong-length row becomes a null entry, so
	 * length and order match the native rows. For example, rows {four values, null, three values}
	 * produce {item, null, null}.
	 */
	public final static Proximity2DResult[] nearestVertices(Geometry geometry,
			Point pointToProximity, double fSearchRadius,
			int maxVertexCountToReturn) {
		if (geometry == null || pointToProximity == null)
			throw new IllegalArgumentException("Input geometries can't be null.");
		Proximity2DResult[] result = null;
		double[][] vs = nativeGetNearestVertices(
				exportToEsriShape(geometry), pointToProximity.getX(),
				pointToProximity.getY(), fSearchRadius, maxVertexCountToReturn);
		if (vs != null) {
			result = new Proximity2DResult[vs.length];
			int i = 0;
			for (double[] v : vs) {
				Proximity2DResult item = null;
				if (v != null && v.length == 4) {
					item = new Proximity2DResult();
					item.coordinate.x = v[0];
					item.coordinate.y = v[1];
					item.vertexIndex = (int) v[2];
					item.distance = v[3];
				}
				result[i++] = item;
			}
		}
		return result;
	}

	public final static Geometry simplify(Geometry geometry, SpatialReference sr) {
		Geometry result = null;

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		// The result type is not fixed, so Unknown is used for decoding, and a null native result
		// gives null.
		byte[] buffer = nativeSimplify(exportToEsriShape(geometry), wkid, wkt);
		if (buffer != null)
			result = importFromEsriShape(buffer, Geometry.Type.Unknown);
		return result;
	}

	/**
	 * Returns true if the specified geometry is simple as a feature.
	 *
	 * @param geometry
	 *            Geometry to determine if is simple.
	 * @param sr
	 *            Spatial reference associated with geometry.
	 * @return true if the geometry is simple.
	 */
	static boolean isSimple(Geometry geometry, SpatialReference sr) {
		if (geometry == null)
			throw new IllegalArgumentException("Input geometry can't be null.");

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		// The native flag is returned directly. A null sr sends -1 and a null text, as in the
		// other wrappers.
		return nativeIsSimpleAsFeature(exportToEsriShape(geometry), wkid, wkt);
	}
	
	public final static double geodeticLength(Geometry geometry, SpatialReference sr, LinearUnit unit) {

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}
		// The trailing 0 is passed as the unit ordinal, and the returned length is treated as
		// meters. It is converted only when a unit is given, otherwise returned unchanged.
		double result = nativeGeodeticLength(exportToEsriShape(geometry), wkid, wkt, 0);

		if (unit != null)
			result = unit.convertFromMeters(result);
		return result;
	}	
	
	/**
	 * Byte-array parameters of these native methods carry shape bytes from exportToEsriShape, and
	 * byte-array returns are decoded with importFromEsriShape. nativeIntersection and nativeBuffer
	 * each have a single-geometry overload and an array overload.
	 */
	static native double[] nativeProjectPoint(double x, double y,
			int inSR_wkid, String inSR_wkt, int outSR_wkid, String outSR_wkt);

	static native double[] nativeProjectEnvelope(double xmin, double ymin,
			double xmax, double ymax, int inSR_wkid, String inSR_wkt,
			int outSR_wkid, String outSR_wkt);

	static native byte[] nativeProject(byte[] src, int inSR_wkid,
			String inSR_wkt, int outSR_wkid, String outSR_wkt);

	static native byte[] nativeUnion(byte[][] src_geoms, int sr_wkid,
			String sr_wkt);

	static native byte[] nativeDifference(byte[] left, byte[] right,
			int sr_wkid, String sr_wkt);

	static native byte[][] nativeIntersection(byte[][] src_geoms,
			byte[] dst_geom, int sr_wkid, String sr_wkt);

	static native boolean nativeWithin(byte[] left, byte[] right,
			int sr_wkid, String sr_wkt);

	static native boolean nativeContains(byte[] left, byte[] right,
			int sr_wkid, String sr_wkt);

	static native boolean nativeCrosses(byte[] left, byte[] right,
			int sr_wkid, String sr_wkt);

	static native boolean nativeTouches(byte[] left, byte[] right,
			int sr_wkid, String sr_wkt);

	static native boolean nativeEquals(byte[] left, byte[] right, int sr_wkid,
			String sr_wkt);

	static native double nativeDistance(byte[] left, byte[] right,
			int sr_wkid, String sr_wkt);

	static native byte[] nativeIntersection(byte[] left, byte[] right,
			int sr_wkid, String sr_wkt);

	static native byte[] nativeClip(byte[] src, double xmin, double ymin,
			double ymax, double xmax, int sr_wkid, String sr_wkt);

	static native byte[][] nativeBuffer(byte[][] src_geoms,
			int sr_wkid, String sr_wkt, double[] distances, boolean unionResults);

	static native byte[] nativeBuffer(byte[] src_geoms, int sr_wkid,
			String sr_wkt, double distance);

	static native double[] nativeGetNearestCoordinate(byte[] geom,
			double x, double y, boolean b_calculateDistance);

	static native double[] nativeGetNearestVertex(byte[] geom,
			double x, double y);

	static native double[][] nativeGetNearestVertices(byte[] geom,
			double x, double y, double fSearchRadius, int maxVertexCountToReturn);

	static native byte[] nativeSimplify(byte[] left, int sr_wkid,
			String sr_wkt);

	static native double nativeGeodeticLength(byte[] geom, int sr_wkid,
			String sr_wkt, int lengthUnitOrdinal);

	static native boolean nativeIsSimpleAsFeature(byte[] src, int sr_wkid, String sr_wkt);	
}
