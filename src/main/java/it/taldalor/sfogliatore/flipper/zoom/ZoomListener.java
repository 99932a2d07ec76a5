/*
 * Turns touch gestures on a ZoomLayout into zoom, pan, shape selection and freehand drawing.
 * Pinching scales mScaleFactor between MIN_ZOOM and MAX_ZOOM and nudges the shared centre
 * ZoomLayout.gx/gy toward the pinch focus. A double tap animates a zoom in or out on a Timer
 * thread. A single tap tests enrichments first, then article shapes on one or both visible pages,
 * and either opens the article or fits the shape to the view. Scrolling pans the page, or adds
 * brush points in drawing mode. Most gestures are ignored while ZoomLayout.selezionata holds a
 * selected shape, and pager paging is switched on or off according to the zoom level.
 */
package it.taldalor.sfogliatore.flipper.zoom;

import android.content.Intent;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.articolo.Articolo;
import it.taldalor.sfogliatore.canvas.Brush;
import it.taldalor.sfogliatore.canvas.DrawingCanvas;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.sfogliatore.CustViewPager;
import it.taldalor.sfogliatore.timone.pagine.Arrichimento;
import it.taldalor.sfogliatore.timone.pagine.Geometria;
import it.taldalor.telnomex.R;
import it.taldalor.utility.UtilAppFlyer;
import it.taldalor.utility.UtilGoogleAnalytics;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ZoomListener implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

	private ZoomLayout zoomlayout;
	
	/**
	 * Set by onScaleBegin; while true, each onScale below MAX_ZOOM moves the centre toward
	 * endPoint.
	 */
	private boolean moveCentre = false;
	
	/**
	 * True from an onScale call until onScaleEnd, and it stops onScroll from adding drawing
	 * strokes during a pinch.
	 */
	private boolean scaling = false;
	private View containerWebview;
	public static Thread animazioneGeometria;

	public ZoomListener(ZoomLayout zoomlayout) {
		super();
		this.zoomlayout = zoomlayout;
	}
	
	/**
	 * endPoint is the pinch focus in content coordinates, clamped to the page bounds; dPoint holds
	 * the drift applied on each scale step.
	 */
	Point dPoint;
	Point endPoint;
	int offSetY;
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (ZoomLayout.selezionata == null) {
			Point focus = new Point();
			focus.x = getRealX(detector.getFocusX());
			focus.y = getRealY(detector.getFocusY());
			this.endPoint = new Point(focus);
			// The horizontal range spans both pages when img2 exists, otherwise only img1; the
			// vertical range always uses img1.
			this.endPoint.x = Math.max(Math.min(this.endPoint.x, zoomlayout.img2 == null ? zoomlayout.img1.right : zoomlayout.img2.right), zoomlayout.img1.left);
			this.endPoint.y = Math.max(Math.min(this.endPoint.y, zoomlayout.img1.bottom), zoomlayout.img1.top);
			zoomlayout.punti.add(focus);
			Point pivot = new Point();
			pivot.x = (int) ZoomLayout.gx;
			pivot.y = (int) ZoomLayout.gy;
			zoomlayout.punti.add(pivot);
			zoomlayout.punti.add(this.endPoint);
			this.dPoint = new Point();
			moveCentre = true;
		}
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if(detector.getScaleFactor() != zoomlayout.mScaleFactor)
			scaling = true;
		if (ZoomLayout.selezionata == null) {
			zoomlayout.mScaleFactor *= detector.getScaleFactor();
			// Example: a scale of 2 with a step factor of 1.2 becomes 2.4, then it is capped at
			// MAX_ZOOM and floored at MIN_ZOOM.
			zoomlayout.mScaleFactor = Math.max(Math.min(zoomlayout.mScaleFactor,ZoomLayout.getMAX_ZOOM()), ZoomLayout.MIN_ZOOM);
			if (zoomlayout.mScaleFactor < ZoomLayout.getMAX_ZOOM() && moveCentre) {
				// The centre moves a fifth of the remaining distance, divided by the scale. With
				// endPoint.x 500, gx 300 and a scale of 2, dPoint.x is 40 and gx becomes 320.
				dPoint.x =  (int) (this.endPoint.x - ZoomLayout.gx) / 5;
				dPoint.y = (int) (this.endPoint.y - ZoomLayout.gy) / 5;
				ZoomLayout.gx +=  dPoint.x / zoomlayout.mScaleFactor;
				ZoomLayout.gy += dPoint.y / zoomlayout.mScaleFactor;
			}
			// Pager swipes are allowed only when the page is close to unzoomed.
			if (zoomlayout.mScaleFactor < 1.1)
				CustViewPager.impostaAbilitato(true);
			else
				CustViewPager.impostaAbilitato(false);
		}
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		scaling = false;
		zoomlayout.punti = new Vector<Point>();
		zoomlayout.mdrag = true;
		return;
	}
	
	public boolean onSingleTapUp(MotionEvent ev) {
		return false;
	}
	
	/**
	 * Converts a screen offset into content coordinates. With mClipBound.left 100, rawX 300 and a
	 * scale of 2, the result is 250.
	 */
	private int getRealX(float rawX) {
		return (int) (zoomlayout.mClipBound.left + rawX / zoomlayout.mScaleFactor);
	}

	private int getRealY(float rawY){
		return (int) (zoomlayout.mClipBound.top + rawY / zoomlayout.mScaleFactor);
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (ZoomLayout.selezionata == null) {
		Point tap = new Point();
		tap.x = getRealX(e.getRawX());
		tap.y = getRealY(e.getRawY());
		ZoomLayout.gx = Math.max(Math.min(tap.x, zoomlayout.img2 == null ? zoomlayout.img1.right : zoomlayout.img2.right), zoomlayout.img1.left);
		ZoomLayout.gy = Math.max(Math.min(tap.y, zoomlayout.img1.bottom), zoomlayout.img1.top);
		
		// Only an exact MIN_ZOOM zooms in, and any other scale zooms out. The zoom-out loop snaps
		// to MIN_ZOOM so that the next double tap matches this test.
		if (zoomlayout.mScaleFactor == ZoomLayout.MIN_ZOOM) {
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// Steps of MAX_ZOOM/10 every 20 ms until the scale reaches at least half of
					// MAX_ZOOM. With MAX_ZOOM 4, a start of 1 goes 1.4, 1.8, 2.2 and then stops.
					while (zoomlayout.mScaleFactor < ZoomLayout.getMAX_ZOOM() / 2.0F) {
						zoomlayout.mScaleFactor += ZoomLayout.getMAX_ZOOM() / 10.0F;
						zoomlayout.refresh();
						try {
							Thread.sleep(20);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					zoomlayout.refresh();
					zoomlayout.RefreshImmagine();
					CustViewPager.impostaAbilitato(false);
					// Cancelling the timer ends its thread after this single task has run.
					t.cancel();
				}
			}, 0);
		}
		else {
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				
				@Override
				public void run() {
					while (zoomlayout.mScaleFactor > ZoomLayout.MIN_ZOOM) {
								zoomlayout.mScaleFactor -= ZoomLayout.MIN_ZOOM / 10.0F;
								zoomlayout.refresh();
								try {
									Thread.sleep(10);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
					}
					// The decrements can overshoot below MIN_ZOOM, so the scale is set to the
					// exact value.
					zoomlayout.mScaleFactor = ZoomLayout.MIN_ZOOM;
					zoomlayout.refresh();
					zoomlayout.RefreshImmagine();
					CustViewPager.impostaAbilitato(true);
					t.cancel();
				}
			}, 0);
		}
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	/**
	 * Does nothing when no shape is selected; otherwise it clears both selection fields and
	 * re-enables the thumbnail menu.
	 */
	private void svuotaGeometria(){
		if (ZoomLayout.selezionata != null) {
			ZoomLayout.bSelezionata = null;
			ZoomLayout.selezionata = null;
			zoomlayout.activity.menu.setThumbEnabled(true);
		}
	}
	
	public boolean deselezionaGeometria(){
		// selezionata is non-null here, or both values are null, so vaiAGeometria always takes its
		// reset branch.
		vaiAGeometria(ZoomLayout.selezionata, true);
		return true;
	}
	
	/**
	 * Toggles selection. With nothing selected it fits g and centres it. Otherwise, or with g
	 * null, g is ignored and zoom, offsets and selection are reset.
	 */
	public void vaiAGeometria(Geometria g, boolean animazione){
		if (ZoomLayout.selezionata == null && g != null) {
			ZoomLayout.disable();
			ZoomLayout.selezionata = g;
			ZoomLayout.bSelezionata = null;
			// The fitting scale is read back from g.scaleFactor after this call.
			g.getScaleFactor(zoomlayout.getWidth(), zoomlayout.getHeight());
	
			// Half of the leftover width, in content units. With a width of 1000, realW 400 and a
			// scale of 2, this gives 50, so the shape's left edge sits 50 units in from the left.
			float traslaX = ((zoomlayout.getWidth() - (g.getRealW()*g.scaleFactor)) / g.scaleFactor) / 2;
			float traslaY = ((zoomlayout.getHeight() - (g.getRealH()*g.scaleFactor)) / g.scaleFactor) / 2;
			zoomlayout.rX = -g.getRealX() + traslaX;
			zoomlayout.rY = -g.getRealY() + traslaY;
			ZoomLayout.gx = 0;
			ZoomLayout.gy = 0;
			zoomlayout.mScaleFactor = g.scaleFactor;
			zoomlayout.post(new Runnable(){
							@Override
							public void run() {
								zoomlayout.invalidate();
							}});        
				// A second redraw after one second also refreshes the drawing canvas and
				// re-renders the page image at the new zoom.
				zoomlayout.postDelayed(new Runnable(){
											@Override
											public void run() {
												
											zoomlayout.invalidate();
											zoomlayout.canvasSurface.refresh();
											zoomlayout.RefreshImmagine();
											}}, 1000);
			Sfogliatore.sfogliatore.refreshSelezionata(true);
		} else {
			ZoomLayout.enable(true);
			svuotaGeometria();
			zoomlayout.clearPatch();
			zoomlayout.rX = 0;
			zoomlayout.rY = 0;
			zoomlayout.mScaleFactor = 1;
			Sfogliatore.sfogliatore.refreshSelezionata(false);
			// Every pager child is assumed to be a ZoomLayout and is redrawn at the reset zoom.
			final int childCount = Sfogliatore.viewPager.getChildCount();
			zoomlayout.post(new Runnable(){
				@Override
				public void run() {
						for(int i = 0; i < childCount; i++) 
							((ZoomLayout) Sfogliatore.viewPager.getChildAt(i)).invalidate();
						
				}});
		}
	}
	
	private boolean apriArticolo(Geometria g){
		// A shape marked as hermit is zoomed to instead of opening an article; any other shape
		// starts Articolo with its id and is logged to analytics.
		if (!g.isHermit()) {
			Intent intent = new Intent(zoomlayout.activity, Articolo.class);
			intent.putExtra("ARTID", g.getArt_id());
			UtilGoogleAnalytics.aperturaArticolo(zoomlayout.activity, "UA-XXXXXXXX-X", String.valueOf(g.getArt_id()));
			UtilAppFlyer.aperturaArticolo(zoomlayout.activity, String.valueOf(g.getArt_id()));
			zoomlayout.activity.startActivity(intent);
			zoomlayout.activity.overridePendingTransition(R.animator.translate_in, R.animator.translate_in);
		} else {
			vaiAGeometria(g, true);
		}
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		int clickX = getRealX(e.getRawX());
		int clickY = getRealY(e.getRawY());
		// Hit testing runs only outside drawing mode and with no selection. It tries enrichments,
		// then shapes on the page at position, then on position2 when two pages are shown.
		if(!CustViewPager.isDrawing() && ZoomLayout.selezionata == null){
			zoomlayout.punti.add(new Point(clickX, clickY));
			boolean click = Arrichimento.checkClick(clickX, clickY, zoomlayout);
			if (!click) {
				Geometria g = Sfogliatore.timone.pagine.get(zoomlayout.position).CercaGeometria(getRealX(e.getRawX()), getRealY(e.getRawY()),zoomlayout);
				if (g != null)
				 return apriArticolo(g);
				else
					if(!zoomlayout.isSinglePage) {
						g = Sfogliatore.timone.pagine.get(zoomlayout.position2).CercaGeometria(getRealX(e.getRawX()), getRealY(e.getRawY()),zoomlayout);
						if (g != null)
							return apriArticolo(g);
					}
			} 
		}
		// A tap while a shape is selected deselects it and resets the zoom.
		if (ZoomLayout.selezionata != null)
			deselezionaGeometria();
		return false;
	}

	public void clearGeometrie(boolean trovata) {
		// Only a false argument resets the view; after a 500 ms delay the page image is
		// re-rendered off the calling thread.
		if (!trovata) {
			zoomlayout.mScaleFactor = 1;
			zoomlayout.rX = 0;
			zoomlayout.rY = 0;
			deselezionaGeometria();
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					sleep(500);
				} catch (InterruptedException e) {
				}
				zoomlayout.RefreshImmagine();
			}
		};
		t.start();
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (ZoomLayout.selezionata == null) {
			if( !CustViewPager.isDrawing()){
				if (ZoomLayout.selezionata == null) {
					if (!zoomlayout.isScrolling) {
						zoomlayout.isScrolling = true;
					}
					
					// The scroll distance is divided by two thirds of the scale, so at a scale of
					// 3 a 30 px scroll moves the centre 15 content units.
					double dX = distanceX / (zoomlayout.mScaleFactor / 1.5);
					double dY = distanceY / (zoomlayout.mScaleFactor / 1.5);
					
					double nX1 = zoomlayout.img1.left - dX;
					double nX2 = (zoomlayout.img2 == null ? zoomlayout.img1.right : zoomlayout.img2.right) - dX;
					double nY1 = zoomlayout.img1.top - dY;
					double nY2 = zoomlayout.img1.bottom - dY;
					
					// Vertical movement is blocked when the shifted bottom edge would no longer
					// pass the clip bottom (positive dY), or when the shifted top edge would no
					// longer pass the clip top (negative dY).
					if (!((zoomlayout.mClipBound.bottom >= nY2 && dY > 0 || zoomlayout.mClipBound.top <= nY1 && dY < 0))) {
						ZoomLayout.gy = (float) (ZoomLayout.gy + dY);
					}
					// Horizontal movement is allowed only when each edge either stays beyond the
					// clip on its side or the move is going away from that edge.
					if ((zoomlayout.mClipBound.left > nX1 || dX > 0) && (zoomlayout.mClipBound.right < nX2 || dX < 0)) {
						ZoomLayout.gx = (float) (ZoomLayout.gx + dX);
					}
				}
			}else{
				// disegno
				if (DrawingCanvas.punti != null && !this.scaling && zoomlayout.canvasSurface.getDrawingSurface() != null) {
					
					Point strokePoint = new Point();
					strokePoint.x = getRealX(e2.getRawX());
					strokePoint.y = getRealY(e2.getRawY());
					
					// Shifts the point into the drawing surface's coordinates.
					strokePoint.x -= zoomlayout.canvasSurface.getDrawingSurface().left;
					strokePoint.y -= zoomlayout.canvasSurface.getDrawingSurface().top;
					
					// The eraser paint is used instead of the normal paint while gomma is set.
					if (!zoomlayout.canvasSurface.gomma)
						DrawingCanvas.punti.add(new Brush(strokePoint.x, strokePoint.y, zoomlayout.canvasSurface.paint));
					else
						DrawingCanvas.punti.add(new Brush(strokePoint.x, strokePoint.y, zoomlayout.canvasSurface.eraser));
					zoomlayout.invalidate();
					
				}
				
			}
			// Scrolls are consumed whenever no shape is selected, and left unhandled otherwise.
			return true;
		}
	
	
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

}
