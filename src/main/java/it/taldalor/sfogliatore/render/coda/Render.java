/*
 * Renders page 1 of the PDF named in each start intent to a JPEG at the intent's pathImmagine,
 * then clears CodaRender.servizio_attivo whatever the outcome, which is the signal the queue
 * thread waits on. The core is opened, authenticated with the intent's password when the PDF needs
 * one, and destroyed within the same command, so nothing stays open between starts. The bitmap
 * goes to a .tmp file that is then renamed, so the queue never sees a half-written image.
 */
package it.taldalor.sfogliatore.render.coda;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Render extends Service {
	private static final int HEIGHT = 1024;
	private final IBinder mBinder = new MyBinder();
	private MuPDFCore core;
	private String pathPDF;
	private String pwd;
	/**
	 * Static, so the size computed from the first document rendered in this process is reused for
	 * every later document, whatever its page proportions.
	 */
	private static Point dimensioni;
	private String pathImmagine;

	public class MyBinder extends Binder {
		Render getService() {
			return Render.this;
		}
	}

	public static int getID(){
		return android.os.Process.myPid();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Log.e("Render", "Avviato servizio");
			pathPDF = intent.getStringExtra("pathPDF");
			pwd = intent.getStringExtra("pwd");
			pathImmagine = intent.getStringExtra("pathImmagine");
			if (new File(pathPDF).exists()) {
				core = new MuPDFCore(pathPDF);
				if (core.needsPassword()) {
					core.authenticatePassword(pwd);
				}
				core.countPages();
				if (dimensioni == null) {
					dimensioni = new Point();
					PointF tempDIM = core.getPageSize(1);
					// Width keeps the page's aspect ratio at a fixed height: a 595 by 842 page
					// gives 1024 / 842 × 595 ≈ 723.6, truncated to 723.
					dimensioni.x = (int) ((double) ((float) HEIGHT / tempDIM.y) * tempDIM.x);
					dimensioni.y = HEIGHT;
				}
				Log.i("Render", "Inizio Render");
				Bitmap b = null;
				try {
					b = core.drawPage(1, dimensioni.x, dimensioni.y, 0, 0, dimensioni.x, dimensioni.y);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Log.i("Render", "Fine Render");
				// The file is written only when drawing succeeded; CodaRender detects completion
				// solely by the file existing, so the JPEG gets its name only once complete.
				if (b != null) {
					try {
						File temp = new File(pathImmagine + ".tmp");
						FileOutputStream fileStream = new FileOutputStream(temp);
						b.compress(Bitmap.CompressFormat.JPEG, 90, fileStream);
						b.recycle();
						fileStream.flush();
						fileStream.close();
						temp.renameTo(new File(pathImmagine));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (core != null) {
				core.onDestroy();
				core = null;
			}
			// Lets CodaRender start the service again when no image was made.
			CodaRender.servizio_attivo = false;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		if (core != null) {
			core.onDestroy();
		}
		// Destroys the core, then ends the whole process this service runs in.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.unbindService(conn);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}
