/*
 * Thumbnail view that, on each draw, paints a bookmark marker on the bookmarked page and picks its
 * border from the enrichment type and from whether it is the current page. PreviewAdapter sets
 * tipo and position through setPosition and attaches a GetPreviewImage task; the marker bitmap
 * comes from the Preview singleton, so Preview.init must have run before a bookmarked thumbnail is
 * drawn. Detaching the view cancels its decode task.
 */
package it.taldalor.sfogliatore.flipper.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.telnomex.R;

public class ImagePreview extends ImageView {

	public static Paint selezionato = new Paint();
	public static Paint parti = new Paint();
	int position = 0;
	public boolean destra;
	private Drawable drawable;
	private GetPreviewImage task;
	public String tipo;
	public int strokewidth = 5;

	
	
	public ImagePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		selezionato.setColor(0xffff0000);
		selezionato.setStyle(Paint.Style.STROKE);
		selezionato.setStrokeWidth(10);
		parti.setColor(0xffff0000);
	}

	public void setPosition( String tipo,int position ) {
		drawable = null;
		this.tipo = tipo;
		setBackgroundColor(0x00000000);
		this.position = position;
		// Even indexes count as right-hand pages: index 0 is on the right, index 1 on the left.
		destra = (position % 2 == 0);
	}

	public int getPosition() {
		return position;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//marcatore
		if (Sfogliatore.BOOKMARK_PAGE == position) {
			if( !destra ) {
				canvas.drawBitmap(Preview.preview.bBookmark, 10, 0, null);	
			} else {
				// Right-hand pages draw the marker near their right side, left-hand pages at x =
				// 10.
				canvas.drawBitmap(Preview.preview.bBookmark, this.getRight()-Preview.preview.bBookmark.getWidth()-10, 0, null);
			}
		}
		//border
		if (tipo.equals("MULTI")) {
			changeBackground(R.drawable.preview_border_blue);
		} else if (tipo.equals("GLL")) {
			changeBackground(R.drawable.preview_border_blue);
		} else if (tipo.equals("VID")) {
			changeBackground(R.drawable.preview_border_blue);
		} else if (tipo.equals("LNK")) {
			changeBackground(R.drawable.preview_border_blue);
		} else {
			setBackgroundColor(0x00000000);
		}
		if( position == Sfogliatore.CURRENT_PAGE ) {
			changeBackground(R.drawable.preview_border_red);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@SuppressLint({ "NewApi" })
	public void changeBackground(int id) {
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
			this.setBackgroundDrawable(this.getResources().getDrawable(id));
		} else {
			this.setBackground(this.getResources().getDrawable(id));
		}
	}
	
	@Override
    protected void onDetachedFromWindow() {
    	// Cancels the decode when the view leaves the window so its result is not set on a view
    	// that is gone; the adapter always assigns a task before the view is shown.
    	task.cancel(true);
    	super.onDetachedFromWindow();
    }

	public void setTask(GetPreviewImage task) {
		this.task = task;
	}
	
	public GetPreviewImage getTask() {
		return task;
	}
	
}
