/*
 * Shows one page or a two-page spread that can be zoomed and panned, drawing each page bitmap and,
 * on top of it, sharper patches, enrichments, debug marks, a selection mask, a bookmark and a
 * drawing surface. Touch events go to a ScaleGestureDetector and a GestureDetector that share one
 * ZoomListener, which changes the scale, the offset and the pivot. When a finger lifts,
 * RefreshImmagine works out which part of each page is visible and may start a GetPatch thread for
 * a sharper crop. calcolaDimensioni must run once the view has a size, because it sets the page
 * rectangles that drawing and patching rely on. Many fields are static, so every instance shares
 * the patches, the selection, the page size, the pivot and the gesture flag.
 */
package it.taldalor.sfogliatore.flipper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.canvas.CanvasSurface;
import it.taldalor.sfogliatore.flipper.adapters.TaskImg;
import it.taldalor.sfogliatore.flipper.bookmark.Bookmark;
import it.taldalor.sfogliatore.flipper.sfogliatore.CustViewPager;
import it.taldalor.sfogliatore.flipper.zoom.GetPatch;
import it.taldalor.sfogliatore.flipper.zoom.ZoomHandler;
import it.taldalor.sfogliatore.flipper.zoom.ZoomListener;
import it.taldalor.sfogliatore.timone.pagine.Arrichimento;
import it.taldalor.sfogliatore.timone.pagine.Geometria;
import it.taldalor.telnomex.R;

import java.util.Vector;

@SuppressLint("ViewConstructor") public class ZoomLayout extends RelativeLayout {
	/**
	 * Geometry currently selected; while it is non-null, onTouchEvent skips the refresh and
	 * dispatchDraw draws the selection mask.
	 */
	public static Geometria selezionata;
	/**
	 * Sharper crops for the left and right page, drawn over intImg1 and intImg2; they are recycled
	 * when zoom falls to 1.5 or below.
	 */
	public static Bitmap patch;
	public static Bitmap patch2;
	/**
	 * Selection mask, built on the first draw that needs it and reused for as long as it stays
	 * non-null.
	 */
	public static Bitmap bSelezionata;
	public static boolean GDEBUG = false;
	/**
	 * The upper zoom bound depends on orientation and is read through getMAX_ZOOM.
	 */
	public static float MIN_ZOOM = 1.0f;
	static float MAX_ZOOM_LANDSCAPE = 8.0f;
	static float MAX_ZOOM_PORTRAIT = 7.0f;

	/**
	 * Fitted page size in pixels, set by calcolaDimensioni from the page's vWidth and vHeight.
	 */
	public static int larghezzaPagina = 0;
	public static int altezzaPagina = 0;
	/**
	 * Pivot of the canvas scale, moved to the middle of the spread when this layout shows the
	 * current page.
	 */
	public static float gx = 0;
	public static float gy = 0;
	/**
	 * When false, touches only wait for a lift, which ends selection mode.
	 */
	public static boolean handleGesture = true;
	public static boolean abilitaAnimazioni = false;
	/**
	 * Pager enabled state saved by disable and given back by enable(false).
	 */
	private static boolean ultimoStato = true;
	private static Paint paint = new Paint();
	private static Paint pColor;

	/**
	 * Scale and offset used in dispatchDraw; the offset is applied before the scale, so it is in
	 * page units.
	 */
	public float mScaleFactor = 1.0f;
	public float rX = 0;
	public float rY = 0;
	/**
	 * Set when a pointer lifts or a scroll ends; the same touch pass then calls RefreshImmagine
	 * and clears it.
	 */
	public boolean mdrag = false;
	boolean mZoom = false;
	public boolean isScrolling = false;
	public TaskImg task1;
	public TaskImg task2;
	private GetPatch getPatch1;
	private GetPatch getPatch2;
	/**
	 * Points drawn only when GDEBUG is set; each successful calcolaDimensioni appends three more.
	 */
	public Vector<Point> punti;
	public Vector<Geometria> geometrie;
	public Bookmark bookmark;
	/**
	 * Left edge, middle and right edge of the spread, all at the top y of the pages.
	 */
	public Point origine;
	public Point centro;
	public Point fine;
	/**
	 * Page rectangles in layout coordinates; intImg1 and intImg2 are the areas where patch and
	 * patch2 are drawn.
	 */
	public Rect img1;
	public Rect img2;
	public Rect intImg1;
	public Rect intImg2;
	public int position = 0;
	public int position2 = 0;
	public int realPosition = 0;
	public boolean isSinglePage = true;
	public Bitmap bPagina1;
	public Bitmap bPagina2;
	public ImageView imgView1;
	public ImageView imgView2;
	public Rect rectView;
	public Sfogliatore activity;
	/**
	 * Clip bounds taken after the transform, so they give the visible area in page coordinates.
	 */
	public Rect mClipBound;
	public ZoomListener listener;
	public CanvasSurface canvasSurface;
	public Rect realBounds = new Rect();
	private ScaleGestureDetector mDetector;
	private GestureDetector mDoubleTapDetector;
	private ZoomHandler zoomHandler = new ZoomHandler(this);
	private ZoomLayout zoomlayout = this;
	static {
		paint.setColor(Color.argb(255, 255, 0, 0));
		pColor = new Paint();
		pColor.setColor(Color.argb(255, 255, 0, 0));
		pColor.setTextSize(10);
	}

