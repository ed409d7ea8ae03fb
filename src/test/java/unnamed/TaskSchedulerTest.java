package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * The scheduler runs a submitted task and reports its result to the task's listener; a task
 * cancelled before it runs reports cancelled.
 */
public class TaskSchedulerTest
{
	static class Listener implements CallbackListener
	{
		final Vector results = new Vector();

		public synchronized void onResult(Task task, Z7Result resultCode)
		{
			results.addElement(resultCode);
			notifyAll();
		}

		synchronized void await(int n) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 5000;
			while (results.size() < n && System.currentTimeMillis() < end)
			{
				wait(100);
			}
		}
	}

	private static Task runnable(final int[] runs, Listener listener)
	{
		Task t = new Task(33);
		t.setCancellable(false);
		t.setParam(1, new Runnable()
		{
			public void run()
			{
				runs[0]++;
			}
		});
		t.setParam(2, "count" + t.getDataId());
		t.setListener(listener);
		return t;
	}

	@Test
	public void aQueuedTaskPutBackForRetryWaitsInTheRetryQueue() throws Exception
	{
		TaskScheduler scheduler = new TaskScheduler(null);
		Task task = runnable(new int[1], new Listener());
		scheduler.submitTask(task);
		TaskScheduler.retryTask(task);

		Field retries = TaskScheduler.class.getDeclaredField("retryQueue");
		retries.setAccessible(true);
		assertTrue(((Vector) retries.get(scheduler)).contains(task));
	}

	@Test
	public void runsTaskAndReportsResultOrCancelled() throws Exception
	{
		TaskScheduler scheduler = new TaskScheduler(null);
		int[] runs = new int[1];
		Listener cancelled = new Listener();
		Task first = runnable(runs, cancelled);
		scheduler.submitTask(first);
		TaskScheduler.getTask(first.getDataId());

		Listener done = new Listener();
		scheduler.submitTask(runnable(runs, done));
		scheduler.start();
		try
		{
			cancelled.await(1);
			done.await(1);
		}
		finally
		{
			scheduler.shutdown();
		}

		assertEquals(Z7Result.CANCELLED, cancelled.results.elementAt(0));
		assertEquals(Z7Result.NONE, done.results.elementAt(0));
		assertEquals(1, runs[0]);
	}
}
