package com.esri.core.geometry;

import org.codehaus.jackson.JsonParser;

/**
 *  The GeometryEngine class contains static methods for performing various
 *  spatial operations on geometries.
 */
public class GeometryEngine {

    /**
     * Volatile so a write from one thread is seen by others. It is only ever set to true and never
     * reset.
     */
    static volatile boolean librariesLoaded = false;

    static {
        // Loading happens at class initialization rather than lazily, so callers need no separate
        // setup step.
        loadNativeLibraries();
    }

    /**
     * Projects the given geometry to a new spatial reference.
     *
     * @param geometry
     *            The geometry that needs to be projected.
     * @param inputSR
     *            The input spatial reference.
     * @param outputSR
     *            The output spatial reference.
     * @return Projected geometry.
     */
    public static Geometry project(final Geometry geometry,
            final SpatialReference inputSR, final SpatialReference outputSR) {
        return GeometryEngineCore.project(geometry, inputSR, outputSR);
    }


    /**
     * Projects a point given by its coordinates to the given spatial reference.
     *
     * @param longitude
     *            x coordinate.
     * @param latitude
     *            y coordinate.
     * @param outputSr
     *            Projection spatial reference.
     * @return Projected point.
     */
    public static Point project(double longitude, double latitude,
            SpatialReference outputSr) {
        // The core call is the WGS84 variant, so the coordinates are read in WGS84 and no input
        // spatial reference is passed.
        return GeometryEngineCore.projectPointFromWgs84(longitude, latitude,
                outputSr);
    }

    /**
     * Imports map geometry from JSON stream.
     *
     * @param jsonParser
     *            JSON parser to read the geometry from.
     * @return {@link MapGeometry}
     */
    public static MapGeometry jsonToGeometry(final JsonParser jsonParser) {

        return GeometryEngineCore.importMapGeometryFromJson(jsonParser);
    }

    /**
     * Exports geometry to JSON stream.
     *
     * @param wkid
     *            reference ID for the spatial reference.
     * @param geometry
     *            geometry to be exported.
     * @return String representing geometry serialized into JSON.
     */
    @Deprecated
    public static String geometryToJson(final int wkid, 
            final Geometry geometry) {

        // This overload passes only the numeric id to the core. The SpatialReference overload
        // below goes through a different core export method.
        return GeometryEngineCore.exportToJsonWithId(wkid, geometry);
    }

    /**
     * Exports geometry to JSON stream.
     *
     * @param spatialReference
     *            spatial reference.
     * @param geometry
     *            geometry to be exported.
     * @return String representing geometry serialized into JSON.
     */
    public static String geometryToJson(SpatialReference spatialReference,
            Geometry geometry) {

        return GeometryEngineCore.exportToJson(spatialReference, geometry);
    }

    /**
     * Creates a new geometry from an ESRI shape buffer
     *
     * @param esriShapeBuffer
     *            Byte array containing ESRI shape.
     * @param typeHint
     *            The kind of geometry expected.
     * @return Geometry read from the buffer.
     */
    public static Geometry geometryFromEsriShape(byte[] esriShapeBuffer, Geometry.Type typeHint) {

        return GeometryEngineCore.importFromEsriShape(esriShapeBuffer, typeHint);
    }

    /**
     * Exports geometry into ESRI shape format
     *
     * @param geometry
     *            Geometry to be serialized.
     * @return Byte array containing the ESRI shape.
     */
    public static byte[] geometryToEsriShape(Geometry geometry) {
        return GeometryEngineCore.exportToEsriShape(geometry);
    }

    /**
     * Computes the union of the given geometries.
     */
    public static Geometry union(Geometry[] geometries, final SpatialReference sr) {
        return GeometryEngineCore.union(geometries, sr);
    }

    /**
     * Subtracts the right geometry from the left geometry.
     *
     * @param leftGeometry
     *             Left geometry (minuend).
     * @param rightGeometry
     *             Right geometry (subtrahend).
     * @param sr the spatial reference associated with input geometries.
     * @return The result of the subtraction 'rightGeometry' from
     *        'leftGeometry'.
     */
    public static Geometry difference(final Geometry leftGeometry, final Geometry rightGeometry, final SpatialReference sr) {
        return GeometryEngineCore.difference(leftGeometry, rightGeometry, sr);
    }