	/**
	 * The same listener serves both detectors, so the pinch and double-tap callbacks update one
	 * shared state.
	 */
	public ZoomLayout(Context context, Sfogliatore sfogliatore) {
		super(context);
		activity = sfogliatore;
		// Clears the ViewGroup skip-draw flag so this view's own draw pass runs.
		setWillNotDraw(false);
		mClipBound = new Rect();
		listener = new ZoomListener(this);
		mDetector = new ScaleGestureDetector(context, listener);
		mDoubleTapDetector = new GestureDetector(context, listener);
		rectView = new Rect();
		punti = new Vector<Point>();
		geometrie = new Vector<Geometria>();
		bookmark = new Bookmark(activity);
	}

	public static float getMAX_ZOOM() {
		return Sfogliatore.adapter.isLandScape() ? MAX_ZOOM_LANDSCAPE : MAX_ZOOM_PORTRAIT;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (handleGesture) {

			if (img1 != null) {

				// A second finger lifting counts as the end of a drag, then goes on to the usual
				// lift handling.
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_POINTER_UP:
					mdrag = true;
					// fall through
				case MotionEvent.ACTION_UP:
					if (CustViewPager.isDrawing())
						canvasSurface.clearPath();
					if (isScrolling) {
						isScrolling = false;
						mdrag = true;
					}
					break;
				default:
					break;
				}
				// Both detectors get every event, so a pinch and a double tap can be seen in the
				// same stream.
				mDetector.onTouchEvent(event);
				mDoubleTapDetector.onTouchEvent(event);
				// While a geometry is selected, the patch refresh and the redraw are held back so
				// the mask stays as it is.
				if (selezionata == null) {
					if (mdrag) {
						RefreshImmagine();
						mdrag = false;
					}
					invalidate();
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			enable(false);

			listener.vaiAGeometria(selezionata, true);
		}

		return true;
	}

	/**
	 * Gestures are off while the pager is in drawing mode, whatever handleGesture says.
	 */
	public static boolean abilitato() {
		if (CustViewPager.isDrawing())
			return false;
		return handleGesture;
	}

	/**
	 * Saves the pager state before turning it off so that enable(false) can restore it.
	 */
	public static void disable() {
		handleGesture = false;
		ultimoStato = CustViewPager.getAbilitato();
		CustViewPager.impostaAbilitato(false);
		Sfogliatore.sfogliatore.refreshBottoni();

	}

	/**
	 * With over true the pager is enabled outright; with false both arrows are hidden and the
	 * saved pager state comes back.
	 */
	public static void enable(boolean over) {
		handleGesture = true;
		if (over) {
			CustViewPager.impostaAbilitato(over);
			Sfogliatore.sfogliatore.refreshBottoni();
		} else {
			Sfogliatore.sfogliatore.toggleVis(R.id.imgAvanti, false, false);
			Sfogliatore.sfogliatore.toggleVis(R.id.imgIndietro, false, true);
			CustViewPager.impostaAbilitato(ultimoStato);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		return super.invalidateChildInParent(location, dirty);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);

			if (child.getVisibility() != GONE) {

				RelativeLayout.LayoutParams params = (LayoutParams) child.getLayoutParams();
				child.layout(params.leftMargin, params.topMargin, params.leftMargin + child.getMeasuredWidth(), params.topMargin + child.getMeasuredHeight());
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		paint.setColor(Color.argb(255, 255, 0, 0));
		pColor.setColor(Color.argb(255, 255, 0, 0));
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Points are moved by (rX, rY) first and then scaled about (gx, gy). For example, scale 2,
		// pivot 500 and rX -100 put page x 600 at 500 + 2 × (500 − 500) = 500 on screen.
		canvas.scale(mScaleFactor, mScaleFactor, gx, gy);
		canvas.translate(rX, rY);
		mClipBound = canvas.getClipBounds();
		if (bPagina1 != null && img1 != null) {
			// A null source rectangle stretches the whole bitmap into img1.
			canvas.drawBitmap(bPagina1, null, img1, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		if (bPagina2 != null && img2 != null) {
			canvas.drawBitmap(bPagina2, null, img2, new Paint(Paint.FILTER_BITMAP_FLAG));
		}

		// Disegno qui i paths dell'immagine se sono in zoom
		try {
			if (patch != null && intImg1 != null) {
				if (!patch.isRecycled())
					canvas.drawBitmap(patch, null, intImg1, new Paint(Paint.FILTER_BITMAP_FLAG));
			}
			if (patch2 != null && intImg2 != null) {
				if (!patch2.isRecycled())
					canvas.drawBitmap(patch2, null, intImg2, new Paint(Paint.FILTER_BITMAP_FLAG));
			}
		} catch (Exception e) {
		}

		if (GDEBUG) {
			int n = 0;
			for (Point punto : punti) {
				n++;
				canvas.drawText(n + "\tx" + punto.x + " y" + punto.y, punto.x + 10, punto.y, pColor);
				canvas.drawCircle(punto.x, punto.y, 5, paint);
			}
			if (geometrie != null) {
				for (Geometria g : geometrie) {
					paint.setColor(Color.BLUE);
					canvas.drawCircle(g.getRealX(), g.getRealY(), 2, paint);
					if (g.isHermit())
						paint.setColor(Color.argb(100, 0, 255, 0));
					else
						paint.setColor(Color.argb(100, 0, 0, 255));

					canvas.drawRect(g.getRect(), paint);
					paint.setColor(Color.RED);
					paint.setStrokeWidth(2);
					canvas.drawText("POSIZIONE: " + g.getArt_id(), g.getRect().left, g.getRect().top - 10, paint);
					paint.setColor(Color.BLUE);

					canvas.drawText("X: " + g.getRealX() + " Y: " + g.getRealY() + " W: " + ((int) (g.getRealW() * mScaleFactor)) + " H: " + (g.getRealH() * mScaleFactor), g.getRect().right - 150, g.getRect().top - 10,
							paint);

				}
			}

			paint.setColor(Color.RED);
			canvas.drawText("X: " + ((int) gx) + " Y: " + ((int) gy), gx - 50, gy - 5, paint);
			paint.setColor(Color.BLACK);
			canvas.drawCircle(gx, gy, 10, paint);
		}

		// Enrichments are keyed by page numbers that start at 1, hence position + 1 and position +
		// 2.
		if (bPagina1 != null && img1 != null) {
			Arrichimento.disegnaArrichimenti(origine, position + 1, canvas, getResources());
		}
		if (bPagina2 != null && img2 != null) {
			Arrichimento.disegnaArrichimenti(centro, position + 2, canvas, getResources());
		}

		// Children are drawn inside the transformed canvas, so they zoom and pan with the pages.
		super.dispatchDraw(canvas);
		// Disegno la selezione di un punto
		if (selezionata != null && img1 != null) {
			// The mask is built once and cached in bSelezionata, and drawn only over the page that
			// holds the selection. Example: a single 600x800 page at (250, 0) gives an 850x800
			// bitmap that is translucent white over the page, with the selected rectangle cleared.
			if (selezionata.getnPagina() == position || !isSinglePage && selezionata.getnPagina() == position + 1) {
				if (bSelezionata == null) {
					Paint p = new Paint();
					p.setColor(Color.argb(200, 255, 255, 255));

					Bitmap.Config conf = Bitmap.Config.ARGB_8888;
					int width = isSinglePage ? img1.right : img2.right;
					bSelezionata = Bitmap.createBitmap(width, img1.bottom, conf);
					Canvas canvasSel = new Canvas(bSelezionata);
					if (img1 != null)
						canvasSel.drawRect(img1, p);
					if (img2 != null)
						canvasSel.drawRect(img2, p);
					// CLEAR makes the selected rectangle fully transparent, so the geometry shows
					// through the white layer.
					p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					canvasSel.drawRect(selezionata.getRect(), p);
				}
				// Drawn at 0,0 on the transformed canvas, which lines the mask up with img1 and
				// img2.
				canvas.drawBitmap(bSelezionata, 0, 0, paint);
			}
		}

		if (bPagina1 != null && img1 != null) {
			// The bookmark is drawn on whichever page of the spread matches BOOKMARK_PAGE, passing
			// 1 or 2 for the side.
			if (position == Sfogliatore.BOOKMARK_PAGE) {
				bookmark.disegnaBookmark(activity, canvas, origine, fine, isSinglePage, position, 1);
			}
			if (position + 1 == Sfogliatore.BOOKMARK_PAGE && !isSinglePage) {
				bookmark.disegnaBookmark(activity, canvas, origine, fine, isSinglePage, position + 1, 2);
			}

		}
		// The drawing surface goes last, above everything else and still under the zoom.
		if (canvasSurface != null) {
			canvasSurface.draw(canvas);
		}
		canvas.restore();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clear();
	}

	/**
	 * Frees the ImageView bitmaps and the page images and drops the patch threads. Afterwards
	 * geometrie is null, so calcolaDimensioni no longer collects geometries.
	 */
	public void clear() {
		mScaleFactor = 1f;
		if (imgView1 != null && imgView1.getDrawable() != null) {
			((BitmapDrawable) imgView1.getDrawable()).getBitmap().recycle();
		}
		if (imgView2 != null && imgView2.getDrawable() != null) {
			((BitmapDrawable) imgView2.getDrawable()).getBitmap().recycle();
		}
		azzeraImmagini();
		getPatch1 = null;
		getPatch2 = null;
		geometrie = null;
		zoomHandler = null;
	}

	/**
	 * Stops any running loaders before recycling, then asks for a redraw on the UI thread.
	 */
	public void azzeraImmagini() {
		if (task1 != null && task1.running)
			task1.interrupt();
		if (task2 != null && task2.running)
			task2.interrupt();
		if (bPagina1 != null) {
			bPagina1.recycle();
			bPagina1 = null;
		}

		if (bPagina2 != null) {
			bPagina2.recycle();
			bPagina2 = null;
		}

		if (patch != null) {
			patch.recycle();
			patch = null;
		}
		if (patch2 != null) {
			patch2.recycle();
			patch2 = null;
		}
		refresh();
	}

	/**
	 * Interrupts the loaders, frees the bitmaps, then starts a TaskImg for the first page and, in
	 * a spread, one for the second page.
	 */
	public void ricaricaImmagini() {

		if (task1 != null && task1.running) {
			task1.interrupt();
			task1 = null;
		}

		if (task2 != null && task2.running) {
			task2.interrupt();
			task2 = null;
		}

		azzeraImmagini();
		boolean load = true;
		if (Sfogliatore.CURRENT_PAGE > realPosition && (Math.abs(Sfogliatore.CURRENT_PAGE - realPosition) <= 1)) {
		}

		task1 = new TaskImg(this, 1, true, position);
		if (load)
			task1.start();
		if (!isSinglePage) {
			task2 = new TaskImg(this, 2, false, position2);
			if (load)
				task2.start();
		}
	}

	/**
	 * Interrupts any running patch threads, then intersects the last clip with each page. For
	 * example, clip (100,50,500,350) with img1 (250,0,850,800) gives (250,50,500,350), and moving
	 * it back by origine (250,0) gives the crop (0,50,250,350) inside the page.
	 */
	public void RefreshImmagine() {

		if (getPatch1 != null && getPatch1.isAlive())
			getPatch1.interrupt();
		if (getPatch2 != null && getPatch2.isAlive())
			getPatch2.interrupt();
		rectView = new Rect(mClipBound);

		Rect tempintImg1 = null;
		Rect tempintImg2 = null;

		if (img1 != null) {

			tempintImg1 = new Rect();
			if (!tempintImg1.setIntersect(rectView, img1))
				tempintImg1 = null;
		}
		if (img2 != null) {
			tempintImg2 = new Rect();
			if (!tempintImg2.setIntersect(rectView, img2))
				tempintImg2 = null;
		}

		Rect rect = null;
		Rect rect2 = null;

		if (tempintImg1 != null) {
			rect = new Rect(tempintImg1);
			rect.offset(-origine.x, -origine.y);
		}
		if (!isSinglePage) {
			if (tempintImg2 != null) {
				rect2 = new Rect(tempintImg2);
				rect2.offset(-centro.x, -centro.y);
			}
		}
		if (tempintImg1 != null && tempintImg2 != null) {
			realBounds = new Rect(tempintImg1);
			realBounds.union(tempintImg2);
		} else if (tempintImg1 != null) {
			realBounds = new Rect(tempintImg1);
		} else if (tempintImg2 != null) {
			realBounds = new Rect(tempintImg2);
		}
		// Above 1.5× a single GetPatch gets both crops; at or below it the patches are freed and
		// the plain bitmaps are shown.
		if (mScaleFactor > 1.5) {
			getPatch1 = new GetPatch(rect, img1, rect2, img2, mScaleFactor, this, position, zoomHandler, 1, tempintImg1, tempintImg2);
			getPatch1.start();
		} else {
			if (patch != null) {
				patch.recycle();
				patch = null;
			}
			if (patch2 != null) {
				patch2.recycle();
				patch2 = null;
			}
			refresh();
		}
	}

	/**
	 * Posts invalidate to the UI thread so that loader threads can call this.
	 */
	public void refresh() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				zoomlayout.invalidate();
			}
		});

	}

