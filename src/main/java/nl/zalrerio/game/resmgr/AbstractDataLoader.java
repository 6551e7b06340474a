package nl.zalrerio.game.resmgr;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Loads data on an ExecutorService. At most <tt>capacity</tt> tasks run at a time; the others
 * wait in request order.
 */
public abstract class AbstractDataLoader<K, V> {

	private final ExecutorService executor;
	private final int capacity;
	private final Queue<LoadTask> waiting;
	private int running;
	
	public AbstractDataLoader(ExecutorService es, int capacity) {
		this.executor = es;
		this.capacity = capacity;
		waiting = new LinkedList<LoadTask>();
	}
	
	//Functions
	
	/**
	 * Creates the load task at once, so errors in newLoadTask() are thrown here. The returned
	 * Future completes with the result, or with the exception the load ended in.
	 */
	public Future<V> load(K key) throws DataLoadException {
		// Runs on the caller's thread outside the lock, so a failure here never enters the queue
		// or changes running.
		LoadTask task = newLoadTask(key);
		synchronized (this) {
			waiting.add(task);
			startWaiting();
		}
		return task.future;
	}
	
	/**
	 * Called from load and onTaskDone. Capacity must be at least 1, or no task ever starts and its
	 * future never completes.
	 */
	private synchronized void startWaiting() {
		while (running < capacity && !waiting.isEmpty()) {
			running++;
			// execute is called while the lock is held, so a task that finishes meanwhile waits in
			// onTaskDone until this loop ends.
			executor.execute(waiting.remove());
		}
	}
	
	private synchronized void onTaskDone() {
		running--;
		startWaiting();
	}
	
	protected abstract LoadTask newLoadTask(K key) throws DataLoadException;
	
	//Inner Classes
	protected abstract class LoadTask implements Runnable {
		
		private final K key;
		private final CompletableFuture<V> future;
		
		public LoadTask(K key) {
			this.key = key;
			future = new CompletableFuture<V>();
		}
		
		@Override
		public void run() {
			try {
				V result = null;
				Exception exception = null;
				try {
					// Any Exception, checked or runtime, completes the future exceptionally. An
					// Error is not caught here.
					result = doLoad(key);
				} catch (Exception e) {
					exception = e;
				}
				onFinished(result, exception);
			} finally {
				// In a finally block, so the slot is freed and the next waiting task starts even
				// when onFinished throws.
				onTaskDone();
			}
		}
		
		protected abstract V doLoad(K key) throws DataLoadException;
		
		/**
		 * An override must call this, because the future is private and nothing else completes it.
		 */
		protected void onFinished(V result, Exception exception) {
			if (exception != null) {
				future.completeExceptionally(exception);
			} else {
				future.complete(result);
			}
		}
		
	}
	
}
