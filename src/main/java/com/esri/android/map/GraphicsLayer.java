package com.esri.android.map;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;

/**
 * <code>GraphicsLayer</code> is a {@link com.esri.android.map.Layer} that holds
 * {@link com.esri.core.map.Graphic}s in order to display them on screen.
 * <p>
 * The <code>GraphicsLayer</code> is derived directly from {@link Layer}.
 * Graphics can be added to a <code>GraphicsLayer</code> using the
 * {@link #addGraphic(Graphic)} or the {@link #addGraphics(Graphic[])} method.
 * </p>
 * <p>
 * <code>Graphic</code> objects have a UID that is used to access it once it is
 * inside a <code>GraphicsLayer</code>.
 * </p>
 */
public class GraphicsLayer extends Layer {

    /**
     * Construct a new empty graphic layer.
     */
    public GraphicsLayer() {
        // Creates and initializes the native layer at once, with no default spatial reference and
        // no full extent.
        this.initLayer();
    }

    /**
     * Construct a new empty graphic layer.
     * 
     * @param needsUnderlyingObject
     *            if true, the layer is initialized, otherwise not
     */
    protected GraphicsLayer(boolean needsUnderlyingObject) {
		// When false, no native layer is created here, nativeHandle keeps its default and the
		// status is left unchanged.
		if (needsUnderlyingObject) {
            this.initLayer();
			}
	}

    /**
     * Construct a new empty graphic layer.
     * 
     * @param nativeHandle
     *            the handle to the native graphics layer.
     */
    protected GraphicsLayer(long nativeHandle) {
        // Wraps an existing native layer. initLayer is not called, so the status is not set here.
        super(nativeHandle);
    }

    /**
     * Construct a new graphic layer with a spatial reference and a full extent.
     * 
     * @param spatialReference
     *            the spatial reference of this graphic layer
     * @param fullExtent
     *            the full extent of this graphic layer
     */
    public GraphicsLayer(SpatialReference spatialReference, Envelope fullExtent) {
        // The spatial reference and extent must be stored before initLayer, because initLayer
        // reads both and passes them to the native layer.
        setDefaultSpatialReference(spatialReference);
        setFullExtent(fullExtent);
        this.initLayer();
    }

    @Override
    protected long create() {
        return nativeCreateLayer();
    }

    @Override
    protected void initLayer() {

        // A layer that already has a handle is not created again.
        if (nativeHandle == 0) {
            nativeHandle = create();
        }

        // Only a non-zero handle is initialized. Otherwise the layer reports the -1006 status
        // instead of INITIALIZED.
        if (nativeHandle != 0) {
            long handle = nativeHandle;

            // With no default spatial reference, the native side gets a null WKT and a wkid of -1.
            boolean isDefaultSR = getDefaultSpatialReference() == null;

            Envelope extent = getFullExtent();
            // A null or empty extent is sent as all zeros, so (0, 0, 0, 0) stands for "no extent".
            boolean fullExtentIsEmpty = (null == extent) || extent.isEmpty();

            double xmin = fullExtentIsEmpty ? 0 : extent.getXMin();
            double xmax = fullExtentIsEmpty ? 0 : extent.getXMax();
            double ymin = fullExtentIsEmpty ? 0 : extent.getYMin();
            double ymax = fullExtentIsEmpty ? 0 : extent.getYMax();
            nativeInitialize(handle, isDefaultSR ? null : getDefaultSpatialReference().getText(),
                isDefaultSR ? -1 : getDefaultSpatialReference().getID(), xmin, ymin, xmax, ymax);

            changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		} else {
            changeStatus(OnStatusChangedListener.STATUS.fromInt(-1006));
		}
	}

