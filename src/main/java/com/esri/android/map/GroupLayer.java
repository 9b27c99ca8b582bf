package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * GroupLayer is a special layer type that manages multiple layers.
 * GroupLayer adopts composite pattern. With the help of composite pattern, it
 * has all properties that a single layer has, and groups individual layers as
 * an unit to extends the map display ability. The GroupLayer could manage the
 * layer of type - Layer and GroupLayer, and following scenarios are valid
 * errands:
 * <ul>
 * <li>GroupLayer add a layer that is a single layer.</li>
 * <li>GroupLayer add a layer that is a GroupLayer.</li>
 * </ul>
 * Attention:<br>
 * The layer of type GroupLayer is not allow to add same type of layer more than once, and the scenario is invalid:
 * <ul>
 * <li>A single layer add a layer into layer list self.</li>
 * <li>A single layer add a GroupLayer into layer list which has contains same GroupLayer.</li>
 * </ul>
 * 
 */
public class GroupLayer extends Layer{
	/**
	 * Iterating this list needs its monitor held, as Collections.synchronizedList only guards
	 * single calls. Order follows the order in which layers were added or inserted.
	 */
	final List<Layer> layerList = Collections.synchronizedList(new ArrayList<Layer>());
	
	/**
	 * -1 means the callback has not been created; getAddGraphicsLayerRequestCallbackHandle creates
	 * it lazily on that value.
	 */
	private long addGraphicsCallbackHandle = -1;
	
	/**
	 * 
	 * The create function is called by the super class
	 */
	public GroupLayer() { 
		 // Layer() calls create() here, before this class's field initializers run, so
		 // nativeHandle is set while layerList is still null.
		 super();
		 // Must run after the field initializers; otherwise the -1 initializer would overwrite the
		 // handle set in initLayer.
		 initLayer();
	 }
	
	@Override
	protected long create(){
	    return nativeCreateLayer();
	}
	
	/**
	 * Initialization handler
	 */
	@Override
	protected void initLayer() {			
		// addGraphicsCallbackHandle for graphic layer request
		addGraphicsCallbackHandle = nativeCreateAddGraphicLayerRequestCallback();
	}
	
	@Override
	public boolean isInitialized(){
		// The group counts as initialized exactly when its first child does. An empty group is
		// never initialized.
		return layerList.size() > 0 ? getLayer(0).isInitialized() : false;
	}
	
	
	/**
	 * Gets a layer list that this group layer contains.
	 * 
	 * @return the layers this group layer contains.
	 */
	public Layer[] getLayers(){	
		Layer[] layers = null;
		synchronized (layerList) {
			// Copied under the lock, so later adds or removes do not change the returned array.
			layers = layerList.toArray(new Layer[]{});
        }
		return layers;
	}
	
	/**
	 * Gets a layer list that this group layer contains which are match the particular name.
	 * 
	 * @return the layers with particular name contains in the group layer.
	 */
	public Layer[] getLayers(String layername){	
		Layer[] layers = new Layer[]{};
		// Returns an empty array, not null, when the handle is released or the name is null or
		// empty.
		if(nativeHandle != 0 && layername != null && layername.length() > 0){
			List <Layer> layerlist=new ArrayList<Layer> ();
			collectLayersByName(layerlist,layername);  
			layers = layerlist.toArray(new Layer[]{});  
		}
		return layers;
	}
	
	/**
	 * Depth-first and case-sensitive. A nested group whose name matches is collected, and its own
	 * children are still searched.
	 */
	private void collectLayersByName(List <Layer> layerlist,String layername) 
	{  	
		synchronized (layerList) {
			Iterator<Layer> iterator = layerList.iterator();
			while(iterator.hasNext())
	        {	
				Layer tempLayer = iterator.next();
	        	if(layername.equals(tempLayer.getName()))
	        	{
	        		layerlist.add(tempLayer);
	        	}
	        	if(tempLayer instanceof GroupLayer)
	        	{
	        		((GroupLayer)tempLayer).collectLayersByName(layerlist,layername);
	        	}
	        }
		}
    } 
	
