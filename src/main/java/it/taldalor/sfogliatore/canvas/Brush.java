/*
 * A point of a stroke and the Paint it uses; none of the fields change after construction.
 */
package it.taldalor.sfogliatore.canvas;

import android.graphics.Paint;

/**
 * One point of a stroke, with the paint it is drawn with.
 */
public class Brush {

	private float x;
	private float y;
	private Paint paint;

	/**
	 * Coordinates arrive as ints and are stored as floats, so the getters return whole numbers.
	 */
	public Brush(int x, int y, Paint paint) {
		this.x = x;
		this.y = y;
		this.paint = paint;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public Paint getPaint() {
		return paint;
	}
}
