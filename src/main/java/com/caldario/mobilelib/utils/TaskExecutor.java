package com.caldario.mobilelib.utils;

import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Background threads of the app: a pool for general work (execute, submit, executeOther), one
 * thread for database work (executeDB, in order) and a timer (postDelayed). The int argument of
 * the execute forms is a priority: queued tasks with a higher value start first. shutdown stops
 * all threads; the next call starts new ones.
 */
public class TaskExecutor {

	private static final int POOL_SIZE = 4;

	private static TaskExecutor instance;

	private ThreadPoolExecutor workExecutor;
	private ThreadPoolExecutor dbExecutor;
	private ScheduledExecutorService delayExecutor;

	private final AtomicLong sequence = new AtomicLong();

	public static synchronized TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
		}
		return instance;
	}

	private TaskExecutor() {
	}

	/**
	 * A task ordered by priority (higher first), then by submission order.
	 */
	private class PriorityTask extends FutureTask<Object> implements Comparable<PriorityTask> {
		private final int priority;
		private final long order;

		PriorityTask(Runnable runnable, int priority) {
			super(runnable, null);
			this.priority = priority;
			this.order = sequence.getAndIncrement();
		}

		@Override
		protected void done() {
			if (isCancelled()) {
				return;
			}
			try {
				get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				Log.e("TaskExecutor", "task failed", e.getCause());
			}
		}

		@Override
		public int compareTo(PriorityTask other) {
			if (priority != other.priority) {
				return priority > other.priority ? -1 : 1;
			}
			return order < other.order ? -1 : order > other.order ? 1 : 0;
		}
	}

	private static ThreadFactory threadFactory(final String name) {
		return new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		};
	}

	private static ThreadPoolExecutor newPriorityPool(int threads, String name) {
		return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
				new PriorityBlockingQueue<Runnable>(), threadFactory(name));
	}

	private synchronized ThreadPoolExecutor work() {
		if (workExecutor == null) {
			workExecutor = newPriorityPool(POOL_SIZE, "task");
		}
		return workExecutor;
	}

	private synchronized ThreadPoolExecutor db() {
		if (dbExecutor == null) {
			dbExecutor = newPriorityPool(1, "task-db");
		}
		return dbExecutor;
	}

	private synchronized ScheduledExecutorService delay() {
		if (delayExecutor == null) {
			delayExecutor = new ScheduledThreadPoolExecutor(1, threadFactory("task-delay"));
		}
		return delayExecutor;
	}

	public void execute(Runnable runnable, int priority) {
		work().execute(new PriorityTask(runnable, priority));
	}

	public Future<?> submit(Runnable runnable, int priority) {
		PriorityTask task = new PriorityTask(runnable, priority);
		work().execute(task);
		return task;
	}

	public void executeOther(Runnable runnable, int priority) {
		execute(runnable, priority);
	}

	public void executeDB(Runnable runnable, int priority) {
		db().execute(new PriorityTask(runnable, priority));
	}

	/**
	 * Runs the task on a background thread after delayMillis.
	 */
	public void postDelayed(final Runnable runnable, long delayMillis) {
		delay().schedule(new Runnable() {
			@Override
			public void run() {
				execute(runnable, 0);
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops accepting work and lets queued tasks finish; later calls start fresh threads.
	 */
	public synchronized void shutdown() {
		if (workExecutor != null) {
			workExecutor.shutdown();
			workExecutor = null;
		}
		if (dbExecutor != null) {
			dbExecutor.shutdown();
			dbExecutor = null;
		}
		if (delayExecutor != null) {
			delayExecutor.shutdown();
			delayExecutor = null;
		}
	}
}
