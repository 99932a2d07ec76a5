// Stand-in for MuPDF's Android core (a native PDF renderer that is not rebuilt here): it hands the
// reading and drawing of the PDF on to Apache PDFBox, and draws a plain white page where PDFBox cannot.
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * One opened PDF. Pages are numbered from 0, and a number past either end means the nearest page,
 * so the page 1 that the callers ask of their one-page PDFs is that PDF's only page.
 */
public class MuPDFCore {

	private static final String TAG = "MuPDFCore";

	private final File file;
	/** Null while the PDF waits for its password. */
	private PDDocument document;

	/**
	 * Throws IllegalArgumentException when the file is not a readable PDF.
	 */
	public MuPDFCore(String path) {
		file = new File(path);
		try {
			document = Loader.loadPDF(file);
		} catch (InvalidPasswordException e) {
			document = null;
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot open " + path, e);
		}
	}

	public boolean needsPassword() {
		return document == null;
	}

	/**
	 * True when the PDF is open afterwards; a PDF that needs no password is open already.
	 */
	public boolean authenticatePassword(String password) {
		if (document == null) {
			try {
				document = Loader.loadPDF(file, password);
			} catch (IOException e) {
				Log.e(TAG, "wrong password for " + file);
			}
		}
		return document != null;
	}

	public int countPages() {
		return openDocument().getNumberOfPages();
	}

	/**
	 * The page's size in points.
	 */
	public PointF getPageSize(int page) {
		PDRectangle box = openDocument().getPage(index(page)).getCropBox();
		return new PointF(box.getWidth(), box.getHeight());
	}

	/**
	 * Draws the page at pageW x pageH pixels and gives the patch of it that starts at patchX,
	 * patchY and is patchW x patchH pixels.
	 */
	public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		PDRectangle box = openDocument().getPage(index(page)).getCropBox();
		try {
			BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = image.createGraphics();
			// PDFBox clears the page with the background colour before drawing on it.
			graphics.setBackground(java.awt.Color.WHITE);
			graphics.clearRect(0, 0, patchW, patchH);
			graphics.translate(-patchX, -patchY);
			graphics.scale(pageW / box.getWidth(), pageH / box.getHeight());
			new PDFRenderer(document).renderPageToGraphics(index(page), graphics);
			graphics.dispose();
			int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
			return Bitmap.createBitmap(pixels, patchW, patchH, Bitmap.Config.ARGB_8888);
		} catch (IOException | RuntimeException | LinkageError e) {
			Log.e(TAG, "cannot draw page " + page + " of " + file + ", drawing a white page", e);
			Bitmap white = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
			white.eraseColor(Color.WHITE);
			return white;
		}
	}

	public void onDestroy() {
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				Log.e(TAG, "cannot close " + file, e);
			}
			document = null;
		}
	}

	private int index(int page) {
		return Math.max(0, Math.min(page, countPages() - 1));
	}

	private PDDocument openDocument() {
		if (document == null) {
			throw new IllegalStateException(file + " is locked by a password or closed");
		}
		return document;
	}
}
