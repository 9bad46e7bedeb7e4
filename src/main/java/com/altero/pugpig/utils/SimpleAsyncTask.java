/*
 * Lets a subclass run one action, with no parameters, on AsyncTask's background thread.
 */
package com.altero.pugpig.utils;

import android.os.AsyncTask;

public abstract class SimpleAsyncTask
	extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {

		run();

		return null;
	}

	protected abstract void run();
}