    /**
     * Moves all the {@link Graphic}s in the <code>GraphicsLayer</code> from
     * <code>pointFrom</code> to <code>pointTo</code>.
     * 
     * @param pointFrom
     *            the point from which the graphics have to be moved
     * @param pointTo
     *            the point to which the graphics have to be moved
     */
    public void moveAllGraphics(Point pointFrom, Point pointTo) {
        // This is a silent no-op when there is no handle or when either point is null or empty.
        // Only the x and y values are passed.
        if (nativeHandle != 0 && pointFrom != null && !pointFrom.isEmpty() && pointTo != null && !pointTo.isEmpty()) {
            long handle = nativeHandle;
            nativeMoveAllGraphics(handle, pointFrom.getX(), pointFrom.getY(), pointTo.getX(), pointTo.getY());
        }
	}

    /**
     * Moves the {@link Graphic} identified by <code>uid</code> to the location
     * given by <code>point</code>.
     * 
     * @param point
     *            the point to which the {@link Graphic} has to be moved
     */
    final void moveGraphic(int uid, Point point) {
        // This is a silent no-op for a missing handle or a null or empty point.
        if (nativeHandle != 0 && point != null && !point.isEmpty()) {
            long handle = nativeHandle;
            nativeMoveGraphic(handle, uid, point.getX(), point.getY());
        }
	}

    /**
     * Removes all the {@link Graphic}s from <code>GraphicsLayer</code>.
     */
    public void removeAll() {
        if (nativeHandle != 0) {
            long handle = nativeHandle;
            nativeRemoveAll(handle);
        }
	}

    /**
     * Adds a {@link Graphic} to the <code>GraphicsLayer</code> and returns its
     * <em>uid</em>.
     * 
     * @param graphic
     *            the {@link Graphic} to be added to the
     *            <code>GraphicsLayer</code>
     * @return the uid of the {@link Graphic} added
     */
    public int addGraphic(Graphic graphic) {
        // Stays -1 when there is no handle or the graphic is null. No native call is made in those
        // cases.
        int uid = -1;
        try {
            if (nativeHandle != 0) {
                long handle = nativeHandle;
                if (graphic != null) {
                    Symbol symbol = graphic.getSymbol();
                    Geometry geometry = graphic.getGeometry();

                    String symJson = null;
                    byte[] shapeBytes = null;

                    // A missing symbol or geometry is passed to the native layer as null.
                    if (symbol != null) {
                        symJson = symbol.toJson();
                    }
                    if (geometry != null) {
                        shapeBytes = GeometryEngine.geometryToEsriShape(geometry);
                    }

                    InfoTemplate it = graphic.getInfoTemplate();
                    // A null template becomes null JSON. Attributes are always serialized, even
                    // when the map is empty.
                    String infoTemplateJson = infoTemplateToJson(it);
                    String attJson = JsonUtils.mapToJson(graphic.getAttributes());
                        uid = nativeAddGraphic(handle, symJson, shapeBytes, infoTemplateJson, attJson);
                    }
                }
            } catch (Exception e) {
                // Serialization and native failures reach the caller unchecked, wrapped in a
                // RuntimeException.
                throw new RuntimeException(e);
            }
        return uid;
    }