	/**
	 * Gets the layer that the group layer contains with particular layer id.
	 * 
	 * @return the layer with particular layer id contains in the group layer.
	 */
	public Layer getLayerByID(long layerId){
		Layer layer = null;
		// getID is the native handle, and recycle resets it to 0. The first match in depth-first
		// order wins, and a nested group that matches itself is returned without looking inside
		// it.
		synchronized (layerList) {
			Iterator<Layer> iterator = layerList.iterator();
			while (iterator.hasNext()) {
				Layer layer1= iterator.next();
				if(layer1.getID() == layerId)
				{
					layer = layer1;
					break;
				}
				else if(layer1 instanceof GroupLayer){
					layer = ((GroupLayer)layer1).getLayerByID(layerId);
					if(layer != null)
						break;
				}
			}	
		}
		return layer;
	}
	
	/**
	 * Retrieves the layer for the specified index.
	 * 
	 * @return the layer at the index, or null if the index is out of range.
	 */
	public Layer getLayer(int index){
		synchronized (layerList) {
			// Only an index at or past the end gives null. A negative index reaches get and throws
			// IndexOutOfBoundsException.
			return index < layerList.size() ? layerList.get(index) : null;
		}
	}
	
	/**
	 * Add a layer to group layer.
	 * 
	 * @param layer
	 *            the layer extends from Layer could add to map, including
	 *            different type layer or GroupLayer.
	 * @return the result of the native add, or -1 if the layer was not added.
	 * @throws IllegalArgumentException
	 *            if the layer has already been added.
	 */
	public int addLayer(Layer layer){
		int addResult = -1;
		if (nativeHandle != 0 && layer != null) {
			synchronized (layerList) {
				// Checked under the lock before the native add, so a duplicate never reaches the
				// native side. Only a duplicate throws here; a null layer or a released handle
				// returns -1.
				if (containsLayer(this, layer))
					throw new IllegalArgumentException(
							"The layer oject is null, or index is out of range, or the layer has been existed.");
				// Native add comes first, then the Java list. The child takes this group's
				// mapHandler and mapSurface as they are now; later changes to the group are not
				// passed on.
				addResult = nativeAddLayer(nativeHandle, layer.getID());
				layerList.add(layer);
				layer.mapHandler = this.mapHandler;
				layer.mapSurface = this.mapSurface;
			}
		}
		return addResult;
	}
	
	/**
	 * Add a layer to group layer.
	 * 
	 * @param layer
	 *            the layer extends from Layer could add to map, including
	 *            different type layer or GroupLayer.
	 * @param index
	 *            zero-based index of the layer.
	 * @return true if the layer added to map successfully; otherwise false.
	 * @throws IllegalArgumentException
	 *            if the layer has already been added.
	 */

	public boolean addLayer(Layer layer,int index){
		boolean addLayerResult = false;
		if (nativeHandle != 0 && layer != null) {
			synchronized (layerList) {
				if (!containsLayer(this, layer)) {
					// The Java list changes only when the native insert reports success. An index
					// past the end appends. As in addLayer(Layer), the child takes this group's
					// mapHandler and mapSurface.
					addLayerResult = nativeInsertLayer(nativeHandle,
							layer.nativeHandle, index);
					if(addLayerResult){
						layer.mapHandler = this.mapHandler;
						layer.mapSurface = this.mapSurface;
						if (index <= layerList.size())
							layerList.add(index, layer);
						else
							layerList.add(layer);
					}						
				} else
					throw new IllegalArgumentException(
							"The layer oject is null,or index is out of range, or the layer has been existed.");
			}
		}
		return addLayerResult;
	}
	
	/*
	 * Check added layer whether contained in group layer's list.
	 * A nested group layer is searched before the rest of this group.
	 * @return true if the layer has been added to group layer.
	 */	
	private boolean containsLayer(GroupLayer _groupLayer,Layer layer)
	{
		GroupLayer groupLayer = _groupLayer;
		for (int i = 0; i < groupLayer.count(); i++) {
			Layer _layer = groupLayer.getLayer(i);
			// Identity is the native handle, so two objects sharing one handle count as the same
			// layer.
			if (_layer.nativeHandle == layer.nativeHandle)
				return true;
			else if (_layer instanceof GroupLayer) {
				if (containsLayer((GroupLayer) _layer, layer))
					return true;
			}
			else
				continue;
		}
		return false;
	}
	
