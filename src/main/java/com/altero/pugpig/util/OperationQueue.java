/*
 * Runs named Runnables one at a time in the background, in the order they were added.
 * addNamedOperation appends to two parallel lists and starts a Task only if the queue was idle.
 * When a Task finishes, its onPostExecute removes the operation and starts the new head of the
 * queue. Observers are notified before and after every change to "operationCount".
 */
package com.altero.pugpig.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

public class OperationQueue implements Observable {
	private Observable.ObservationManager observationManager;
	private ArrayList<Runnable> operations;
    /**
     * Kept index-aligned with operations: every add and remove touches both lists together.
     */
    public ArrayList<String> operationNames;


	private static class Task extends AsyncTask<Runnable, Object, Runnable> {
		private OperationQueue queue;
        private String name;

		public Task(OperationQueue queue, String name, Runnable operation) {
			this.queue = queue;
            this.name = name;
			// Starts the AsyncTask at once. doInBackground reads only the first argument.
			this.execute(operation, null);
		}

        @Override
        protected Runnable doInBackground(Runnable... runnables) {
            if(!TextUtils.isEmpty(name)) {
                // Names the worker thread after the operation; a null or empty name leaves the
                // thread name as it was.
                Thread.currentThread().setName(name);
            }
            Runnable operation = runnables[0];
            operation.run();
            return operation;
        }

        @Override
		protected void onPostExecute(Runnable operation) {
			// onPostExecute runs on the main thread, so the lists are changed there.
			queue.finishedOperation(operation);
		}
	}


	public OperationQueue() {
		observationManager = new Observable.ObservationManager(this);
		operations = new ArrayList<Runnable>();
        operationNames = new ArrayList<String>();
	}

	public void cancelAllOperations() {
		willChangeValueForKey("operationCount");
        // Only empties the lists; an operation that is already running still runs to completion.
        operationNames.clear();
		operations.clear();
		didChangeValueForKey("operationCount");
	}

    public void addNamedOperation(String name, Runnable operation) {
        willChangeValueForKey("operationCount");
        operationNames.add(name);
        operations.add(operation);
        didChangeValueForKey("operationCount");

        // A size of 1 means the queue was idle and nothing else would start this operation;
        // otherwise finishedOperation starts it later.
        if (operations.size() == 1) {
            new Task(this, operationNames.get(0), operations.get(0));
        }

    }

    public void setMaxConcurrentOperationCount(int i) {

    }

	public int operationCount() {
		return operations.size();
	}

	private void finishedOperation(Runnable operation) {
		boolean removed = false;
		for (int i=0; i<operations.size(); i++) {
			// Matched by identity, so the first entry holding this exact Runnable is the one
			// removed.
			if (operations.get(i) == operation) {
				willChangeValueForKey("operationCount");
                operationNames.remove(i);
				operations.remove(i);
				didChangeValueForKey("operationCount");
				removed = true;
				break;
			}
		}

		// The next operation starts only if the finished one was still in the list.
		if (removed && operations.size() > 0) {
			new Task(this, operationNames.get(0), operations.get(0));
		}
	}

	@Override
	public void addObserver(Object observer, String keypath, int options, Object context) {
		observationManager.addObserver(observer, keypath, options, context);
	}

	@Override
	public void removeObserver(Object observer, String keypath) {
		observationManager.removeObserver(observer, keypath);
	}

	@Override
	public void willChangeValueForKey(String key) {
		observationManager.willChangeValueForKey(key);
	}

	@Override
	public void didChangeValueForKey(String key) {
		observationManager.didChangeValueForKey(key);
	}
}
