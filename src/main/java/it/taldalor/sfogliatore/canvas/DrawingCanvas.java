/*
 * Runs drawing mode over the current page. The pencil button flips a flag and calls enableDraw,
 * which binds the page's ZoomLayout, resets the tool to a black pen with no ruler, locks paging
 * and thumbnails, hides the page arrows and slides the color bar in or out. Each color bar handler
 * then changes the paint, eraser or ruler state on that ZoomLayout's canvasSurface. deseleziona
 * returns the bar buttons to their unselected images before a new one is marked. The static punti
 * list is emptied whenever drawing starts or the canvas is cleared.
 */
package it.taldalor.sfogliatore.canvas;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.sfogliatore.CustViewPager;
import it.taldalor.sfogliatore.flipper.sfogliatore.GalleryChangePage;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

import java.util.Vector;

public class DrawingCanvas {
	/**
	 * Assigned only by enableDraw(true) and read by every color bar handler, so those handlers act
	 * on the page that was current when drawing last began.
	 */
	public ZoomLayout zoomLayout;
	private Sfogliatore activity;
	private boolean draw = false;
	private View colorbar;
	private View pencil;

	public DrawingCanvas(Sfogliatore activity) {
		this.colorbar = activity.findViewById(R.id.color_bar);
		this.activity = activity;
		
		this.pencil = activity.findViewById(R.id.btn_pencil);
        activity.findViewById(R.id.btn_pencil).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
            	draw = !draw;
                enableDraw(draw);
            }
        });
		// The bar starts with every button unselected; zoomLayout is still null here, so the
		// eraser flag is left untouched.
		deseleziona((ViewGroup) colorbar);
		addContainerListener(colorbar);
	}

	/**
	 * Turning drawing on binds the current page's canvas and restores the default tool, while
	 * turning it off saves the drawn image. Both paths then set paging, thumbnails, arrows and the
	 * color bar to match.
	 */
	public void enableDraw(boolean draw) {
		if (draw) {
			this.zoomLayout = GalleryChangePage.findZoomlayout(Sfogliatore.CURRENT_PAGE);
			deseleziona((ViewGroup) colorbar);
			((ImageButton) colorbar.findViewById( R.id.button_right)).setImageResource(R.drawable.panel_righ_off);
			zoomLayout.canvasSurface.righello = false;
			zoomLayout.canvasSurface.paint.setColor(Color.argb(255, 0, 0, 0));
			pencil.setSelected(true);
			((ImageButton) colorbar.findViewById(R.id.button_nero)).setImageResource(R.drawable.panel_black_on);
			((ImageButton) pencil).setImageResource(R.drawable.tabbar_pencil_selected);
		} else {
			((ImageButton) pencil).setImageResource(R.drawable.tabbar_pencil);
			// Saving is skipped if drawing was never turned on, since zoomLayout is still null
			// then.
			if(zoomLayout != null && zoomLayout.canvasSurface != null)
				zoomLayout.canvasSurface.salvaImmagine();
		}

		// While drawing, thumbnails and page swiping are disabled so the page under the canvas
		// cannot change.
		Sfogliatore.sfogliatore.menu.setThumbEnabled(!draw);
		CustViewPager.setDrawing(draw);
		// The forward arrow is toggled only when a next page exists: with 10 pages and
		// CURRENT_PAGE 9, 9 + 1 equals 10, so the arrow is left as it is. The back arrow below is
		// likewise left alone on page 0.
		if (Sfogliatore.CURRENT_PAGE+ 1 != Sfogliatore.adapter.getCount()) {
			activity.toggleVis(R.id.imgAvanti, !draw, false);
		}
		if (Sfogliatore.CURRENT_PAGE != 0) {
			activity.toggleVis(R.id.imgIndietro, !draw, true);
		}
		if(draw) {
			punti = new Vector<Brush>();
			activity.findViewById(R.id.above_bar).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.color_bar).startAnimation(AnimationUtility.moveInTop());
		} else {
			Animation animation = AnimationUtility.moveoutTop();
			// This local shadows the colorbar field; findViewById with a view's own id returns
			// that view, so the animation runs on the bar itself.
			View colorbar = activity.findViewById(R.id.color_bar);
            colorbar.findViewById(R.id.color_bar).startAnimation(animation);
		}
	}

	/**
	 * Shared by all instances; it is replaced with an empty vector on enable and by the trash
	 * button, and Menu.destroy sets it to null.
	 */
	public static Vector<Brush> punti;
	/**
	 * The color and eraser handlers clear the bar before marking themselves, so only one tool
	 * shows as selected. The trash and ruler handlers leave the other selections as they are.
	 */
	private void addContainerListener( final View container ) {
		container.findViewById(R.id.button_blue).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
	                deseleziona((ViewGroup) container);
	                v.setSelected(true);
	                ((ImageButton) v).setImageResource(R.drawable.panel_blue_on);
	                zoomLayout.canvasSurface.paint.setColor(Color.argb(255, 0, 0, 255));
                }
        });
		// Clearing drops the stored points as well as the bitmap, then redraws the emptied
		// surface.
		container.findViewById(R.id.button_cestino).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
	                punti = new Vector<Brush>();
	                zoomLayout.canvasSurface.clearBitmap();
	                zoomLayout.canvasSurface.refresh();
                }
        });
		container.findViewById(R.id.button_giallo).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
	                deseleziona((ViewGroup) container);
	                v.setSelected(true);
	                ((ImageButton) v).setImageResource(R.drawable.panel_giallo_on);
	                zoomLayout.canvasSurface.paint.setColor(Color.argb(255, 255, 255, 0));
                }
        });
		container.findViewById(R.id.button_gomma).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
	                // deseleziona switches the eraser off, so it has to run before gomma is set to
	                // true. The paint color is kept for when a color is picked again.
	                deseleziona((ViewGroup) container);
	                v.setSelected(true);
	                zoomLayout.canvasSurface.gomma = true;
	                ((ImageButton) v).setImageResource(R.drawable.panel_gomma_on);
                }
        });
		container.findViewById(R.id.button_right).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
	                // The ruler is an independent toggle that does not call deseleziona; its
	                // selected state and image follow the flag.
	                zoomLayout.canvasSurface.righello = !zoomLayout.canvasSurface.righello;
	                v.setSelected(zoomLayout.canvasSurface.righello);
	                if (zoomLayout.canvasSurface.righello) {
	                    ((ImageButton) v).setImageResource(R.drawable.panel_righ_on);
                    } else {
	                    ((ImageButton) v).setImageResource(R.drawable.panel_righ_off);
                    }
                }
        });
		container.findViewById(R.id.button_rosso).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
	                deseleziona((ViewGroup) container);
	                v.setSelected(true);
	                ((ImageButton) v).setImageResource(R.drawable.panel_rosso_on);
	                zoomLayout.canvasSurface.paint.setColor(Color.argb(255, 255, 0, 0));
                }
        });
		container.findViewById(R.id.button_verde).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
	                deseleziona((ViewGroup) container);
	                v.setSelected(true);
	                ((ImageButton) v).setImageResource(R.drawable.panel_verde_on);
	            zoomLayout.canvasSurface.paint.setColor(Color.argb(255, 0, 255, 0));
                }
        });
		container.findViewById(R.id.button_viola).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
	                deseleziona((ViewGroup) container);
	                zoomLayout.canvasSurface.paint.setColor(Color.argb(255, 255, 0, 150));
	                v.setSelected(true);
	                ((ImageButton) v).setImageResource(R.drawable.panel_viola_on);
                }
        });
		container.findViewById(R.id.button_nero).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
	                deseleziona((ViewGroup) container);
	                zoomLayout.canvasSurface.paint.setColor(Color.argb(255, 0, 0, 0));
	                v.setSelected(true);
	                ((ImageButton) v).setImageResource(R.drawable.panel_black_on);
                }
        });
	}

	/**
	 * Unselects every child of the bar and swaps each listed button to its off image, while other
	 * children, such as the ruler button, keep their image. It also clears the eraser flag once a
	 * canvas is bound, so picking any color leaves eraser mode.
	 */
	private void deseleziona(ViewGroup container) {
		for( int i = 0; i < container.getChildCount(); i++) {
			View v = container.getChildAt(i);
			if(zoomLayout != null && zoomLayout.canvasSurface != null)
				zoomLayout.canvasSurface.gomma = false;
			v.setSelected(false);
			if( v.getId() == R.id.button_blue ) {
				((ImageButton) v).setImageResource(R.drawable.panel_blue_off);
			} else if( v.getId() == R.id.button_giallo ) {
				((ImageButton) v).setImageResource(R.drawable.panel_giallo_off);
			} else if( v.getId() == R.id.button_gomma ) {
				((ImageButton) v).setImageResource(R.drawable.panel_gomma_off);
			} else if( v.getId() == R.id.button_rosso ) {
				((ImageButton) v).setImageResource(R.drawable.panel_rosso_off);
			} else if( v.getId() == R.id.button_verde ) {
				((ImageButton) v).setImageResource(R.drawable.panel_verde_off);
			} else if( v.getId() == R.id.button_viola ) {
				((ImageButton) v).setImageResource(R.drawable.panel_viola_off);
			} else if( v.getId() == R.id.button_cestino) {
				((ImageButton) v).setImageResource(R.drawable.panel_cestino_off);
			} else if( v.getId() == R.id.button_nero) {
				((ImageButton) v).setImageResource(R.drawable.panel_black_off);
			}
		}
	}

}
