/*
 * Runs a network reachability probe on this worker thread, then delivers the result to the
 * callback on the activity's UI thread; callers pass an Activity context and call start().
 */
package it.taldalor.utility.network;

import android.app.Activity;
import android.content.Context;

public class AsyncNetworkCheck extends Thread{
	
	private AsyncNetworkEvents events;
	private Context context;
	
	public interface AsyncNetworkEvents{
		
		public void isConnected(boolean result);
	}
	
	public AsyncNetworkCheck(Context context, AsyncNetworkEvents events) {
		
		this.events = events;
		this.context = context;
	}
	
	@Override
	public void run() {
		
		final boolean connected = CheckNetworkConnection.isNetworkAvailable();
		
		// A null context means the callback never fires; a non-Activity context fails the cast.
		if(context != null)
			((Activity)context).runOnUiThread(new Runnable(){
	
				@Override
				public void run() {
					events.isConnected(connected);
				}}
			);
		
		super.run();
	}

}