    /**
     * Returns true if the two geometries are equivalent. 
     *
     * @param geom1
     *            Left geometry.
     * @param geom2
     *             Right geometry.
     * @param sr the spatial reference associated with input geometries.
     * @return            True if geometries are identical.
     */
    public static boolean equals(final Geometry geom1, final Geometry geom2,
            final SpatialReference sr) {
        return GeometryEngineCore.geometriesEqual(geom1, geom2, sr);
    }

    /**
     * Cuts the given geometries with the cutter geometry.
     *
     * @param geometryArr
     *            geometries to be cut
     * @param cutter
     *            Cutter geometry.
     */
    static private Geometry[] cut(final Geometry[] geometryArr, Geometry cutter, SpatialReference sr) {
        return GeometryEngineCore.intersectAll(geometryArr, cutter, sr);
    }

    /**
     * Computes geometric intersection between two geometries.
     *
     * @param leftGeometry
     *          Left geometry.
     * @param intersectorGeometry
     *          Right geometry.
     * @param sr the spatial reference associated with input geometries.
     * @return geometry representing the intersection.
     */
    public static Geometry intersect(final Geometry leftGeometry, final Geometry intersectorGeometry, final SpatialReference sr) {
        return GeometryEngineCore.intersection(leftGeometry, intersectorGeometry, sr);
    }

    /**
     * Tests whether the first geometry is within the second one.
     *
     * @param sr the spatial reference associated with input geometries.
     */
    public static boolean within(final Geometry containingGeometry, final Geometry containedGeometry, final SpatialReference sr) {
        return GeometryEngineCore.within(containingGeometry, containedGeometry, sr);
    }

    /**
     * Tests whether the first geometry contains the second one.
     *
     * @param sr the spatial reference associated with input geometries.
     */
    public static boolean contains(final Geometry containingGeometry, final Geometry containedGeometry, final SpatialReference sr) {
            return GeometryEngineCore.contains(containingGeometry, containedGeometry, sr);
    }

    /**
     * Check if <code>crossingGeometry</code> crosses the crossed geometry.
     *
     * @param crossingGeometry
     *            the first, arbitrary geometry.
     * @param crossedGeometry
     *            the second, arbitrary geometry.
     * @param sr
     *            the spatial reference associated with input geometries.
     * @return True if <code>crossingGeometry</code> crosses the <code>crossedGeometry</code>.
     */
    public static boolean crosses(final Geometry crossingGeometry,
            final Geometry crossedGeometry, final SpatialReference sr) {
            return GeometryEngineCore.crosses(crossingGeometry, crossedGeometry, sr);
    }

    /**
     * Returns true if the two geometries touch.
     *
     * @param geom1
     *            Left geometry.
     * @param geom2
     *             Right geometry.
     * @param sr the spatial reference associated with input geometries.
     * @return True if the two geometries touch, false otherwise.
     */
    public static boolean touches(final Geometry geom1, final Geometry geom2,
            final SpatialReference sr) {
            return GeometryEngineCore.touches(geom1, geom2, sr);
    }

    /**
     * Computes the distance between two geometries.
     *
     * @param geom1
     *            the first, arbitrary geometry.
     * @param geom2
     *            the second, arbitrary geometry.
     * @param sr the spatial reference associated with input geometries.
     * @return the distance between the two geometries.
     */
    public static double distance(final Geometry geom1, final Geometry geom2,
            final SpatialReference sr) {
            return GeometryEngineCore.distance(geom1, geom2, sr);
    }

    /**
     * Clips a geometry with the given Envelope.
     *
     * @param geometry
     *            Geometry to clip
     * @param clipEnvelope
     *            Envelope to clip geometry with
     * @param sr the spatial reference associated with input geometries.
     * @return Clipped geometry
     */
    public static Geometry clip(final Geometry geometry, final Envelope clipEnvelope, final SpatialReference sr) {
            return GeometryEngineCore.clip(geometry, clipEnvelope, sr);
    }

