/*
 * Holds two static pools shared by all callers. The cached pool starts threads as tasks arrive and
 * reuses idle ones; the fixed pool runs at most four downloads at once and queues the rest.
 */
package com.esri.core.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.esri.core.internal.util.ResourceHelper;

/**
 * The shared thread pools of the tasks that run outside a map surface: service requests,
 * downloads (thumbnails) and the fallbacks of layers not on a map.
 */
public final class TaskExecutors {
	public static final ExecutorService executor = Executors.newCachedThreadPool(ResourceHelper.daemons("task"));
	public static final ExecutorService downloadExecutor = Executors.newFixedThreadPool(4, ResourceHelper.daemons("download"));

	private TaskExecutors() {
	}
}
