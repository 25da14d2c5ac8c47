/*
 * Checks that delayed tasks on two dispatchers, the one in this package and the one in
 * com.we2.merchant, can be cancelled either by their Runnable or by a tag, while the tasks left
 * alone still run. Each task adds its name to one shared set, and the test waits for the two kept
 * names before comparing the set.
 */
package com.we2.core.net;

import static org.junit.Assert.assertEquals;

import com.we2.merchant.Host;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Delayed dispatches of the library's and the app's dispatcher, cancelled before their time.
 */
@RunWith(RobolectricTestRunner.class)
public class GrandCentralDispatchTest {

	/**
	 * Synchronized because the dispatched tasks add to it while the test thread reads its size and
	 * contents.
	 */
	private final Set<String> ran = Collections.synchronizedSet(new HashSet<String>());

	private Runnable task(final String name) {
		return () -> ran.add(name);
	}

	@Test
	public void delayedTasksCancelledByRunnableOrTagNeverRun() throws Exception {
		// These two are kept in variables because cancelling by Runnable needs the very instance
		// that was dispatched; a second task("library") would be a different lambda object.
		Runnable library = task("library"), app = task("app");
		GrandCentralDispatch.dispatchAsyncHighPriorityDelayed(library, 1000);
		// The same tag "later" is used on both dispatchers, and each dispatcher's
		// cancelAllAsync("later") below must drop only its own tagged task.
		GrandCentralDispatch.dispatchAsyncLowPriorityDelayed(task("library tagged"), "later", 1000);
		GrandCentralDispatch.dispatchAsyncLowPriorityDelayed(task("library kept"), 1000);
		com.we2.merchant.GrandCentralDispatch.dispatchAsyncLowPriorityDelayed(app, 1000);
		com.we2.merchant.GrandCentralDispatch.dispatchAsyncHighPriorityDelayed(task("app tagged"), "later", 1000);
		com.we2.merchant.GrandCentralDispatch.dispatchAsyncHighPriorityDelayed(task("app kept"), 1000);

		GrandCentralDispatch.cancelAllAsync(library);
		GrandCentralDispatch.cancelAllAsync("later");
		com.we2.merchant.GrandCentralDispatch.cancelAllAsync(app);
		com.we2.merchant.GrandCentralDispatch.cancelAllAsync("later");

		// Host.waitFor also runs the main looper, so dispatches posted there can fire.
		Host.waitFor("the kept tasks", () -> ran.size() >= 2);
		// Extra time after the kept tasks, which have the same 1000 ms delay, so any cancelled
		// task that still fired would be in the set.
		Thread.sleep(200);
		assertEquals(new HashSet<String>(Arrays.asList("library kept", "app kept")), ran);
	}
}