    /**
     * Buffers each geometry by the corresponding distance.
     *
     * @param unit - Linear Unit of the distance
     * @param unionResults whether the resulting polygons are unioned
     */
    static public Polygon[] buffer(final Geometry[] geometries,
            final SpatialReference inSR, final double[] distances, final Unit unit,
            final boolean unionResults) {
        // Each distance pairs with the geometry at the same index. With unionResults set, the
        // buffers are unioned rather than returned one per input.
        return GeometryEngineCore.buffer(geometries, inSR, distances, unit, unionResults);
    }

    /**
     * Buffers a single geometry by the given distance.
     */
    static public Polygon buffer(Geometry geometry, SpatialReference inSR,
            double distance, Unit unit) {
        // Single-geometry form that goes through its own core entry point instead of wrapping the
        // arrays overload.
        return GeometryEngineCore.bufferSingle(geometry, inSR, distance, unit);
    }

    /**
     * Finds the coordinate of the geometry nearest to the test point.
     */
    public static Proximity2DResult getNearestCoordinate(
            final Geometry geometry, final Point testPoint,
            final boolean bTestPolygonInterior) {
        // bTestPolygonInterior is passed through unchanged and controls whether a polygon's
        // interior counts in the search.
        return GeometryEngineCore.nearestCoordinate(geometry, testPoint,
                bTestPolygonInterior);
    }

    /**
     * Finds the vertex of the geometry nearest to the test point.
     */
    public static Proximity2DResult getNearestVertex(final Geometry geometry,
            final Point testPoint) {
        return GeometryEngineCore.nearestVertex(geometry, testPoint);
    }

    /**
     * Finds the vertices of the geometry within the search radius of the test point.
     */
    public static Proximity2DResult[] getNearestVertices(
            final Geometry geometry, final Point testPoint,
            final double searchRadius, final int maxVertexCountToReturn) {
        // searchRadius and maxVertexCountToReturn are passed through unchanged, so the core
        // applies both the radius and the count limit.
        return GeometryEngineCore.nearestVertices(geometry, testPoint,
                searchRadius, maxVertexCountToReturn);
    }

    /**
     * Simplifies the geometry.
     *
     * @param sr the spatial reference associated with input geometries.
     */
    public static Geometry simplify(Geometry geometry, SpatialReference sr) {
        return GeometryEngineCore.simplify(geometry, sr);
    }

    /**
     * Tests whether the geometry is simple.
     */
    private static boolean isSimple(Geometry geometry, SpatialReference sr) {
        return GeometryEngineCore.isSimple(geometry, sr);
    }

    /**
     * Computes the geodesic length of the geometry in the given unit.
     */
    static public double geodesicLength(Geometry geometry,
            SpatialReference spatialReference, LinearUnit lengthUnit) {
        return GeometryEngineCore.geodeticLength(geometry, spatialReference,
                lengthUnit);
    }

    /**
     * Runs from the static initializer, so it executes once when the class is first initialized,
     * before any of the delegating methods can be reached. The flag is set before any library
     * loads, so a later call never retries, even after a failure.
     */
    static final void loadNativeLibraries() {
        if (!librariesLoaded) {
            librariesLoaded = true;
            // Dependencies are optional; only GLMapCore is required.
            try {
                // Order matters inside this block: the first UnsatisfiedLinkError skips every load
                // after it. If Geometry is missing, the SQLite, Skia, Tess and Xml loads are
                // skipped as well.
                System.loadLibrary("Geometry"); //$NON-NLS-1$

                System.loadLibrary("SQLite"); //$NON-NLS-1$
                System.loadLibrary("Skia"); //$NON-NLS-1$
                System.loadLibrary("Tess"); //$NON-NLS-1$
                System.loadLibrary("Xml"); //$NON-NLS-1$
            } catch (final UnsatisfiedLinkError t) {
            }

            // This load sits outside the try on purpose, so a missing GLMapCore throws
            // UnsatisfiedLinkError. When that happens during static initialization, the class
            // fails to initialize and every later use of GeometryEngine throws
            // NoClassDefFoundError.
            System.loadLibrary("GLMapCore"); //$NON-NLS-1$
        }
    }
}
