package com.esri.android.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupInfoUtil;
import com.esri.core.portal.WebMapLayer;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link Layer} is the base abstract class used to represent a layer in a
 * {@link MapView}. You can add a layer to your MapView by creating an instance
 * of a class that extends this <em>Layer</em> baseclass and then adding it to
 * the {@link MapView} through the {@link com.esri.android.map.MapView MapView} addLayer(Layer) method.
 * 
 */

public abstract class Layer {
	/*
	 * Loads the native libraries; a failure in the optional ones is ignored.
	 */
	static volatile boolean nativeLoaded = false;
	static{
		// Set before any load, so it reads true even if a load below fails.
		nativeLoaded = true; 
		 
		// The first failing load skips the rest of this block, and its error is swallowed.
		try 
		{ 
			System.loadLibrary("Geometry"); 
			System.loadLibrary("SQLite");			
			System.loadLibrary("Skia");			
			System.loadLibrary("Tess");
			System.loadLibrary("Xml");
		}
		catch (UnsatisfiedLinkError e) {}
		
		
		// Outside the try, so a failure here propagates and class initialization fails.
		System.loadLibrary("GLMapCore");
	}
	
	/**
	 * 0 means there is no native object, either never created or already recycled. Native calls
	 * are guarded by a non-zero check.
	 */
	protected volatile long nativeHandle = 0;
	/** User defined visibility */
	boolean visible = true;
	
	/** 
	 * User defined opacity (0-1)
	 */
	float opacity = 1.0f;

	OnStatusChangedListener statusListener;
	
	/**
	 * URL Map Service
	 */
	String url;
	/**
	 * Set only by setUrl; it is 0 until then.
	 */
	int urlHashCode;
	
	/**
	 * Layers name
	 */
	private String name;
	
	private String title;
	
	private volatile boolean recycled = false;
	MapSurface mapSurface = null;

	/**
	 * 0 means no status yet, 1 means INITIALIZED, and -1 means any other reported status.
	 */
	private final AtomicInteger initState = new AtomicInteger(0);
	/**
	 * Set by the owning group. When it is null, status goes only to statusListener.
	 */
	transient Handler mapHandler = null;
	
	protected UserCredentials credentials = null;
	
	private SpatialReference defaultSpatialReference;
	
	/**
	 * Held weakly, so binding keeps neither object alive. Once either is cleared, loadServiceInfo
	 * runs the task directly.
	 */
	private WeakReference<WebMapLayerLoader> loaderRef;
	private WeakReference<WebMapLayer> layerRef;
	
	private boolean webMapBaseLayer = false;
	
	/**
	 * full extent of the layer.
	 */
	private Envelope fullExtent;
	
	/**
	 * Built during field initialization, before the constructor body calls create(). It uses the
	 * main looper, so listener callbacks run on the main thread whatever thread changes status.
	 */
	final transient Handler statusHandler = createStatusHandler();
	
	protected Object serviceInfo = null;
	
	
	protected Map<Integer, PopupInfo> popUpInfos;
	/**
	 * 
	 * Default constructor, calls the DLL create function. 
	 */
	public Layer()  	
	{	
		// Runs a subclass override before that subclass's own field initializers.
		this.nativeHandle = create();		
	}
	
	/** 
	 * Constructor
	 * @param 	hPtr the layer handle pointer
	 */
	protected Layer(long hPtr)
	{
		this.nativeHandle = hPtr;
	}
	
	/**
	 * Constructor
	 * Calls the DLL create function if init is true.
	 */
	protected Layer(boolean init)
	{
		// When init is false, nativeHandle stays 0 until a subclass sets it.
		if(init)
			this.nativeHandle = create();
	}
	
