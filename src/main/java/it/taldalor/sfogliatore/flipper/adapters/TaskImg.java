/*
 * Loads the bitmap for one page on a background thread and hands it to a ZoomLayout on the UI
 * thread. run() polls every 500 ms until the page at position answers esisteLOW(), then calls
 * getBitmap() every 2 s while it returns null or throws OutOfMemoryError. The fermato flag, set by
 * interrupt() or by the UI callback once the image is delivered, stops both loops and the
 * hand-off. nPagina 1 or 2 picks the layout slot that receives the image, and init also rebuilds
 * the layout's geometry.
 */
package it.taldalor.sfogliatore.flipper.adapters;

import android.graphics.Bitmap;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.timone.pagine.Pagina;

public class TaskImg extends Thread{
	private int nPagina=0;
	private boolean fermato=false;
	private int position=0;
	public boolean running=false;
	private ZoomLayout zoomlayout=null;
	private boolean init = false;
	public TaskImg(ZoomLayout zoomlayout,int nPagina, boolean init, int position){
		this.zoomlayout=zoomlayout;
		this.nPagina=nPagina;
		this.init = init;
		this.position=position;
	}

	@Override
	public void run() {
		try{
			running=true;
			// With no page list, or with position past its end, the thread does nothing and just
			// clears running.
			if (Sfogliatore.timone.pagine!=null && Sfogliatore.timone.pagine.size()>position)
			{
				Pagina p=Sfogliatore.timone.pagine.get(position);
				while(!p.esisteLOW() && !fermato)
				{
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						break;
					}
				}
				Bitmap b=null;
				while (b==null && !fermato){
					try{
						b=p.getBitmap();
					}catch(OutOfMemoryError e){}
					if (b!=null) break;
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						break;
					}
				}
				// A bitmap decoded just as the task was stopped is recycled instead of being
				// handed to the layout.
				if (fermato && b!=null){
					b.recycle();
					b=null;
				}
				final Bitmap img=b;
				if (!fermato && b!=null)
				{
					zoomlayout.activity.runOnUiThread(new Runnable(){
						public void run(){
							if (nPagina==1) zoomlayout.setbPagina1(img);
							if (nPagina==2) zoomlayout.setbPagina2(img);
							if (init)
								zoomlayout.InstanziaGeometrie();
							zoomlayout.refresh();
							// Set after delivery, so a later interrupt() or loop check treats the
							// task as done.
							fermato=true;
						}
					});

				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally{
			running=false;
		}
	}

	/**
	 * Clears both page slots of the layout and sets fermato before interrupting, so a sleep in
	 * either loop breaks out and nothing stale is delivered.
	 */
	public void interrupt(){
		zoomlayout.refresh();
		zoomlayout.setbPagina1(null);
		zoomlayout.setbPagina2(null);
		fermato=true;
		super.interrupt();
	}
}
