/*
 * Decodes a page's preview image file into a Bitmap off the UI thread and sets it on the ImageView
 * given to the constructor; only the first Pagina passed to execute is used.
 */
package it.taldalor.sfogliatore.flipper.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import it.taldalor.sfogliatore.timone.pagine.Pagina;

import java.io.File;

// AsyncTask<param,progress value,result value>
public class GetPreviewImage extends AsyncTask<Pagina,Void,Bitmap> {

	private ImageView imgView;

    public GetPreviewImage(ImageView imgView) {
        this.imgView = imgView;
    }	

    @Override
	protected Bitmap doInBackground(Pagina... params) {
    	
		Bitmap b = null;
		
		File im = new File(params[0].pathPreview);
		// A missing file or an OutOfMemoryError leaves b null, so the view's image is cleared
		// rather than kept.
		if(im.exists()) {
			try {
				b = BitmapFactory.decodeFile(params[0].pathPreview);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

		return b;
	}
	
	@Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the UI thread and, as AsyncTask defines, is skipped once the task is cancelled.
        imgView.setImageBitmap(result);
		super.onPostExecute(result);
    }

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
