/*
 * Bound to the main looper, so messages can be sent from any thread while invalidate still runs on
 * the UI thread, where views must be touched.
 */
package it.taldalor.sfogliatore.flipper.zoom;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.taldalor.sfogliatore.flipper.ZoomLayout;

/**
 * Receives GetPatch's message on the UI thread: what = -1 means the zoom patches are ready, so the
 * layout is redrawn with them.
 */
public class ZoomHandler extends Handler {

	private ZoomLayout zoomlayout;

	public ZoomHandler(ZoomLayout zoomlayout) {
		super(Looper.getMainLooper());
		this.zoomlayout = zoomlayout;
	}

	@Override
	public void handleMessage(Message msg) {
		// A message with any other what is dropped.
		if (msg.what == -1)
			zoomlayout.invalidate();
	}
}
