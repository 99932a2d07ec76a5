/*
 * Bound service whose binder draws regions of page 1 of a PDF through MuPDFCore, keeping one
 * opened core per PDF path so later calls on the same document skip opening and authentication.
 * getImage returns the bitmap across the binder, getImageS writes it as a JPEG and returns that
 * file's path, and initCore only opens the core ahead of drawing.
 */
package it.taldalor.sfogliatore.render.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;

public class RenderCotto extends Service {

	/**
	 * Keyed by absolute PDF path and shared by every binder this service returns; nothing here
	 * removes an entry.
	 */
	private HashMap<String, MuPDFCore> mupdfCores = new HashMap<String, MuPDFCore>();

	@Override
	public IBinder onBind(Intent intent) {
		return new RemoteServiceImpl();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("RemoteService", "FERMATO IL PROCESSO DI RENDER");
	}

	public class LocalBinder extends Binder {
		public RenderCotto getServerInstance() {
			return RenderCotto.this;
		}
	}

	public class RemoteServiceImpl extends IRenderCotto.Stub {

		public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {
		}

		@Override
		public Bitmap getImage(String absPDF, String pwd, int width, int height, int x_patch, int y_patch, int w_patch, int h_patch) throws RemoteException {
			MuPDFCore cPDF = getCore(absPDF, pwd);
			return cPDF.drawPage(1, width, height, x_patch, y_patch, w_patch, h_patch);
		}

		@Override
		public String getImageS(String srcDir, String absPDF, String pwd, int width, int height, int x_patch, int y_patch, int w_patch, int h_patch) throws RemoteException {
			MuPDFCore cPDF = getCore(absPDF, pwd);
			Bitmap b = cPDF.drawPage(1, width, height, x_patch, y_patch, w_patch, h_patch);
			try {
				// Every call writes the same TEMP.jpg in srcDir, so a caller must read it before
				// the next call; a file that cannot be opened yields an empty string.
				FileOutputStream fileImmagine = new FileOutputStream(srcDir + "/TEMP.jpg");
				b.compress(Bitmap.CompressFormat.JPEG, 90, fileImmagine);
				return srcDir + "/TEMP.jpg";
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return "";
		}

		private MuPDFCore getCore(String absPDF, String password) {
			// The password is applied only when the core is first created; later calls reuse the
			// cached core whatever password they pass.
			if (mupdfCores.get(absPDF) == null) {
				MuPDFCore mupdf = new MuPDFCore(absPDF);
				mupdfCores.put(absPDF, mupdf);
				mupdf.authenticatePassword(password);
				mupdf.countPages();
			}
			return mupdfCores.get(absPDF);
		}

		@Override
		public void initCore(String absPDF, String pwd) throws RemoteException {
			getCore(absPDF, pwd);
		}

		@Override
		public int getPid() {
			return android.os.Process.myPid();
		}

	}
}