    /**
     * Adds an array of {@link Graphic}s to the <code>GraphicsLayer</code> and
     * returns the unique IDs associated with each {@link Graphic}.
     * 
     * @param graphics
     *            an array of {@link Graphic}'s to be added to the
     *            <code>GraphicsLayer</code>
     * @return the unique IDs of the {@link Graphic}s added to the
     *         <code>GraphicsLayer</code>
     * 
     */
    public int[] addGraphics(Graphic[] graphics) {
        // Returns null when there is no handle or the array is null. Nothing is added in that
        // case.
        int[] ids = null;
        if (nativeHandle != 0 && graphics != null) {
            long handle = nativeHandle;

            // add all graphics through one JNI call
            ByteBuffer[] symbols = new ByteBuffer[graphics.length];
            // All four arrays are sized to the input length and indexed together by i. Slot i in
            // each array belongs to the same graphic.
            byte[][] shapes = new byte[graphics.length][];
            ByteBuffer[] infos = new ByteBuffer[graphics.length];
            ByteBuffer[] attribs = new ByteBuffer[graphics.length];

            try {
                int i = 0;
                String json;
                for (Graphic graphic : graphics) {
                    // Null entries are skipped without advancing i. Their slots shift to the end
                    // of the arrays and stay null there.
                    if (graphic != null) {

                        // get Symbol
                        Symbol symbol = graphic.getSymbol();
                        ByteBuffer buffer = null;
                        if (symbol != null && (json = symbol.toJson()) != null) {
                            byte[] jsonbytes = json.getBytes();
                            // Direct buffers hold C-style strings, so one extra byte is allocated
                            // for the trailing zero. For example, 42 JSON bytes need a 43-byte
                            // buffer.
                            buffer = ByteBuffer.allocateDirect(jsonbytes.length + 1);
                            buffer.order(ByteOrder.nativeOrder());
                            buffer.put(jsonbytes);
                            buffer.put((byte) 0); // null terminator
                        }
                        symbols[i] = buffer;

                        // get Geometry
                        Geometry geometry = graphic.getGeometry();
                        byte[] shapeBytes = null;
                        if (geometry != null) {
                            shapeBytes = GeometryEngine.geometryToEsriShape(geometry);
                        }
                        shapes[i] = shapeBytes;

                        // get attributes
                        Map<String, Object> attribMap = graphic.getAttributes();
                        buffer = null;
                        // Unlike addGraphic, an empty or null attribute map sends a null buffer
                        // instead of serialized JSON.
                        if (attribMap != null && !attribMap.isEmpty()) {
                            if ((json = JsonUtils.mapToJson(graphic.getAttributes())) != null) {
                                byte[] jsonbytes = json.getBytes();
                                buffer = ByteBuffer.allocateDirect(jsonbytes.length + 1);
                                buffer.order(ByteOrder.nativeOrder());
                                buffer.put(jsonbytes);
                                buffer.put((byte) 0); // null terminator
                            }
                        }
                        attribs[i] = buffer;

                        // get InfoTemplate
                        InfoTemplate it = graphic.getInfoTemplate();
                        buffer = null;
                        if (it != null && (json = infoTemplateToJson(it)) != null) {
                            byte[] jsonbytes = json.getBytes();
                            buffer = ByteBuffer.allocateDirect(jsonbytes.length + 1);
                            buffer.order(ByteOrder.nativeOrder());
                            buffer.put(jsonbytes);
                            buffer.put((byte) 0); // null terminator
                        }
                        infos[i] = buffer;

                        i++;
                    }
                }
                // All graphics are sent in one native call.
                ids = nativeAddGraphics(handle, symbols, shapes, infos, attribs);
            } catch (Exception e) {
                // The failure is logged before it is rethrown, and no graphics are added.
                Log.e("ArcGIS", "Failed to add graphics.", e);
                throw new RuntimeException(e);
            }
        }

        return ids;
    }