	/*
	 * Create status handler
	 */
	private Handler createStatusHandler(){
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// Returns false when no listener is set, so the message is left unhandled.
				if (statusListener != null){
					statusListener.onStatusChanged(Layer.this,
							OnStatusChangedListener.STATUS.fromInt(msg.getData()
									.getInt("status")));
					return true;
				}
				return false;
			}
		});
	}

	final void setServiceInfo(Object obj) {
		serviceInfo = obj;
	}

	private Object getServiceInfo() {
		return serviceInfo;
	}

	final void bindWebMapLoader(WebMapLayerLoader loader, WebMapLayer layer) {
		loaderRef = new WeakReference<WebMapLayerLoader>(loader);
		layerRef = new WeakReference<WebMapLayer>(layer);
	}

	protected
	<T> T loadServiceInfo(Callable<T> loadCallable) throws Exception {
		T result = null;
		// loadCallable must be a ServiceTask; any other Callable fails the cast. A null loader
		// result leaves credentials unchanged and returns null.
		final WebMapLayer layerObj = layerRef == null ? null : layerRef.get();
		final WebMapLayerLoader loader = loaderRef == null ? null : loaderRef.get();

		if (layerObj != null && loader != null) {
			WebMapLoadTask.LoadResult loadResult = loader.loadServiceInfo(
					(ServiceTask) loadCallable, this,
					layerObj);
			if (loadResult != null) {
				credentials = loadResult.credentials;
				result = (T) loadResult.result;
			}
		} else {
			result = (T) ((ServiceTask) loadCallable).execute();
		}
		return result;
	}
	
	/**
	 * New UserCredential will be used for requests. For example, executeTask,
	 * loadServiceInfo
	 * 
	 * @param cred
	 *            - new credential
	 */

	public void reinitializeLayer(UserCredentials cred) {
		setCredentials(cred);
		serviceInfo = null;		
		initLayerInBackground();
	}

	protected final void initLayerInBackground() {
		// A rejected submission is dropped silently, and no status change is reported.
		try {			
			getServiceExecutor().submit(new Runnable() {				
				@Override
				public void run() {
					initLayer();
				}
			});
		} catch (RejectedExecutionException e) {
		}
	}

	
	/**
	 * The dispose DLL function is called here
	 */
    @Override
    protected void finalize() throws Throwable
    {
    	recycle();
    }
    protected Envelope getInitialExtent(){
    	Envelope retInitialExtent = null;
    	if(nativeHandle!=0){
    		  double[] temp = navtiveGetInitialExtent(nativeHandle);
    		  if(temp!=null && temp.length == 4){
    			  retInitialExtent=new Envelope(temp[0], temp[1], temp[2], temp[3]);
    		  }
	      }
    	return retInitialExtent ;
    }
    /**
     * Release the native resources. This method can be called manually when application 
     * doesn't need this object anymore.
     */
    public void recycle()
    {
    	synchronized(this){
    		// The handle is zeroed before release, so repeated or concurrent calls release it at
    		// most once. recycled becomes true only after nativeRelease returns.
    		if(this.nativeHandle != 0){
	    		long ptr = this.nativeHandle;
	    		this.nativeHandle = 0;
	    		nativeRelease(ptr);	
	    		this.recycled = true;	    				
    		}
    	}
    	
    }
    
    public boolean isRecycled(){
    	return this.recycled;
    }
    
    public boolean isVisible(){
    	return this.visible;
    }
    
    public void setVisible(boolean flag){
    	// After recycle this is a no-op, and visible keeps its old value.
    	if(this.nativeHandle != 0){
    		nativeSetVisible(nativeHandle,flag);
    		this.visible = flag;
    	}
    		
    }
    
    public float getOpacity(){
    	return this.opacity;
    }
    
    /**
     * Sets the transparency of this layer.
     * 
	 * @param alpha
	 *            float - A value between 0 and 1 where 0 is 100% transparent
	 *            and 1 is opaque.
	 */
    public void setOpacity(float alpha){
    	// No range check is done. After recycle the stored opacity no longer changes.
    	if(this.nativeHandle != 0){
    		nativeSetOpacity(nativeHandle,alpha);
    		this.opacity = alpha;
    	}		
    }
    
    /**
     * Set the OnStatusChangeListener
     * 
     * @see OnStatusChangedListener#onStatusChanged
     */
    public void setOnStatusChangedListener ( OnStatusChangedListener statusListener ) {
    	this.statusListener = statusListener;
    }
    
    protected void changeStatus(OnStatusChangedListener.STATUS status) {
    	boolean isInitialzed = status == OnStatusChangedListener.STATUS.INITIALIZED;
    	// Any status other than INITIALIZED, including a loading one, sets the state to not
    	// initialized.
    	initState.set(isInitialzed ?1 : -1);
    	
    	sendStatusMessage(statusHandler, status);
    	
    	// INITIALIZED reaches only the layer's own listener; every other status also reaches the
    	// map handler.
    	if (status != OnStatusChangedListener.STATUS.INITIALIZED) {
    		sendStatusMessage(mapHandler, status);
    	}
	}
    
    private void sendStatusMessage(Handler h, OnStatusChangedListener.STATUS status) {
    	// propagate callbacks 
    	if (h != null ){
    		Message msg = h.obtainMessage();
    		Bundle data = new Bundle();
    		// The key "status" is the one read back in createStatusHandler. obj identifies the
    		// sending layer.
    		data.putInt("status", status.getValue());
    		msg.setData(data);
    		msg.obj = this;
    		h.sendMessage(msg);
    	}
	}
    
	private void setInitialized(boolean isInitialized) {
		initState.set(isInitialized ?1 : -1);		
	}

	public boolean isInitialized() {
		return initState.get() == 1;
	}
    
    /**
     * Gets the name of the Layer
     * 
     * @return String - The name of the Layer
     */
    public String getName(){
    	return this.name;
    }
    
    /**
     * Sets the name of this layer for the passed in layer.
     * 
     * @param name
     *            String
     */
    public void setName(String name){
    	this.name = name;
    	// The name is stored even when it is not pushed to the native side. Null or empty names
    	// never reach the native side.
    	if(this.nativeHandle != 0 && name != null && name.length()>0)
    		nativeSetName(nativeHandle,name);				
    }
    
    protected void setUrl(String url) {
    	this.url = url;
    	// url must be non-null, because its hash is taken at once.
    	this.urlHashCode = url.hashCode();
	}
    
	/**
     * Gets the URL of the layer
     * 
     * @return the URL of the layer
     */
    
    public String getUrl() {
		return url;
	}
    
    public int getUrlHashCode() {
		return urlHashCode;
	}

    /**
     * Sets the initial extent of the layer.
     * 
     * @param env - the initial extent.
     */
    protected void setInitialExtent(Envelope env)
    {
    	if (this.nativeHandle != 0 && env != null){
    		nativeSetInitialExtent(this.nativeHandle,env.getXMin(),env.getYMin(),env.getXMax(),env.getYMax());
    	}
    }
    
    public UserCredentials getCredentials() {
        // Copies in both directions keep caller changes from reaching the layer's credentials.
        if (credentials == null)
            return null;
        else
            return credentials.getCopy();
    }

    protected void setCredentials(UserCredentials credentials) {
        if (credentials == null)
            this.credentials = null;
        else
            this.credentials = credentials.getCopy();
    }
    
	/**
	 * get the visible extent of map.
	 * 
	 * @return the current visible extent.
	 * 
	 */
    public Polygon getExtent(){
    	return mapSurface != null ? mapSurface.getExtent() : null;
    }
    
    /**
     * get the full extent of the layer.
     * 
     * @return the full extent of the layer.
     */
    public Envelope getFullExtent() {
    	// A cached non-empty extent takes priority over the native query.
    	if (this.fullExtent != null && !this.fullExtent.isEmpty()){
    		return fullExtent;
    	} else {
    		Envelope retExtent = null;
    		if(nativeHandle != 0){
        		double[] temp = nativeGetFullExtent(nativeHandle);
        		if (temp != null && temp.length == 4){
        			return new Envelope(temp[0], temp[1], temp[2], temp[3]);
        		}
    		}
    		return retExtent;
    	}
    	
    }
    
    /**
     * Sets the full extent of the layer.
     * 
     * @param fullExtent - the full extent.
     */
    protected void setFullExtent(Envelope fullExtent) {
    	this.fullExtent = fullExtent;
    }
    
    protected void updateSpatialReferenceStatus(int srStatus) {
		// Positive means LAYER_LOADED. Zero or negative sends whatever status fromInt gives for
		// -4010.
		if(srStatus>0)
		{
			sendStatusMessage(mapHandler, OnStatusChangedListener.STATUS.LAYER_LOADED);
		}
		else
			sendStatusMessage(mapHandler, OnStatusChangedListener.STATUS.fromInt(-4010));
	}
    
    /**
     * get the layer's handle.
     * 
     * @return the layer's handle.
     */
    public long getID() {
    	// This is the native handle, so it becomes 0 after recycle.
    	return nativeHandle;
    }
    
    
	public String getTitle() {
		return title;
	}
	

	final void setTitle(String title) {
		this.title = title;
	}	
	
	public PopupInfo getPopupInfo(int subLayerId) {
		PopupInfo result =  popUpInfos == null ? null : popUpInfos.get(subLayerId);
		if (result != null) {
			// Credentials are applied on every read, so a credential change reaches popups read
			// later.
			PopupInfoUtil.setCredential(result, credentials);
		}
		return result;
	}
	
	
	public void setPopupInfos(
			Map<Integer, PopupInfo> popUpInfos) {
		this.popUpInfos = popUpInfos;
		if (this.popUpInfos != null && !this.popUpInfos.isEmpty()) {
			for (PopupInfo pi : this.popUpInfos.values()) {
				PopupInfoUtil.setCredential(pi, credentials);
			}
		}
	}

	/**
	 * get the spatial reference from the map.
	 * 
	 * @return the current spatial reference.
	 */
	public SpatialReference getSpatialReference() {
		return mapSurface == null ? null : mapSurface
				.getSpatialReference();
	}

	/**
	 * get the resolution of Map.
	 * 
	 * @return the current resolution of map.
	 */
	public double getResolution() {
		// NaN when the layer is not attached to a map surface; width, height and DPI give 0 in
		// that case.
		return mapSurface == null ? Double.NaN : mapSurface
				.getResolution();
	}

	/**
	 * get the width of map.
	 * 
	 * @return the current width of map.
	 */
	public int getWidth() {
		return mapSurface == null ? 0 : mapSurface
				.getWidth();
	}

	/**
	 * get the height of map.
	 * 
	 * @return the current height of map.
	 */
	public int getHeight() {
		return mapSurface == null ? 0 : mapSurface
				.getHeight();
	}	    
    
    /**
     * Gets the default spatialreference of layer.
     * 
     * @return the default spatialreference of layer.
     */
    public SpatialReference getDefaultSpatialReference() {
		return defaultSpatialReference;
	}

	public boolean isWebMapBaselayer() {
		return webMapBaseLayer;
	}

	final void setWebMapBaseLayer(boolean webMapBaseLayer) {
		this.webMapBaseLayer = webMapBaseLayer;
	}

	protected void setDefaultSpatialReference(
			SpatialReference defaultSpatialReference) {
		this.defaultSpatialReference = defaultSpatialReference;
	}
	
	/*
	 * 
	 * Subclasses abstract methods
	 * 
	 */
	
    protected abstract void initLayer();
    protected abstract long create();
    
	/**
     * Gets DPI of map.
     * 
     * @return the DPI of map.
     */
    protected float getDpi(){
		return mapSurface != null ? mapSurface.getDpi() : 0;
    }
    
    protected boolean verifyCredentials() {
        return false;
    }	
    
    protected synchronized long lock(){
    	// A non-zero result must be passed to unlock. 0 means nothing was locked, and unlock
    	// ignores it.
    	return nativeHandle != 0 ? nativeLock(nativeHandle) : 0;
    }
    
    protected void unlock(long unlockIndex) {
    	if(unlockIndex != 0)
    		nativeUnlock(unlockIndex);
	}

	protected ExecutorService getPoolExecutor(){
		// Falls back to the shared TaskExecutors pools while the layer is not on a map surface.
		return mapSurface != null ? mapSurface.resourceHelper.poolExecutor : TaskExecutors.downloadExecutor;
	}
	
	
	protected ExecutorService getServiceExecutor(){		
		return mapSurface != null ? mapSurface.resourceHelper.serviceExecutor : TaskExecutors.executor;		
	}
	
    /*
     * Native code methods
     */
    native  double[] navtiveGetInitialExtent(long handle);
	native  void nativeRelease(long handle);
	native  void nativeSetVisible(long handle, boolean flag);
	native  void nativeSetOpacity(long handle, float opacity);
	native  void nativeSetName(long gPtr,String name);
	native  void nativeSetInitialExtent(long handle, double xMin, double yMin,
            double xMax, double yMax);
	native  double[] nativeGetFullExtent(long handle);
	native  long nativeLock(long handle);
	native  long nativeUnlock(long unlockIndex);
}
