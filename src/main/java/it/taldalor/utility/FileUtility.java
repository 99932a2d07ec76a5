/*
 * Static helpers for the app's private storage: finding and creating folders under getFilesDir,
 * copying streams and assets without leaving partial files, reading and writing UTF-8 text, and
 * deleting trees. salva is the shared writer behind salvaAsset and Utility.download.
 */
package it.taldalor.utility;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers over the app's files: every folder lies under getFilesDir(), where the reader
 * writes the issues.
 */
public class FileUtility {

	private static final String TAG = "FileUtility";

	/**
	 * The app's files folder, without a trailing separator.
	 */
	public static String getApplicationFolder(Activity activity) {
		return activity.getFilesDir().getAbsolutePath();
	}

	/**
	 * The covers folder, created if missing; it ends with a separator, so a file name can be
	 * appended.
	 */
	public static String getFolderCover(Activity activity) {
		// mkdirs returns false when the folder already exists, and that result is ignored.
		// getAbsolutePath drops the trailing slash, so the slash is added back.
		File cartella = new File(getApplicationFolder(activity) + "/cover/");
		cartella.mkdirs();
		return cartella.getAbsolutePath() + "/";
	}

	/**
	 * Deletes a folder with everything in it, or a single file.
	 */
	public static void deleteFolder(File cartella) {
		// listFiles gives null for a plain file or an unreadable folder, which ends the recursion.
		// Children are deleted before their parent, because a folder must be empty to be deleted.
		File[] figli = cartella.listFiles();
		if (figli != null) {
			for (File figlio : figli) {
				deleteFolder(figlio);
			}
		}
		cartella.delete();
	}

	/**
	 * Writes in to destinazione and closes it. The bytes go to a temporary file that is renamed
	 * only at the end, so a copy cut short never leaves a partial file at destinazione.
	 */
	static boolean salva(InputStream in, File destinazione) throws IOException {
		// The temporary file sits beside destinazione, for example cover.jpg.part next to
		// cover.jpg, so the final rename stays within one folder.
		File temp = new File(destinazione.getPath() + ".part");
		try {
			OutputStream out = new FileOutputStream(temp);
			byte[] blocco = new byte[8192];
			int letti;
			while ((letti = in.read(blocco)) != -1) {
				out.write(blocco, 0, letti);
			}
			out.close();
		} catch (IOException e) {
			// On a read or write error the partial file is removed and the error goes on to the
			// caller.
			temp.delete();
			throw e;
		} finally {
			in.close();
		}
		// File.renameTo need not replace an existing file, so the old one is removed first; the
		// rename's result is the return value.
		destinazione.delete();
		return temp.renameTo(destinazione);
	}

	/**
	 * Copies the asset nomeAsset into cartella once and returns the copy's path. An existing copy
	 * is kept, with whatever was written into it. null when the copy fails.
	 */
	public static String salvaAsset(String nomeAsset, String cartella, Activity activity) {
		File copia = new File(cartella, nomeAsset);
		if (!copia.exists()) {
			try {
				new File(cartella).mkdirs();
				salva(activity.getAssets().open(nomeAsset), copia);
			} catch (IOException e) {
				DSLog.e(TAG, "salvaAsset " + nomeAsset + ": " + e);
				return null;
			}
		}
		return copia.getAbsolutePath();
	}

	/**
	 * Writes testo as UTF-8 to path, replacing the file; false when it cannot be written.
	 */
	public static boolean writeStringAsFile(String testo, String path) {
		try {
			OutputStream out = new FileOutputStream(path);
			out.write(testo.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (IOException e) {
			DSLog.e(TAG, "writeStringAsFile " + path + ": " + e);
			return false;
		}
	}

	public static String readFromFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] blocco = new byte[8192];
			int letti;
			while ((letti = in.read(blocco)) != -1) {
				buffer.write(blocco, 0, letti);
			}
			// The bytes are collected in full before decoding, so a multi-byte UTF-8 character
			// split across two 8192-byte blocks still decodes correctly.
			return buffer.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The last segment of url's path.
	 */
	public static String getFileNameFromUrl(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
