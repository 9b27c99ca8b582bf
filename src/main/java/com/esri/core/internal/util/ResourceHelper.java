/*
 * Creates three executors at construction, each with daemon threads named for its role. One thread
 * runs map work in submission order, four threads are shared by tile fetches, and a pool for
 * service calls grows as needed. release stops all three at once, and none of them takes new work
 * afterwards.
 */
package com.esri.core.internal.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The thread pools of one map surface: its own work, its layers' tile fetches and their service
 * calls. They end with {@link #release()}.
 */
public final class ResourceHelper {
	public final ExecutorService executor = Executors.newSingleThreadExecutor(daemons("map"));
	public final ExecutorService poolExecutor = Executors.newFixedThreadPool(4, daemons("tiles"));
	public final ExecutorService serviceExecutor = Executors.newCachedThreadPool(daemons("service"));

	public void release() {
		executor.shutdownNow();
		poolExecutor.shutdownNow();
		serviceExecutor.shutdownNow();
	}

	/** Named daemon threads, so the pools never hold the process open. */
	public static ThreadFactory daemons(final String name) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}
}
