/*
 * Keeps a map's grid type and visibility in Java fields and pushes each change to the native map
 * through the owning surface's handle. The setters update the cached field and call native code
 * only when the new value differs, so the getters report the last value set here rather than
 * asking native code.
 */
package com.esri.android.map;

public class Grid {

    /**
     * <code>GridType</code> includes type of grid that can be used with a MapView.
     * 
     */
    public static enum GridType {
        /**
         * The index is the value handed to native code, not the ordinal.
         */
        None(1),
        MGRS(2);

		private final int index;
		
        private GridType(int index_) {
			index = index_;
		}
		
        public final int index() {
				return index;
			}
		}

    Grid(MapSurface mapSuface) {
        mapSurface = mapSuface;
        }

    public void setType(GridType type) {
        // A null or unchanged type is ignored, so no native call is made.
        if (type != null && type != this.type) {
            this.type = type;
            nativeSetGridType(mapSurface.nativeMap, type.index());
        }
    }

    public GridType getType() {
        return type;
    }
    
    public boolean getVisibility() {
        return visibility;
    }
    
    public void setVisibility(boolean visible) {
        if (visible != visibility)
        {
            visibility = visible;
            nativeSetGridVisibility(mapSurface.nativeMap, visible);
        }
    }
    
    private MapSurface mapSurface;
    /**
     * These defaults are never sent to native code by the constructor.
     */
    private GridType type = GridType.None;
    private boolean visibility = true;
    
    private static native void nativeSetGridType(long map, int gridType);
    private static native void nativeSetGridVisibility(long map, boolean visible);
    }