	/**
	 * Add a list of layers to group layer.
	 * 
	 * @param layers
	 *            a list of layer extends from Layer could add to map, including
	 *            different type layer or GroupLayer.
	 * 
	 * @throws IllegalArgumentException
	 *            if a layer is null or has already been added.
	 */
	public void addLayers(Layer[] layers){
		if(nativeHandle != 0 && layers != null && layers.length > 0){
			synchronized (layerList) {
				for(Layer layer : layers){
					// Layers before a rejected one stay added, both natively and in layerList,
					// when the exception is thrown.
					if(layer != null && nativeHandle != 0 && !containsLayer(this,layer)){
						nativeAddLayer(nativeHandle,layer.getID());
						layerList.add(layer);
						layer.mapHandler = this.mapHandler;
						layer.mapSurface = this.mapSurface;
					}
					else 
						throw new IllegalArgumentException("The layer oject is null,or index is out of range, or the layer has been existed.");
				}
			}
		}
	}
	
	/**
	 * Removes all the layers from the group layer.
	 */
	public void removeAll(){
		if(nativeHandle != 0){
			// The native side and layerList are cleared together, so count() and the list agree.
			nativeClear(nativeHandle);
			layerList.clear();
		}
	}

	/**
	 * Check if a layer of certain name exists in list.
	 * 
	 * @param layername
	 *            name of layer to check.
	 */
	public boolean hasLayer(String layername){
		if(nativeHandle != 0 && layername != null){
			synchronized (layerList) {
				Iterator<Layer> iterator = layerList.iterator();
				while (iterator.hasNext()) {
					Layer tempLayer = iterator.next(); 
					// Case-insensitive and direct children only. The answer comes from the native
					// query for the first child whose name matches.
					if(tempLayer.getName() != null && tempLayer.getName().equalsIgnoreCase(layername)){
						return nativeQueryLayerByName(nativeHandle, tempLayer.nativeHandle , layername);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Check if a layer of certain index exists in list.
	 * 
	 * @param index
	 *            zero-based of the layer to check.
	 */
	public boolean hasLayer(int index){
		// Size is checked before the lock is taken. A negative index makes get throw.
		if(nativeHandle != 0 && layerList.size() > 0 && index < layerList.size()){
			synchronized (layerList) {
				Layer layer = layerList.get(index);
				if(layer != null )
					return nativeQueryLayerByIndex(nativeHandle, layer.nativeHandle , index);
			}
		}
		return false;
	}
	
	/**
	 * Removes a layer from layer list.
	 * 
	 * @param index
	 *            zero-based index of the layer to be removed.
	 */
	public void removeLayer(int index){
		if(nativeHandle != 0 && layerList.size() > 0 && index < layerList.size()){
			synchronized (layerList) {
				Layer layer = layerList.get(index);
				if(layer != null ){
					// The native removal by index comes before the Java removal at the same index,
					// which keeps both lists aligned. The removed layer is then detached from the
					// map.
					nativeRemoveLayer(nativeHandle,index);
					layerList.remove(index);
					layer.mapHandler = null;
					layer.mapSurface = null;
				}
			}
		}
	}

	/**
	 * Removes all layers with particular layername from the group layer.
	 * 
	 * @param layerName
	 *            name of the layer to be removed.
	 */
	public void removeLayers(String layerName){
		if(nativeHandle != 0 && layerList.size() > 0 && layerName != null && layerName.length() > 0){	
			synchronized (layerList) {
				removeLayersByName(this,layerName);
			}
		}
	}	
	

	private void removeLayersByName(GroupLayer layer,String layername) 
	{  		
		synchronized (layer.layerList) {
	        Iterator<Layer> iterator = layer.layerList.iterator();
	        while(iterator.hasNext())
	        {	
				Layer tempLayer = iterator.next();
	        	if(layername.equalsIgnoreCase(tempLayer.getName()))
	        	{        		
	        		// The index is looked up in the list of the group being walked and removed from
	        		// that group's native handle.
	        		int index = layer.layerList.indexOf(tempLayer);        		
	        		if(index >= 0)
	        		{
	        			nativeRemoveLayer(layer.nativeHandle,index);
	        			// Removing through the iterator avoids ConcurrentModificationException during
	        			// the loop.
	        			iterator.remove(); 
	        			tempLayer.mapHandler = null;
	        			tempLayer.mapSurface = null;
	        		}
	        	}	
	        	// descend into nested group layers
	        	if(tempLayer instanceof GroupLayer)
	        	{
	        		removeLayersByName((GroupLayer)tempLayer,layername);
	        	}
	        }
		}
	} 
	

	/**
	 * Gets the number of the first level layers.
	 * 
	 * @return the number of the first level layers in group layer.
	 */
	public int count(){
		// This is the native child count, which is not necessarily layerList.size().
		return nativeHandle != 0 ? nativeLayerCount(nativeHandle) : 0;
	}
	
	@Override
	public Envelope getFullExtent() {
		Envelope fullExtent = null;
		if(nativeHandle != 0){
			double[] temp = nativeGetGroupLayerFullExtent(nativeHandle);
			// Anything other than four values gives null. The order matches setInitialExtent:
			// xmin, ymin, xmax, ymax.
			if (temp != null && temp.length == 4){
				return new Envelope(temp[0], temp[1], temp[2], temp[3]);
			}
		}
		return fullExtent;
	}

	@Override
	protected void setDefaultSpatialReference(SpatialReference defaultSpatialReference) {
		// The reference is stored on the Java side even when the handle is released or the
		// reference is null. The native check runs only when both are present.
		super.setDefaultSpatialReference(defaultSpatialReference);
		if (nativeHandle != 0){
			if(defaultSpatialReference != null)
				nativeCheckSpatialReference(nativeHandle,defaultSpatialReference.getID(),defaultSpatialReference.getText());
		}
	}
	
	@Override
	public SpatialReference getDefaultSpatialReference() {
		  SpatialReference spatialRef = super.getDefaultSpatialReference();
	      if(spatialRef != null)
	    	  return spatialRef;
	      // Falls back to the first child's reference only when that child is initialized;
	      // otherwise the result is null.
	      return layerList.size() > 0 ? (layerList.get(0).isInitialized() ? layerList.get(0).getDefaultSpatialReference() : null) : null; 
	}
	
	
	@Override
	public void recycle(){
		 // Children are recycled before this group releases its own handle. This private
		 // createStatusHandler is distinct from Layer's private one of the same name; neither
		 // overrides the other.
		 createStatusHandler();
		 super.recycle();	
	}
	
	
	private void createStatusHandler(){
		try {
			synchronized (layerList) {
				Iterator<Layer> iterator = layerList.iterator();
				while (iterator.hasNext()) {
					iterator.next().recycle();
				}
			}
		} finally{
			// The list is cleared even when a child's recycle throws, and children after the
			// failing one are then not recycled.
			layerList.clear();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Recycles the children, then Layer.finalize releases this group's handle.
		createStatusHandler();
		super.finalize();
	}
	
	@Override
	public void setOpacity(float opacity) {
		if (nativeHandle != 0){
			// Sets only this group's native opacity. The children's opacity fields are left
			// unchanged.
			nativeSetOpacity(nativeHandle,opacity);
			super.opacity = opacity;
		}
	}
	
	
	private void scaleOpacity(GroupLayer _groupLayer,float opacity){
		GroupLayer groupLayer = _groupLayer;
		for(int i=0;i<groupLayer.count();i++){
			Layer layer = groupLayer.getLayer(i);
			layer.setOpacity(layer.getOpacity() * opacity);
			if(layer instanceof GroupLayer){
				scaleOpacity((GroupLayer)layer,opacity);	
			}
		}
	}
		
	/*
	 * get a group layer's native handle of AddGraphicsLayerRequestCallback,
	 * creating it first if it has not been created yet.
	 */
	public long getAddGraphicsLayerRequestCallbackHandle(){
		if (addGraphicsCallbackHandle == -1) {
			addGraphicsCallbackHandle = nativeCreateAddGraphicLayerRequestCallback();
		} 
		return addGraphicsCallbackHandle;
	}
	
	protected void graphicsLayerAddRequest(String name, int index) throws Exception {
		GraphicsLayer gl = new GraphicsLayer();
		gl.setName(name);
		// An index at or past the end appends through addLayer(Layer); any smaller index inserts
		// at that position.
		if(index >= layerList.size()) {
			addLayer(gl);
		} else {
			addLayer(gl, index);
		}
	}
	
	native boolean nativeInsertLayer(long handle,long nativePtr,int index);
	native int nativeAddLayer(long handle,long nativePtr);
	native long nativeCreateLayer();
	native long nativeCreateAddGraphicLayerRequestCallback();
	native void nativeClear(long handle);
	native boolean nativeQueryLayerByName(long hPtr, long gPtr, String name);
	native boolean nativeQueryLayerByIndex(long hPtr, long gPtr,int index);
	native int nativeLayerCount(long handle);
	native double[] nativeGetGroupLayerFullExtent(long handle);
	native boolean nativeCheckSpatialReference(long ptr, int srid, String srtext);
	native void nativeRemoveLayer(long handle,int index);
	native long nativeGetLayerByIndex(long ptr,int index);
	native long nativeGetLayerByName(long ptr, String layerName);
}