    /**
     * Returns a {@link Graphic} based on its uid. If it doesn't exist then
     * <code>null</code> is returned.
     * 
     * @param uid
     *            the uid of the {@link Graphic} in the
     *            <code>GraphicsLayer</code>
     */
    public Graphic getGraphic(int uid) {
        Graphic ret = null;

        // The geometry lookup doubles as the existence check: null shape bytes mean the uid is
        // unknown. No handle check is made first.
        byte[] shape = nativeGetGeometry(nativeHandle, uid);
        if (shape == null) {
            Log.w("ArcGIS", "The UID provided does not map to an existing Graphic.");
            return ret;
        }
        // The shape bytes carry their own type, so Unknown is passed instead of a specific
        // geometry type.
        Geometry geom = GeometryEngine.geometryFromEsriShape(shape,
                Geometry.Type.Unknown);

        // Obtain symbol using jackson-based deserializer
        String symJson = nativeGetSymbol(nativeHandle, uid);
        JsonParser parser = null;
        if (symJson != null) {
            // If parsing fails, the error is printed and the graphic is built with a null symbol
            // instead of failing.
            try {
                parser = JsonUtils.parserFromString(symJson);
            } catch (IOException err) {
                err.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Symbol symbol = parser != null ? SymbolHelper.createSymbol(parser) : null;

        // Obtain attributes
        String attJson = nativeGetAttributes(nativeHandle, uid);
        // The attribute map comes back as a HashMap and is passed straight to the Graphic.
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Map<String, Object> atts = (HashMap) JsonUtils.jsonToMap(attJson);

        // Obtain info template
        String infoTemplateJson = nativeGetInfoTemplate(nativeHandle, uid);
        parser = null;
        if (infoTemplateJson != null) {
            try {
                parser = JsonUtils.parserFromString(infoTemplateJson);
            } catch (IOException err) {
                err.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A template that cannot be read leaves this null, or only partly filled.
        InfoTemplate it = parser != null ? parseInfoTemplate(parser) : null;

        // Graphic object creation
        ret = new Graphic(uid, geom, symbol, atts, it);

        return ret;
	}

    /**
     * Returns an array of uid's of the <code>Graphic</code>'s that currently
     * exist in the layer. Call this method with caution as the array size can
     * become large depending on the number of {@link Graphic}'s on the
     * <code>GraphicsLayer</code>.
     * 
     * @return the uids of the {@link Graphic}'s on the <code>GraphicsLayer</code>
     *         or <code>null</code> if the layer has no native handle
     */
    public int[] getGraphicIDs() {
        // Returns null rather than an empty array when there is no native layer.
        return nativeHandle == 0 ? null : nativeGetGraphics(nativeHandle);
    }

    /**
     * Returns the maximum map scale of the layer.
     * 
     * @return the maximum map scale
     */
    public double getMaxScale() {
        // Returns 0 when there is no native layer.
        return nativeHandle == 0 ? 0 : nativeGetMaxScale(nativeHandle);
    }

    /**
     * Returns the minimum map scale of the layer.
     * 
     * @return the minimum map scale
     */
    public double getMinScale() {
        // Returns 0 when there is no native layer.
        return nativeHandle == 0 ? 0 : nativeGetMinScale(nativeHandle);
    }

    /**
     * Sets the maximum map scale of the layer.
     * 
     * @param value
     *            the maximum map scale
     */
    public void setMaxScale(double value) {
        nativeSetMaxScale(nativeHandle, value);
    }

    /**
     * Sets the minimum map scale of the layer.
     * 
     * @param value
     *            the minimum map scale
     */
    public void setMinScale(double value) {
        nativeSetMinScale(nativeHandle, value);
    }

    /**
     * Returns the number of {@link Graphic}'s in the
     * <code>GraphicsLayer</code>
     * 
     * @return the number of graphics on the map
     */
    public int getNumberOfGraphics() {
        // Returns 0 when there is no native layer.
        return nativeHandle == 0 ? 0 : nativeGetNumberOfGraphics(nativeHandle);
    }

    /**
     * Removes the {@link Graphic} identified by <code>uid</code> from the
     * <code>GraphicsLayer</code>.
     * 
     * @param uid
     *            the uid of the {@link Graphic} to be removed from the
     *            <code>GraphicsLayer</code>
     */
    public void removeGraphic(int uid) {
        if (nativeHandle != 0) {
            long handle = nativeHandle;
            nativeRemoveGraphicById(handle, uid);
        }
    }

    /**
     * Updates a {@link Graphic} in the <code>GraphicsLayer</code>.
     * 
     * @param uid
     *            the uid of the {@link Graphic} to be updated in the
     *            <code>GraphicsLayer</code>
     * @param graphic
     *            The {@link Graphic} that will update the {@link Graphic} with
     *            id value of uid
     */
    public void updateGraphic(int uid, Graphic graphic) {
        // Replaces symbol, geometry, template and attributes in one native call. A null part is
        // sent as null.
        if (nativeHandle != 0) {
            long handle = nativeHandle;
            try {
                // A null graphic fails here, inside the try, and surfaces as an
                // IllegalArgumentException.
                Symbol symbol = graphic.getSymbol();
                Geometry geometry = graphic.getGeometry();
                String symJson = null;
                byte[] shapeBytes = null;

                if (symbol != null) {
                    symJson = symbol.toJson();
                }
                if (geometry != null) {
                    shapeBytes = GeometryEngine.geometryToEsriShape(geometry);
                }

                String infoTemplateJson = infoTemplateToJson(graphic.getInfoTemplate());

                String attJson = JsonUtils.mapToJson(graphic.getAttributes());
                    nativeUpdateGraphic(handle, uid, symJson, shapeBytes, infoTemplateJson, attJson);
                } catch (Exception e) {
                // Any serialization or native failure is reported to the caller as an
                // IllegalArgumentException.
                throw  new IllegalArgumentException(e);
                }
            }
        }

    /**
     * Updates the {@link Geometry} of the {@link Graphic} specified by
     * <code>uid</code>.
     * 
     * @param uid
     *            the uid of the {@link Graphic} to be updated
     * @param geom
     *            the new geometry for the graphic
     */
    public void updateGraphic(int uid, Geometry geom) {
        // A null geometry is passed to the native layer as null shape bytes.
        nativeUpdateGraphicGeometry(nativeHandle, uid,
                geom == null ? null : GeometryEngine.geometryToEsriShape(geom));
    }

    /**
     * Updates the {@link com.esri.core.symbol.Symbol} of the {@link Graphic}
     * specified by <code>uid</code>.
     * 
     * @param uid
     *            the uid of the {@link Graphic} to be updated
     * @param symbol
     *            the new symbol for the graphic
     */
    public void updateGraphic(int uid, Symbol symbol) {
        try {
            // A null symbol is sent as null JSON.
            nativeUpdateGraphicSymbol(nativeHandle, uid, symbol == null ? null
                : symbol.toJson());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Updates the {@link InfoTemplate} for a {@link Graphic}
     * in the <code>GraphicsLayer</code>.
     * 
     * @param uid
     *            the uid of the {@link Graphic} to be updated in the
     *            <code>GraphicsLayer</code>
     * @param it
     *            The {@link InfoTemplate} to update the
     *            {@link Graphic} with
     */
    public void updateGraphic(int uid, InfoTemplate it) throws Exception {
        if (nativeHandle != 0) {
            // A null template is sent as null JSON.
            nativeUpdateGraphicInfoTemplate(nativeHandle, uid,
                    infoTemplateToJson(it));
        }
    }

    /**
     * Updates the attribute map for the {@link Graphic}
     * 
     * @param uid
     *            the uid of the {@link Graphic} in the
     *            <code>GraphicsLayer</code>
     * @param atts
     *            the new attributes for the graphic
     */
    public void updateGraphic(int uid, Map<String, Object> atts) {
        if (nativeHandle != 0) {
            // Serialized only when a native layer exists.
            String attJson = JsonUtils.mapToJson(atts);
            nativeUpdateGraphicAttributes(nativeHandle, uid, attJson);
        }
    }

    /**
     * Sets the visibility flag for the <code>Graphic</code>.
     * 
     * @param uid
     *            the uid of the {@link Graphic} in the
     *            <code>GraphicsLayer</code>
     * @param visible
     *            flag indicating if the graphic is to be visible or not
     */
    public void setGraphicVisible(int uid, boolean visible) {
        if (nativeHandle != 0) {
            long handle = nativeHandle;
            nativeSetGraphicVisible(handle, uid, visible);
        }
    }

    /**
     * Writes the template as {"title": ..., "content": ...}, the same two fields parseInfoTemplate
     * reads. Returns null for a null template or on any generation error.
     */
    private static String infoTemplateToJson(InfoTemplate t) {
        String strRet = null;
        JsonGenerator jg = null;
        StringWriter strWriter = null;
        if (t != null) {
            try {
                strWriter = new StringWriter();
                jg = JsonUtils.createGenerator(strWriter);
                jg.writeStartObject();

                jg.writeFieldName("title");
                jg.writeString(t.getTitleTemplate());

                jg.writeFieldName("content");
                jg.writeString(t.getContentTemplate());

                jg.writeEndObject();

                jg.close();
            } catch (JsonGenerationException e) {
                e.printStackTrace();
                // Dropping the writer makes the method return null instead of partial JSON.
                strWriter = null;
            } catch (JsonProcessingException e1) {
                e1.printStackTrace();
                strWriter = null;
            } catch (IOException err) {
                err.printStackTrace();
                strWriter = null;
            } finally {
                // Closes the generator on both the success and the error paths.
                if (jg != null) {
                    try {
                        jg.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            strRet = null != strWriter ? strWriter.getBuffer().toString() : null;
        }
        return strRet;
    }

    /**
     * Expects the parser positioned at an object start and returns null if it is not. Errors are
     * printed, not thrown.
     */
    private static InfoTemplate parseInfoTemplate(JsonParser jp) {
        InfoTemplate ret = null;
        try {
            if (JsonUtils.isObjectStart(jp)) {
                ret = new InfoTemplate();

                // Each pass reads a field name and then steps to its value, so the value is read
                // from the following token.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String name = jp.getCurrentName();
                    // move to value
                    jp.nextToken();

                    if ("title".equals(name)) {
                        ret.setTitleTemplate(jp.getText());
                    } else if ("content".equals(name)) {
                        ret.setContentTemplate(jp.getText());
                    } else {
                        // skipChildren steps over nested objects and arrays in unknown fields, so
                        // their inner tokens do not end the loop early.
                        jp.skipChildren();
                    }
                }
            }

        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException err) {
            err.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null when there is no native layer or no parser could be built. Other failures are
     * rethrown as RuntimeException.
     */
    public Renderer<Graphic> getRenderer() {
        try {
            if (nativeHandle != 0) {
                long handle = nativeHandle;
                byte[] json = nativeGetRenderer(handle);
                JsonParser jp = JsonUtils.parserFromBytes(json);
                // The renderer type is not checked at runtime; this is an unchecked cast to
                // Renderer<Graphic>.
                return jp != null ? (Renderer<Graphic>) JsonUtils.parseRenderer(jp) : null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    public void setRenderer(Renderer<Graphic> graphicRenderer) {
        try {
            if (nativeHandle != 0) {
                long handle = nativeHandle;
                // A null renderer is sent to the native layer as null JSON.
                String rendererJson = graphicRenderer == null ? null : graphicRenderer.toJson();
                    nativeSetRenderer(handle, rendererJson);
                }
            } catch (Exception e) {
            throw new RuntimeException(e);
            }
        }

    /**
     * Returns the UIDs of the {@link Graphic} within given tolerance of the
     * specified point.
     * 
     * @param x
     *            the x coordinate of the point
     * @param y
     *            the y coordinate of the point
     * @param tolerance
     *            the search tolerance
     * @return an array of UIDs that are the results of search
     */
    public int[] getGraphicIDs(float x, float y, int tolerance) {
        // Delegates with -1 as the limit.
        return getGraphicIDs(x, y, tolerance, -1);
    }

    /**
     * Returns the UIDs of the {@link Graphic} within given tolerance of the
     * specified point.
     * 
     * @param x
     *            the x coordinate of the point
     * @param y
     *            the y coordinate of the point
     * @param maxTolerance
     *            the search tolerance
     * @param limit
     *            the maximum number of results
     *
     * @return an array of UIDs that are the results of search
     */
    public int[] getGraphicIDs(float x, float y, int maxTolerance, int limit) {
        // Returns null rather than an empty array when there is no native layer.
        return nativeHandle == 0 ? null : nativeGetGraphicsAt(nativeHandle, x,
            y, maxTolerance, limit);
    }

    /**
     * Creates a symbol swatch image.
     * 
     * @param symbol
     *            the symbol to draw.
     * @param geometry
     *            a geometry used for creating the symbol swatch image.
     * @param width
     *            image width.
     * @param height
     *            image height.
     * @param color
     *            a color which is used as background color for SymbolSwatch.
     * @return A SymbolSwatch of the symbol.
     * @throws UnsupportedOperationException
     *             if the layer has not been added to a MapView
     */
    public Bitmap createSymbolImage(Symbol symbol, Geometry geometry, int width,
            int height, int color) {
        // Swatches are drawn by the map surface, so this works only after the layer is attached to
        // one.
        if (mapSurface == null) {
            throw new UnsupportedOperationException(
                "The method is only supported on layers added to MapView.");
        }
        return mapSurface.createSwatch(symbol, geometry, width, height, color);
    }

    /**
     * Create symbol swatch images for the given symbols.
     * 
     * @param symbol
     *            one or more symbols to draw.
     * @param geometry
     *            one or more geometries used for creating the symbol swatch
     *            images.
     * @param width
     *            image width.
     * @param height
     *            image height.
     * @param color
     *            a color which is used as background color for all SymbolSwatch
     *            returned.
     * @return An array of SymbolSwatch.
     * @throws UnsupportedOperationException
     *             if the layer has not been added to a MapView
     */
    public Bitmap[] createSymbolImages(Symbol[] symbol, Geometry[] geometry,
            int width, int height, int color) {
        // Swatches are drawn by the map surface, so this works only after the layer is attached to
        // one.
        if (mapSurface == null) {
            throw new UnsupportedOperationException(
                "The method is only supported on layers added to MapView.");
        }
        return mapSurface.createSwatches(symbol, geometry, width, height, color);
    }

    native void nativeMoveAllGraphics(long handle, double fromX, double fromY, double toX, double toY);

    native void nativeMoveGraphic(long handle, int uid, double x, double y);

    native String nativeGetAttributes(long handle, int uid);

    native String nativeGetInfoTemplate(long handle, int uid);

    native byte[] nativeGetGeometry(long handle, int uid);

    native String nativeGetSymbol(long handle, int uid);

    native int[] nativeGetGraphics(long handle);


    native double nativeGetMaxScale(long handle);


    native double nativeGetMinScale(long handle);


    native void nativeSetMaxScale(long handle, double value);


    native void nativeSetMinScale(long handle, double value);


    native int nativeGetNumberOfGraphics(long handle);


    native byte [] nativeGetRenderer(long handle);


    native boolean nativeSetRenderer(long handle, String rendererJson);


    native void nativeUpdateGraphic(long handle, int uid, String symbol, byte [] shape, String infoTemplateJson, String attribs);


    native void nativeUpdateGraphicGeometry(long handle, int uid, byte [] shape);


    native void nativeUpdateGraphicSymbol(long handle, int uid, String symbol);


    native void nativeUpdateGraphicAttributes(long handle, int uid, String attribs);


    native void nativeUpdateGraphicInfoTemplate(long handle, int uid, String infoTemplateJson);


    native void nativeSetGraphicVisible(long handle, int uid, boolean visible);


    native void nativeRemoveAll(long handle);


    native void nativeRemoveGraphicById(long handle, int uid);


    native int nativeAddGraphic(long handle, String symbol, byte [] shape, String infoTemplate, String attribs);


    native int [] nativeAddGraphics(long handle, ByteBuffer[] symbols, byte[][] shapes, ByteBuffer[] infoTemplates, ByteBuffer[] attributes);


    native int[] nativeGetGraphicsAt(long handle, double x, double y, int tolerance, int limit);


    native void nativeInitialize(long handle, String wkt, int wkid, double xmin, double ymin, double xmax, double ymax);


    native long nativeCreateLayer();
}
