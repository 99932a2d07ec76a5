/*
 * Renders zoomed bitmaps of one page, or of two adjacent pages, on a background thread and
 * publishes them through ZoomLayout's static patch and patch2 fields. The first page is read at
 * position and the second at position + 1. The layout's intImg1 and intImg2 are cleared while each
 * page is rendered. If the task has not been interrupted, it then installs the rectangles it was
 * given and sends message -1 to the handler. Calling interrupt() marks the task as superseded, so
 * it skips any retry render and publishes nothing more.
 */
package it.taldalor.sfogliatore.flipper.zoom;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.flipper.ZoomLayout;

public class GetPatch extends Thread implements Runnable {
	/**
	 * rect and img are the region and image bounds passed to getBitmap for the first page, and
	 * rect2 and img2 are the same for the next page; a null rect2 skips the second page.
	 */
	private Rect rect, img, rect2, img2, tempImg1, tempImg2;
	private ZoomLayout  zoomlayout;
	private int position;
	private float mScaleFactor;
	/**
	 * True only while run() executes; the finally block clears it even when rendering throws.
	 */
	public boolean running;
	/**
	 * Set only by interrupt() and checked before each retry render and before publishing.
	 */
	private boolean interupted = false;
	private ZoomHandler zoomhandler;

	/**
	 * With this constructor rect2 stays null, so only one page is rendered, and tempImg1 and
	 * tempImg2 stay null, so a successful run sets both intImg fields to null.
	 */
	public GetPatch(Rect rect, Rect img, float mScaleFactor, ZoomLayout zoomlayout, int position, ZoomHandler zoomhandler, int dump) {
		this.rect = rect;
		this.img = img;
		this.mScaleFactor = mScaleFactor;
		this.position = position;
		this.zoomlayout = zoomlayout;
		this.zoomhandler = zoomhandler;
	}

	public GetPatch(Rect rect, Rect img, Rect rect2, Rect img2, float mScaleFactor, ZoomLayout zoomlayout, int position, ZoomHandler zoomhandler, int dump, Rect tempintImg1, Rect tempintImg2) {
		this.rect = rect;
		this.img = img;
		this.rect2 = rect2;
		this.img2 = img2;
		this.mScaleFactor = mScaleFactor;
		this.position = position;
		this.zoomlayout = zoomlayout;
		this.zoomhandler = zoomhandler;
		this.tempImg1 = tempintImg1;
		this.tempImg2 = tempintImg2;
	}

	public void run() {
		try {
			this.running = true;
			if (this.rect != null) {
				long inizio = System.currentTimeMillis();
				Log.e("RenderTTS", "Inizio render ");
				Bitmap b = Sfogliatore.timone.pagine.get(this.position).getBitmap (this.rect, this.mScaleFactor, this.img);
				Log.e("RenderTTS", "Fine render " + ((System.currentTimeMillis() - inizio) / 1000.0));
				if (b != null) {
					ZoomLayout.patch = b;
				} else {
					if (ZoomLayout.patch != null) {
						ZoomLayout.patch.recycle();
					}
					if (!this.interupted)
						ZoomLayout.patch = Sfogliatore.timone.pagine.get(this.position).getBitmap(this.rect, this.mScaleFactor, this.img);
				}
				this.zoomlayout.intImg1 =  null;
			}
			if (this.rect2 != null) {
				Bitmap b = Sfogliatore.timone.pagine.get(this.position + 1).getBitmap(this.rect2, this.mScaleFactor, this.img2);
				if (b != null)
					ZoomLayout.patch2 = b;
				else {
					if (ZoomLayout.patch2 != null)
						ZoomLayout.patch2.recycle();
					if (!this.interupted)
						ZoomLayout.patch2 = Sfogliatore.timone.pagine.get(this.position + 1).getBitmap(this.rect2, this.mScaleFactor, this.img2);
				}
				this.zoomlayout.intImg2 = null;

			}
			// Reached after both pages are done; the handler is told to redraw only if the task
			// was not superseded meanwhile.
			if (!this.interupted) {
				this.zoomlayout.intImg1 = this.tempImg1;
				this.zoomlayout.intImg2 = this.tempImg2;
				Message msg = Message.obtain();
				msg.what = -1;
				this.zoomhandler.sendMessage(msg);
			}
		} catch (Exception ex) {
			// A failed render is logged and, unless superseded, the layout is still redrawn.
			Log.e("RenderTTS", "Errore render", ex);
			if (!this.interupted)
				this.zoomhandler.sendEmptyMessage(-1);
		} finally {
			this.running = false;
		}
	}

	/**
	 * The flag is kept alongside the thread's own interrupt status because run() never checks that
	 * status.
	 */
	public void interrupt() {
		super.interrupt();
		this.interupted = true;
	}
}
