/*
 * Holds one article area in two forms: fractions read by ParseGeometria, and pixel values, a Rect
 * and a page number set later through the setters. getScaleFactor works only on the pixel size, so
 * setRealW and setRealH must be called before it.
 */
package it.taldalor.sfogliatore.timone.pagine;

import android.graphics.Rect;

import org.w3c.dom.Element;

/**
 * An article's area on a page, read from a Geometria element of the page XML. x, y, w and h are
 * fractions of the page size; ZoomLayout turns them into the real pixel values and the rect.
 */
public class Geometria {

	private int art_id;
	private double x, y, w, h;
	private boolean hermit;
	private int realX, realY, realW, realH;
	private Rect rect;
	private int nPagina;
	/**
	 * The last value computed by getScaleFactor; 1 until the first call.
	 */
	public float scaleFactor = 1;

	/**
	 * Missing or non-numeric x, y, w, h or art_id make the parse throw. hermit="1" marks an area
	 * that is zoomed into instead of opening an article.
	 */
	public static Geometria ParseGeometria(Element eleGeometria) {
		Geometria g = new Geometria();
		g.art_id = Integer.parseInt(eleGeometria.getAttribute("art_id"));
		g.x = Double.parseDouble(eleGeometria.getAttribute("x"));
		g.y = Double.parseDouble(eleGeometria.getAttribute("y"));
		g.w = Double.parseDouble(eleGeometria.getAttribute("w"));
		g.h = Double.parseDouble(eleGeometria.getAttribute("h"));
		// A missing hermit attribute reads as "", so the area is not hermit; any value other than
		// "1", "true" included, is also false.
		g.hermit = eleGeometria.getAttribute("hermit").equals("1");
		return g;
	}

	/**
	 * The zoom that fits the whole area in a view of width x height, kept in scaleFactor.
	 */
	public float getScaleFactor(int width, int height) {
		// Example: a 1080x1920 view and a 540x1200-pixel area give min(2.0, 1.6) = 1.6, so the
		// area's height fills the view. A realW of 0 makes the width ratio infinite, leaving the
		// height ratio to decide.
		scaleFactor = Math.min((float) width / realW, (float) height / realH);
		return scaleFactor;
	}

	public int getArt_id() {
		return art_id;
	}

	public boolean isHermit() {
		return hermit;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getW() {
		return w;
	}

	public double getH() {
		return h;
	}

	public int getRealX() {
		return realX;
	}

	public void setRealX(int realX) {
		this.realX = realX;
	}

	public int getRealY() {
		return realY;
	}

	public void setRealY(int realY) {
		this.realY = realY;
	}

	public int getRealW() {
		return realW;
	}

	public void setRealW(int realW) {
		this.realW = realW;
	}

	public int getRealH() {
		return realH;
	}

	public void setRealH(int realH) {
		this.realH = realH;
	}

	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}

	public int getnPagina() {
		return nPagina;
	}

	public void setnPagina(int nPagina) {
		this.nPagina = nPagina;
	}
}
