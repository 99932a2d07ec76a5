/*
 * Loads a bitmap in the background, either over HTTP or from a local file, and shows it in an
 * ImageView on the UI thread while hiding an optional ProgressBar. When caching is on,
 * doInBackground fills a static map shared by every instance, and later tasks for the same key
 * return the stored bitmap without a request. The current request is kept in a field so that
 * onCancelled can abort it.
 */
package it.taldalor.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GetImage extends AsyncTask<String, Void, Bitmap> {

    /**
     * Both values are in milliseconds: five seconds to connect and five seconds of socket silence
     * before the request fails with an IOException.
     */
    private static final int TIMEOUT_CONNECTION = 5000;//Timeout Limit
    private static final int TIMEOUT_SOCKET = 5000;

    private ImageView imageView;
    private ProgressBar progress;
    private HttpGet httpGet;
    private boolean cache = false;
    /**
     * Keyed by the first parameter, whether it is a URL or a file path, and emptied only by
     * clearCache.
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    /**
     * No progress bar and no cache.
     */
    public GetImage(ImageView imageView) {
        this(imageView, null, false);
    }

    public GetImage(ImageView imageView, ProgressBar progress, boolean cache) {
        this.cache = cache;
        this.imageView = imageView;
        this.progress = progress;
    }

    @Override
    protected synchronized Bitmap doInBackground(String... params) {

        String imageUrl = params[0];
        String offline = null;
        if (params.length > 1)
            offline = params[1];
        Bitmap bitmap = null;

        // A stored null counts as a miss, so a failed decode that was cached is tried again.
        if (bitmapCache.get(imageUrl) == null) {

            // Only OutOfMemoryError repeats the attempt, once and only if the task is not cancelled.
            // The other caught errors fall through to a null result.
            boolean retry = false;
            int tentativi = 0;
            do {
                //scarico l'immagine
                try {
                    if (offline == null) {
                        URL url = new URL(imageUrl);

                        HttpGet httpRequest = new HttpGet(url.toURI());
                        // Kept so that onCancelled, which runs on the UI thread, can abort a
                        // request that is still in progress.
                        httpGet = httpRequest;
                        HttpParams httpParameters = new BasicHttpParams();

                        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
                        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

                        HttpClient httpClient = new DefaultHttpClient(httpParameters);

                        HttpResponse response = httpClient.execute(httpRequest);

                        // onCancelled comes only after this method returns, so a cancel is looked for here.
                        if (isCancelled()) httpRequest.abort();
                        if (httpRequest.isAborted()) return null;

                        HttpEntity entity = response.getEntity();

                        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                        InputStream input = bufHttpEntity.getContent();

                        // This yields null when the data is not a decodable image. That null is
                        // returned and, with caching on and the task not cancelled, stored.
                        bitmap = BitmapFactory.decodeStream(input);

                        input.close();

                    } else
                        bitmap = BitmapFactory.decodeFile(imageUrl);//use offline file

                    if (cache && !isCancelled()) bitmapCache.put(imageUrl, bitmap);

                    return bitmap;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    retry = true;
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            while (retry && !this.isCancelled() && ++tentativi < 2);

            return null;
        } else
            return bitmapCache.get(imageUrl);
    }

    public static void clearCache() {

        bitmapCache.clear();
    }

    @Override
    protected void onPostExecute(Bitmap result) {

        if (progress != null)
            progress.setVisibility(View.INVISIBLE);

        try {
            // A null result clears the image; any exception thrown by the view here is swallowed.
            imageView.setImageBitmap(result);
            imageView.setBackgroundDrawable(null);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCancelled() {

        if (httpGet != null)
            httpGet.abort();
    }
}
