/*
 * Base for service requests run as Callables. call runs the subclass's execute once, turns its
 * outcome into a status code, and reports to a listener: onError only for failures, then
 * onCompletion every time. Credentials and the service URL feed createSecurityHandler, so
 * credentials set before call is run are the ones used.
 */
package com.esri.core.internal.tasks;

import com.esri.core.internal.http.request.SecurityHandler;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class ServiceTask<V> implements Serializable, Callable<V> {
	private static final long serialVersionUID = 1L;

	// 1 = completed, 0 = canceled, -1 = failed
	short status = 1;
	protected UserCredentials credentials;
	protected final String serviceUrl;
	protected TaskParameters parameters;
	TaskListener<V> listener;

	protected ServiceTask(TaskParameters params, String url,
			UserCredentials cred, TaskListener<V> taskListener) {
		this.credentials = cred;
		this.serviceUrl = url;
		// A null listener is replaced by one that ignores completion and prints errors, so call
		// can use the listener without null checks.
		this.listener = taskListener != null ? taskListener
				: new TaskListener<V>() {

					@Override
					public final void onCompletion(short status, V data) {
					}

					@Override
					public final void onError(Throwable t) {
						t.printStackTrace();
					}
				};
		this.parameters = params;
	}

	protected ServiceTask(TaskParameters params, String url,
			UserCredentials cred) {
		this(params, url, cred, null);
	}

	private TaskListener<V> getListener() {
		return listener;
	}

	private void setListener(TaskListener<V> l) {
		listener = l;
	}

	private String getServiceUrl() {
		return serviceUrl;
	}

	public final UserCredentials getCredentials() {
		return credentials;
	}

	public final void setCredentials(UserCredentials cred) {
		credentials = cred;
	}

	protected final SecurityHandler createSecurityHandler()
			throws EsriSecurityException {
		// Reads the credentials field when called, so it picks up any value set through
		// setCredentials.
		return SecurityHandler.create(serviceUrl, credentials);
	}

	public final TaskParameters getParameters() {
		return parameters;
	}

	public final void setParameters(TaskParameters parameters) {
		this.parameters = parameters;
	}

	@Override
	public final V call() {
		V result = null;
		// Interruption counts as a cancel and skips onError. An execution exception is a failure
		// reported with its cause. Any other Throwable counts as a cancel only if the thread is
		// interrupted.
		try {
			result = execute();
		} catch (InterruptedException ie) {
			status = 0;
		} catch (InterruptedIOException ie) {
			status = 0;
		} catch (ExecutionException ie) {
			status = -1;
			// Reports the wrapped cause when there is one, so listeners see the underlying error
			// rather than the wrapper.
			listener.onError(ie.getCause() != null ? ie.getCause() : ie);
		} catch (Throwable th) {
			if (Thread.currentThread().isInterrupted()) {
				status = 0;
			} else {
				status = -1;
				listener.onError(th);
			}
		} finally {
			// Runs after every outcome, including after onError, with the status just set. The
			// result is null unless execute returned normally.
			listener.onCompletion(status, result);
		}
		return result;
	}

	/**
	 * Throwing InterruptedException or InterruptedIOException marks the task canceled without an
	 * error report, while ExecutionException reports its cause as a failure.
	 */
	public abstract V execute() throws Exception;
}
