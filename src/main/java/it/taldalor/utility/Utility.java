/*
 * Thin static wrappers: HTTP through NetworkUtility or through its own HttpURLConnection with
 * 15-second timeouts, file saving through FileUtility.salva, and checks on device, screen,
 * orientation and hashing. The network methods block and must run off the UI thread.
 */
package it.taldalor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import it.taldalor.utility.network.CheckNetworkConnection;
import it.taldalor.utility.network.NetworkUtility;

/**
 * Static helpers shared by the newsstand and the reader: HTTP, files, device and screen.
 */
public class Utility {

	private static final String TAG = "Utility";
	/**
	 * Milliseconds, used for both the connect and the read timeout, so a stalled server fails a
	 * call after about this long in either phase.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Plain GET; the two-argument form describes the shape of the result.
	 */
	public static String[] getStringFromUrl(String url) {
		return getStringFromUrl(url, null);
	}

	/**
	 * HTTP GET of url, or a POST of form as an application/x-www-form-urlencoded body when form is
	 * not null. Never null: {"OK", body} on success, {"ERR", message} when the connection
	 * fails or the server answers with an error status (4xx, 5xx).
	 */
	public static String[] getStringFromUrl(String url, HashMap<String, String> form) {
		String risposta = form == null ? NetworkUtility.get(url, null) : NetworkUtility.post(url, form);
		// NetworkUtility signals every failure with "", and that is what becomes the ERR pair.
		if (risposta.equals(""))
			return new String[] { "ERR", "Errore di connessione: " + url };
		return new String[] { "OK", risposta };
	}

	public static boolean download(String url, String destPath, Activity activity, String appName) {
		return download(url, destPath, activity, false, appName);
	}

	/**
	 * Saves url to destPath and tells whether the file is there. A file already on disk counts as
	 * downloaded and is not fetched again unless sovrascrivi is true, so the reader's retry loops
	 * end at once for an issue that was downloaded before, with or without a network. The body is
	 * written to a temporary file and renamed at the end, so an interrupted download never leaves
	 * a partial file at destPath. activity and appName are not used.
	 */
	public static boolean download(String url, String destPath, Activity activity, boolean sovrascrivi, String appName) {
		File destinazione = new File(destPath);
		if (!sovrascrivi && destinazione.exists())
			return true;

		HttpURLConnection connessione = null;
		try {
			// The parent folders must exist before salva can create its temporary file beside
			// destPath.
			destinazione.getParentFile().mkdirs();
			connessione = apri(url);
			// An IOException from opening, reading or writing lands in the catch and gives false;
			// a failed rename gives false through salva's result.
			return FileUtility.salva(connessione.getInputStream(), destinazione);
		} catch (IOException e) {
			DSLog.e(TAG, "download " + url + ": " + e);
			return false;
		} finally {
			// Runs whether the download succeeded or not, so the connection is always released.
			if (connessione != null)
				connessione.disconnect();
		}
	}

	/**
	 * Blocking: call it off the UI thread. null when the image cannot be fetched or decoded.
	 */
	public static Bitmap getImage(String url) {
		HttpURLConnection connessione = null;
		try {
			connessione = apri(url);
			InputStream in = connessione.getInputStream();
			// decodeStream gives null for data that is not an image, and that null passes through
			// as the result.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			DSLog.e(TAG, "getImage " + url + ": " + e);
			return null;
		} finally {
			if (connessione != null)
				connessione.disconnect();
		}
	}

	private static HttpURLConnection apri(String url) throws IOException {
		// openConnection does not connect yet; these timeouts apply once the stream is first
		// requested.
		HttpURLConnection connessione = (HttpURLConnection) new URL(url).openConnection();
		connessione.setConnectTimeout(TIMEOUT);
		connessione.setReadTimeout(TIMEOUT);
		return connessione;
	}

	public static void clearIMG(ImageView imageView) {
		// Dropping the drawable lets the bitmap it held be freed once nothing else refers to it.
		imageView.setImageDrawable(null);
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string stands for an unknown version.
			return "";
		}
	}

	/**
	 * True on an Amazon device; callers pass the platform name "Android", which is not used.
	 */
	public static boolean isKindle(String piattaforma) {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isConnected(Context context) {
		return CheckNetworkConnection.isNetworkConnected(context);
	}

	public static boolean isNormalScreen(Context context) {
		return ScreenUtility.isNormal(context);
	}

	/**
	 * Keeps the current orientation until releaseOrientation.
	 */
	public static void lockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	public static void releaseOrientation(Activity activity) {
		// UNSPECIFIED hands the choice of orientation back to the system.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of testo, 32 characters.
	 */
	public static String MD5(String testo) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			byte[] digest = m.digest(testo.getBytes("UTF-8"));
			// BigInteger with signum 1 reads the digest as positive, and toString(16) drops
			// leading zeros, which the loop adds back. A digest whose first byte is 0x0a gives 31
			// digits and gets one "0".
			String hashtext = new BigInteger(1, digest).toString(16);
			while (hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}
			return hashtext;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The file name, without extension, under which the reader stores what belongs to nome: a
	 * hash, so the same nome always gives the same name.
	 */
	public static String creaNomeFile(String nome) {
		return MD5(nome);
	}
}