	/**
	 * Like clearPatch, but it also stops the page loaders; the page bitmaps themselves are kept.
	 */
	public void clearImmagine() {
		if (task1 != null) {
			if (task1.running)
				task1.interrupt();
			task1 = null;
		}
		if (task2 != null) {

			if (task2.running)
				task2.interrupt();
			task2 = null;
		}
		if (getPatch1 != null) {

			if (getPatch1.running)
				getPatch1.interrupt();
			getPatch1 = null;
		}
		if (getPatch2 != null) {

			if (getPatch2.running)
				getPatch2.interrupt();
			getPatch2 = null;
		}
		if (patch != null) {
			patch.recycle();
			patch = null;
		}

		if (patch2 != null) {
			patch2.recycle();
			patch2 = null;
		}
		invalidate();
	}

	public void clearPatch() {
		if (getPatch1 != null) {

			if (getPatch1.running)
				getPatch1.interrupt();
			getPatch1 = null;
		}
		if (getPatch2 != null) {

			if (getPatch2.running)
				getPatch2.interrupt();
			getPatch2 = null;
		}
		if (patch != null) {
			patch.recycle();
			patch = null;
		}

		if (patch2 != null) {
			patch2.recycle();
			patch2 = null;
		}
		invalidate();
	}

	/**
	 * If the view is larger than the display, or calcolaDimensioni returns false, the sizing waits
	 * for the next global layout.
	 */
	public void InstanziaGeometrie() {
		try {

			int larghezza = getWidth();
			int altezza = getHeight();
			if (larghezza > Sfogliatore.display.getWidth() || altezza > Sfogliatore.display.getHeight()) {
				calcolaTreeview();
			} else {
				if (!calcolaDimensioni())
					calcolaTreeview();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The listener removes itself after running once.
	 */
	public void calcolaTreeview() {
		ViewTreeObserver viewTreeObserver = getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					calcolaDimensioni();
					zoomlayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}

	/**
	 * Fits the page ratio into the view. For example, a 1200×800 view and a 600×800 page fail 800
	 * > 1600, giving 600×800; a single page has origine 300, centro 600, fine 900, and a spread
	 * has img1 (0,0,600,800) and img2 (600,0,1200,800).
	 */
	public boolean calcolaDimensioni() {
		try {
			nascondiCaricamento();
			larghezzaPagina = (int) Sfogliatore.timone.pagine.get(position).vWidth;
			altezzaPagina = (int) Sfogliatore.timone.pagine.get(position).vHeight;
			int imgY = 0;
			if (getHeight() > (getWidth() * altezzaPagina) / larghezzaPagina) {
				altezzaPagina = (getWidth() * altezzaPagina) / larghezzaPagina;
				// Centres the page vertically. For example, an 800×1200 view gives a height of
				// 1066 and imgY = 67.
				imgY = (getHeight() - altezzaPagina) / 2;
				larghezzaPagina = getWidth();
			} else {
				larghezzaPagina = (larghezzaPagina * getHeight()) / altezzaPagina;
				altezzaPagina = getHeight();
			}
			centro = new Point(getWidth() / 2, imgY);
			origine = new Point(centro.x - (!isSinglePage ? larghezzaPagina : larghezzaPagina / 2), imgY);
			fine = new Point(centro.x + (!isSinglePage ? larghezzaPagina : larghezzaPagina / 2), imgY);
			// Returns false before any rectangle is set, so InstanziaGeometrie tries again after
			// layout.
			if (origine.y < 0)
				return false;
			punti.add(centro);
			punti.add(fine);
			punti.add(origine);
			if (!isSinglePage) {
				img1 = new Rect(origine.x, origine.y, centro.x, fine.y + altezzaPagina);
				img2 = new Rect(centro.x, centro.y, fine.x, fine.y + altezzaPagina);
			} else {
				img1 = new Rect(origine.x, origine.y, fine.x, fine.y + altezzaPagina);
			}
			// Only the page being shown resets the shared pivot, which keeps neighbouring pages
			// from moving it.
			if (realPosition == Sfogliatore.CURRENT_PAGE) {
				gx = centro.x;
				gy = centro.y + img1.height() / 2;
			}
			Arrichimento.ridimensionaArricchimenti(position + 1, larghezzaPagina, altezzaPagina);
			if (!isSinglePage)
				Arrichimento.ridimensionaArricchimenti(position + 2, larghezzaPagina, altezzaPagina);

			Sfogliatore.timone.pagine.get(position).LeggiGeometrie();
			if (geometrie != null) {

				for (Geometria g : Sfogliatore.timone.pagine.get(position).geometrie) {
					// Geometry values are fractions of the page. For example, x 0.25 on a 600-wide
					// page at origine.x 300 gives realX 450.
					int x = (int) (g.getX() * larghezzaPagina);
					int y = (int) (g.getY() * altezzaPagina);
					g.setRealX(origine.x + x);
					g.setRealY(origine.y + y);
					int realH = (int) (altezzaPagina * g.getH());
					int realW = (int) (larghezzaPagina * g.getW());
					g.setRealW(realW);
					g.setRealH(realH);
					Rect rect = new Rect(g.getRealX(), g.getRealY(), g.getRealX() + g.getRealW(), g.getRealY() + g.getRealH());
					g.setRect(rect);
					g.setnPagina(position);
					geometrie.add(g);

				}
				if (!isSinglePage) {

					int p = position + 1;

					Sfogliatore.timone.pagine.get(p).LeggiGeometrie();
					// Geometries on the right-hand page are measured from centro, which is that
					// page's left edge.
					for (Geometria g : Sfogliatore.timone.pagine.get(p).geometrie) {
						int x = (int) (g.getX() * larghezzaPagina);
						int y = (int) (g.getY() * altezzaPagina);
						g.setRealX(centro.x + x);
						g.setRealY(centro.y + y);
						g.setRealW((int) (larghezzaPagina * g.getW()));
						g.setRealH((int) (altezzaPagina * g.getH()));
						Rect rect = new Rect(g.getRealX(), g.getRealY(), g.getRealX() + g.getRealW(), g.getRealY() + g.getRealH());
						g.setRect(rect);
						g.setnPagina(p);
						geometrie.add(g);
					}

				}
			}
			// A new drawing surface is made on each successful sizing pass, which drops any
			// strokes drawn before.
			canvasSurface = new CanvasSurface(this);
			canvasSurface.paint.setColor(Color.argb(255, 0, 0, 0));

		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Hides the child txtNumeroPagina once the page geometry is known.
	 */
	private void nascondiCaricamento() {
		findViewById(R.id.txtNumeroPagina).setVisibility(GONE);

	}

	/**
	 * Resets zoom and drops the shared patch references without recycling them, then lets the
	 * activity turn the page.
	 */
	public void cambiaPagina(int direzione) {
		mScaleFactor = 1f;
		patch = null;
		patch2 = null;
		activity.CambiaPagina(direzione);
	}

	public Bitmap getbPagina1() {
		return bPagina1;
	}

	/**
	 * The old bitmap is recycled only when it is cleared with null; a new non-null bitmap simply
	 * replaces the reference.
	 */
	public void setbPagina1(Bitmap bPagina1) {
		if (bPagina1 == null && this.bPagina1 != null) {
			this.bPagina1.recycle();
		}
		this.bPagina1 = bPagina1;
		refresh();

	}

	public Bitmap getbPagina2() {
		return bPagina2;
	}

	public void setbPagina2(Bitmap bPagina2) {
		if (bPagina2 == null && this.bPagina2 != null) {
			this.bPagina2.recycle();
		}
		this.bPagina2 = bPagina2;
		refresh();

	}

}
