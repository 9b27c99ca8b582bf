/*
 * Drives ServiceTask.call() with execute() overridden, so nothing is fetched from the URL, and
 * records which listener method is reached and with what status. A result gives status 1 with the
 * data. An interruption gives 0 with no error call. Any other failure gives onError followed by
 * -1.
 */
package com.esri.core.internal.tasks;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ServiceTaskTest {
	/** Runs a task whose execute() is the given work and gives what its listener heard. */
	private static List<String> run(final Callable<String> work) {
		final List<String> heard = new ArrayList<String>();
		ServiceTask<String> task = new ServiceTask<String>(null, "http://localhost/none", null,
				new TaskListener<String>() {
					@Override
					public void onCompletion(short status, String data) {
						heard.add(status + ":" + data);
					}

					@Override
					public void onError(Throwable t) {
						heard.add("error:" + t.getMessage());
					}
				}) {
			private static final long serialVersionUID = 1L;

			@Override
			public String execute() throws Exception {
				return work.call();
			}
		};
		// call() runs on the test thread, so heard is complete when it returns.
		task.call();
		// Clears the interrupt flag, such as the one the last case sets, so it does not carry into
		// later runs on this thread.
		Thread.interrupted();
		return heard;
	}

	@Test
	public void successCancelAndErrorReachTheListener() {
		assertEquals(List.of("1:done"), run(() -> "done"));
		assertEquals(List.of("0:null"), run(() -> {
			throw new InterruptedException();
		}));
		assertEquals(List.of("error:bad answer", "-1:null"), run(() -> {
			throw new IllegalStateException("bad answer");
		}));
		// An IOException thrown while the thread is interrupted is reported as a cancel (0), not
		// as an error.
		assertEquals(List.of("0:null"), run(() -> {
			Thread.currentThread().interrupt();
			throw new IOException("closed");
		}));
	}
}
