/*
 * Declares the render service's four calls and a Stub base class that the service extends and
 * returns from onBind. Clients turn that binder back into an IRenderCotto with Stub.asInterface.
 */
package it.taldalor.sfogliatore.render.service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface of the render service RenderCotto, as aidl would generate it for IRenderCotto.aidl,
 * without the Proxy: the service runs in the app's own process, so asInterface always finds the
 * local Stub behind the binder.
 */
public interface IRenderCotto extends IInterface {

	public static abstract class Stub extends Binder implements IRenderCotto {

		/**
		 * Key that ties this Stub to its binder: attachInterface stores the Stub under it, and
		 * queryLocalInterface finds the Stub by it.
		 */
		private static final String DESCRIPTOR = "it.taldalor.sfogliatore.render.service.IRenderCotto";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local Stub behind the binder, or null when there is none.
		 */
		public static IRenderCotto asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IRenderCotto)
				return (IRenderCotto) iin;
			// A binder with no IRenderCotto attached, such as one from another process, gives null
			// here, not a proxy.
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	public Bitmap getImage(String absPDF, String pwd, int width, int height, int x_patch, int y_patch, int w_patch, int h_patch) throws RemoteException;

	public String getImageS(String srcDir, String absPDF, String pwd, int width, int height, int x_patch, int y_patch, int w_patch, int h_patch) throws RemoteException;

	public void initCore(String absPDF, String pwd) throws RemoteException;

	public int getPid() throws RemoteException;
}
