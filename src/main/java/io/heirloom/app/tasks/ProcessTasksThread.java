/*
 * Background worker that asks the TasksManager to process tasks in rounds. Between rounds it
 * sleeps until onContentChanged or setShouldStop wakes it, and it ends once no tasks are
 * outstanding or a stop is set. The observer hears about the start and end of each run. mNotified
 * and mShouldStop are shared with caller threads under this object's monitor.
 */
package io.heirloom.app.tasks;

import android.content.Context;

import io.heirloom.app.AppHandles;

import java.lang.ref.WeakReference;

public class ProcessTasksThread extends Thread {
	private static final boolean DEBUG = false;
	@SuppressWarnings("unused")
	private static final String LOG_TAG = ProcessTasksThread.class.getSimpleName();

	public interface IObserver {
		void onStartedProcessingTasks(ProcessTasksThread processingThread);
		void onEndedProcessingTasks(ProcessTasksThread processingThread);
	}

	private boolean mShouldStop = false;
	private boolean mNotified = false;
	/**
	 * get() returns null once the context has been collected; run reads it once and uses that
	 * value for the whole run.
	 */
	private WeakReference<Context> mContextRef = null;
	private IObserver mObserver = null;

	public ProcessTasksThread(Context context, IObserver observer) {

		if (context == null) {
			throw new IllegalArgumentException("context");
		}

		if (observer == null) {
			throw new IllegalArgumentException("observer");
		}

		mContextRef = new WeakReference<Context>(context);
		mObserver = observer;
	}

	@Override
	public void run() {

		mObserver.onStartedProcessingTasks(this);

		Context context = mContextRef.get();
		TasksManager taskManager = AppHandles.getTasksManager(context);

		while (!mShouldStop) {

			taskManager.processTasks(context);

			if (taskManager.haveOutstandingTasks(context)) {
				waitForNotification();
			} else {
				break;
			}
		}

		mObserver.onEndedProcessingTasks(this);
	}

	private synchronized void waitForNotification() {

		try {
			// mNotified keeps a wake-up that arrives before wait() from being lost, and the loop
			// waits again after a spurious wake-up. Clearing it afterwards makes the next round
			// wait for a new signal.
			while (!mNotified && !mShouldStop) {
				wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mNotified = false;
	}

	public synchronized void setShouldStop(boolean b) {

		mShouldStop = b;
		// mNotified is set as well, so a waiting thread leaves its wait loop even when b is false.
		mNotified = true;
		notify();
	}

	public synchronized void onContentChanged() {

		mNotified = true;
		notify();
	}
}
