/*
 * Fetches the first argument to execute off the UI thread with NetworkUtility.get and no
 * parameters; any further arguments are ignored.
 */
package it.taldalor.sfogliatore.timone;

import android.os.AsyncTask;

import it.taldalor.utility.network.NetworkUtility;

/**
 * HTTP GET of the URL passed to execute: the body, or "" when the connection fails.
 */
public class GetResponse extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
		return NetworkUtility.get(params[0], null);
	}
}
