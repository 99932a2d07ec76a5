/*
 * Downloads on its Downloader thread, turns the response text into an object with the IObjParser
 * and hands that object or an error to the IParser set through setiParser. Because parse and error
 * are overridden here, Downloader.run reaches them directly; setiDownloader(this) in each
 * constructor matters for the cached flag, which Downloader derives from this object's runtime
 * class. While the UI-thread flag is true, its default, results are posted with runOnUiThread, so
 * the context must then be an Activity. onDestroy clears the listeners and the context, and each
 * callback checks context first so a destroyed downloader drops its result.
 */
package it.taldalor.downloader.jsondownloader;

import android.app.Activity;
import android.content.Context;

import it.taldalor.downloader.jsondownloader.inferfaces.IDownloader;
import it.taldalor.downloader.jsondownloader.inferfaces.IObjParser;
import it.taldalor.downloader.jsondownloader.inferfaces.IParser;

import java.util.HashMap;

import org.json.JSONException;

public class DownloadJSON extends Downloader implements IDownloader, IParser {

    IParser iParser;
    private boolean mOnUIThread = true;
    private IObjParser iObjParser;

    public DownloadJSON(Context context, String url, IObjParser iObjParser) {
        super(context, url);
        this.iObjParser = iObjParser;
        setiDownloader(this);
    }

    public DownloadJSON(Context context, String url, IObjParser iObjParser, boolean onUIThread) {
        super(context, url);
        mOnUIThread = onUIThread;
        setiDownloader(this);
        this.iObjParser = iObjParser;
    }

    public DownloadJSON(Context context, String url, HashMap<String, String> params, IObjParser iObjParser) {
        super(context, url, params);
        setiDownloader(this);
        this.iObjParser = iObjParser;
    }

    public DownloadJSON(Context context, String url, HashMap<String, String> params, IObjParser iObjParser, boolean onUIThread) {
        super(context, url, params);

        this.iObjParser = iObjParser;
        mOnUIThread = onUIThread;
        setiDownloader(this);
    }

    /**
     * This constructor takes the post flag but leaves the UI-thread flag at its default of true.
     */
    public DownloadJSON(Context context, String url, HashMap<String, String> params, boolean post, IObjParser iObjParser) {
        super(context, url, params, post);
        this.iObjParser = iObjParser;
        setiDownloader(this);
    }

    public void setiParser(IParser iParser) {
        this.iParser = iParser;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.iParser = null;
        this.iObjParser = null;

        // Setting the listener to null also resets Downloader's cached flag to false.
        setiDownloader(null);
        context = null;

        System.gc();
    }

    @Override
    public void parse(final String response) throws JSONException {
        if (context != null)
        {
            // Conversion runs on the calling thread, the download thread when reached from
            // Downloader.run; an exception from it goes back to run, which reports error(false)
            // unless interrupted.
            final Object responseObj = this.iObjParser.parse(response);
            if (mOnUIThread) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked because onDestroy can clear context between posting the
                        // Runnable and its running.
                        if (context != null)
                            parseCompleted(responseObj);
                    }
                });
            } else {
                parseCompleted(responseObj);
            }
        }
    }



    @Override
    public void error(final boolean connectionError) {
        if (context != null) {
            if (mOnUIThread) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null)
                            parseError(connectionError);
                    }
                });
            } else {
                parseError(connectionError);
            }
        }
    }

    @Override
    public void parseCompleted(Object object) {
        // With no IParser set, the result is dropped without notice.
        if (iParser != null)
            iParser.parseCompleted(object);
    }

    @Override
    public void parseError(boolean connectionError) {
        if (iParser != null)
            iParser.parseError(connectionError);
    }


}
