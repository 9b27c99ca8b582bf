/*
 * Declares loading a layer's service info through a task, returning result plus credentials.
 */
package com.esri.android.map;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.portal.WebMapLayer;

interface WebMapLayerLoader {
	public <T> WebMapLoadTask.LoadResult<T> loadServiceInfo(ServiceTask<T> task, Layer layer, WebMapLayer webMapLayer) throws Exception;
}
