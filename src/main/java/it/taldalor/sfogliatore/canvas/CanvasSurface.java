/*
 * Keeps a translucent drawing layer over one page or a two-page spread in a ZoomLayout, turning
 * touch points into strokes and saving them per page. The constructor loads any saved layers on a
 * background thread and invalidates the layout on the UI thread. draw consumes the points in
 * DrawingCanvas.punti into a Path, paints it onto canvasBitmap and scales that bitmap into the
 * rectangle from getDrawingSurface. getDrawingSurface also records which pages are paintable, and
 * salvaImmagine() relies on those flags, so it writes nothing until getDrawingSurface has run.
 */
package it.taldalor.sfogliatore.canvas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.flipper.ZoomLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CanvasSurface {
	public boolean gomma = false;
	public Paint eraser;
	public Paint paint;
	public Paint canvasPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	public Bitmap canvasBitmap = null;
	public Path path = null;
	public Paint strokePaint = null;
	/**
	 * Set by getDrawingSurface when the left or right page is paintable. salvaImmagine() uses
	 * these flags to decide which pages to write.
	 */
	private boolean sinistra=false;
	private boolean destra=false;
	public boolean scale = false;
	public boolean righello = false;
	/**
	 * Ruler axis for the current stroke: 0 means undecided, 1 vertical and -1 horizontal.
	 * clearPath resets it.
	 */
	public int direzione = 0;
	public Brush primoPunto = null;
	public CanvasSurface istanza;
	public ZoomLayout zoomlayout;
	private Rect drawingSurface;
	public CanvasSurface(final ZoomLayout zoomlayout) {
		super();
		this.zoomlayout = zoomlayout;
		this.drawingSurface=null;

		eraser = new Paint();
		eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraser.setStyle(Paint.Style.STROKE);
		eraser.setStrokeWidth(5);

		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setAntiAlias(true);
		canvasPaint.setAlpha(180);
		new Thread()
			{
				public void run()
					{
						// On a spread with both pages paintable, the two layers are joined side by
						// side; with only the right one paintable, the right layer is used alone;
						// with only the left, the left layer stays. This matches the rectangle
						// that getDrawingSurface builds.
						if(Sfogliatore.timone.pagine.get(zoomlayout.position).paintable)
							canvasBitmap = loadBitmap(zoomlayout.position);
						if(!zoomlayout.isSinglePage)
							{
							if(Sfogliatore.timone.pagine.get(zoomlayout.position2).paintable) 
								if(Sfogliatore.timone.pagine.get(zoomlayout.position).paintable)
									canvasBitmap=unisciBitmap(canvasBitmap, loadBitmap(zoomlayout.position2));
								else
									canvasBitmap = loadBitmap(zoomlayout.position2);

							}
						if(canvasBitmap != null)
							{
								zoomlayout.activity.runOnUiThread(new Runnable()
									{

										@Override
										public void run()
											{
												zoomlayout.invalidate();

											}
									});

							}

					}
			}.start();

	}

	/**
	 * Places b to the right of a. The result is as wide as both together and takes b's height.
	 * A page with no saved file (null) stays clear, at the other page's size; with neither the
	 * result is null.
	 */
	public Bitmap unisciBitmap(Bitmap a, Bitmap b)
		{
			if(a == null && b == null)
				return null;
			if(a == null)
				a = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
			if(b == null)
				b = Bitmap.createBitmap(a.getWidth(), a.getHeight(), Bitmap.Config.ARGB_8888);
			Bitmap c = Bitmap.createBitmap(a.getWidth() + b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(c);
			canvas.drawBitmap(a, 0, 0, null);
			canvas.drawBitmap(b, a.getWidth(), 0, null);
			canvas.save();
			return c;

		}


	/**
	 * Scales the saved layer to ZoomLayout's page size and copies it as mutable ARGB_8888 so it
	 * can be drawn on. It returns null if the file is missing or can't be decoded, and it retries
	 * the scale and copy until neither throws OutOfMemoryError.
	 */
	public Bitmap loadBitmap(int nPagina) {
		boolean success=false;
		Bitmap bFinal=null;
		String pathImmagine = (Timone.getFolder()+"/"+nPagina+"_evid.jpg");
		if(new File(pathImmagine).exists())
			{
				Bitmap b = BitmapFactory.decodeFile(pathImmagine);
				if(b!= null)
					{
						while(!success)
							{
								try
									{
										Bitmap workingbitmap = Bitmap.createScaledBitmap(b, ZoomLayout.larghezzaPagina, ZoomLayout.altezzaPagina, false);
										bFinal = workingbitmap.copy(Bitmap.Config.ARGB_8888, true);
										success = true;
									} catch(OutOfMemoryError e)
									{
									}
							}
					}
			}
		return bFinal;
	}

	protected void salvaImmagine() {
		
		if(canvasBitmap!=null)
			{
				// With both flags set, the combined bitmap is split into two files; with one flag,
				// the whole bitmap is written for that page.
				if(sinistra && destra)
					salvaImmagine(zoomlayout.position,zoomlayout.position2);
				else if(sinistra)
					salvaImmagine(zoomlayout.position);
				else if(destra)
					salvaImmagine(zoomlayout.position2);
				
			}
		
		
	}
	protected void salvaImmagine(int nPagina) {
		if(zoomlayout != null && zoomlayout.canvasSurface != null && zoomlayout.canvasSurface.canvasBitmap != null) {

			String pathImmagine = Timone.getFolder()+"/"+nPagina+"_evid.jpg";

			FileOutputStream out=null;
			try
				{
					out = new FileOutputStream(pathImmagine);
					zoomlayout.canvasSurface.canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();

				} catch(IOException e)
				{
					e.printStackTrace();
				}
		}
	}
	protected void salvaImmagine(int nPagina, int nPagina2) {
		if(zoomlayout != null && zoomlayout.canvasSurface != null && zoomlayout.canvasSurface.canvasBitmap != null)
			{
			Bitmap c=zoomlayout.canvasSurface.canvasBitmap;
			// Splits at the left page's width: if img1 is 600 wide, the left file gets x 0 to 599
			// and the right one starts at x 600, each as tall as its own page rectangle.
			Bitmap a = Bitmap.createBitmap(c, 0, 0, zoomlayout.img1.width(), zoomlayout.img1.height());
			Bitmap b = Bitmap.createBitmap(c, zoomlayout.img1.width(), 0, zoomlayout.img2.width(), zoomlayout.img2.height());
			salvaBitmap(a,zoomlayout.position);
			a.recycle();
			salvaBitmap(b,zoomlayout.position2);
			b.recycle();
			}
	}
	/**
	 * Writes a as PNG to the page's layer path, the same path loadBitmap reads, and then recycles
	 * it. Returns false if the write fails.
	 */
	public boolean salvaBitmap(Bitmap a,int nPagina){
		boolean saved=true;
		String pathImmagine = Timone.getFolder()+"/"+nPagina+"_evid.jpg";

		FileOutputStream out=null;
		try
			{
				out = new FileOutputStream(pathImmagine);
				a.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
				a.recycle();

			} catch(IOException e)
			{
				e.printStackTrace();
				saved=false;
			}
		return saved;
	}
	public void refresh() {
		if(zoomlayout != null) 
			{
				zoomlayout.refresh();
			}
	}
	public Rect getDrawingSurface()
		{
			// Computed once and cached: the left rectangle if that page is paintable, joined with
			// the right one on a spread when it is paintable, or null if neither page is
			// paintable.
			if(drawingSurface==null)
				{
					if(Sfogliatore.timone.pagine.get(zoomlayout.position).paintable)
									{
										drawingSurface=new Rect(zoomlayout.img1);
										sinistra=true;
									}
							if(!zoomlayout.isSinglePage && Sfogliatore.timone.pagine.get(zoomlayout.position2).paintable){
									destra=true;
									if(drawingSurface!=null)
											drawingSurface.union(zoomlayout.img2);
									else
										drawingSurface=new Rect(zoomlayout.img2);
									}
						
				
				
				}
				
			
			return drawingSurface;
		}
	public void draw(final Canvas canvas) {
		if(DrawingCanvas.punti != null && ZoomLayout.altezzaPagina != 0 && ZoomLayout.larghezzaPagina != 0 && this.getDrawingSurface() != null) {

			if(canvasBitmap == null) {
				Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				canvasBitmap = Bitmap.createBitmap(this.getDrawingSurface().width(), this.getDrawingSurface().height(), conf);
			}

			// A null path marks a new stroke. Its first point becomes the start and primoPunto,
			// and it sets the stroke paint; it is then removed so it isn't joined to itself.
			if(DrawingCanvas.punti != null && DrawingCanvas.punti.size() != 0 && path == null) { // penso aver appena iniziato a disegnare
				path = new Path();
				Brush nuovo = DrawingCanvas.punti.get(0);
				primoPunto = nuovo;
				path.moveTo(nuovo.getX(), nuovo.getY());
				strokePaint = nuovo.getPaint();
				DrawingCanvas.punti.remove(0);
			}
			for( int i = 0; i < DrawingCanvas.punti.size(); i++) {
				Brush altro = DrawingCanvas.punti.get(i);
				// The first point after the start fixes the axis. From (10,10), a point at (13,40)
				// gives diffx 3 and diffy 30, so direzione becomes 1 and every segment goes to
				// (10, y). A tie counts as horizontal.
				if(righello && direzione == 0) {
					float diffx = Math.abs(primoPunto.getX() - altro.getX());
					float diffy = Math.abs(primoPunto.getY() - altro.getY());
					if(diffy > diffx) {
						direzione = 1;
					}else
						direzione = -1;
				}
				if(righello) {
					if(direzione == 1) {
						path.lineTo(primoPunto.getX(), altro.getY());
					}
					else {
						path.lineTo(altro.getX(), primoPunto.getY());
					}
				} else
					path.lineTo(altro.getX(), altro.getY());
			}
			// The points are cleared once added, but path keeps every segment until clearPath, so
			// each draw repaints the whole stroke onto the layer.
			if(DrawingCanvas.punti != null)
				DrawingCanvas.punti.clear();
			if(strokePaint != null && path != null) {
				Canvas canvasSel = new Canvas(canvasBitmap);
				canvasSel.drawBitmap(canvasBitmap, 0, 0, paint);
				canvasSel.drawPath(path, strokePaint);
			}


		}
		if(canvasBitmap != null && canvasPaint != null && this.getDrawingSurface() != null ) {
			
			// canvasPaint's alpha of 180 out of 255 lets the page show through the layer.
			canvas.drawBitmap(canvasBitmap, null, this.getDrawingSurface(), canvasPaint);
		}
	}
	/**
	 * Ends the stroke: the next point starts a new path and the ruler axis is chosen again.
	 */
	public void clearPath() {
		direzione = 0;
		path = null;
		DrawingCanvas.punti.clear();

	}

	public void clearBitmap() {
		path = null;
		canvasBitmap = null;

	}

}
