/*
 * Performs one HTTP request on its own thread and routes the outcome to parse or error, which
 * forward to the IDownloader registered through setiDownloader unless a subclass overrides them.
 * run chooses POST, the default for every constructor except the one taking a post flag, or GET,
 * logs URL and response, and when cached is set saves non-empty responses through CacheDownloader
 * and falls back to that copy on an empty one. The interrupted flag, set by interrupt and
 * onDestroy, suppresses reporting on the non-empty and exception paths.
 */
package it.taldalor.downloader.jsondownloader;

import android.content.Context;

import it.taldalor.downloader.jsondownloader.inferfaces.IDownloader;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.network.NetworkUtility;

import java.util.HashMap;

import org.json.JSONException;

public class Downloader extends Thread implements Runnable, IDownloader {

    private static final String TAG = "Downloader";
    private IDownloader iDownloader;
    private String url = null;
    private boolean cached = false;
    private boolean interrupted = false;
    private boolean post = true;
    private HashMap<String, String> params;

    Context context;

    Downloader(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    Downloader(Context context, String url, HashMap<String, String> params) {
        this.params = params;
        this.url = url;
        this.context = context;
    }

    Downloader(Context context, String url, HashMap<String, String> params, boolean post) {
        this.context = context;
        this.url = url;
        this.post = post;
        this.params = params;
    }

    void setiDownloader(IDownloader iDownloader) {
        this.iDownloader = iDownloader;
        // The flag follows the listener's class, so only a DownloadJSONCached listener turns
        // caching on, and clearing the listener turns it off.
        cached = iDownloader instanceof DownloadJSONCached;
    }

    @Override
    public void run() {
        try {
            String response;
            String stringParams;
            if (params != null) {
                // HashMap.toString gives text such as {id=5}; it becomes part of the cache key, so
                // the key follows the map's iteration order.
                stringParams = params.toString();
            } else {
                stringParams = "";
            }

            if (params != null)
                DSLog.d(TAG, String.format("Downloader - URL [%s] Params: [%s]", url, stringParams));

            if (post) {
                response = NetworkUtility.post(url, params);
            } else {
                response = NetworkUtility.get(url, params);
            }

            DSLog.d(TAG, String.format("Downloader - URL [%s] Response: [%s]", url, response));

            // The key is url plus stringParams, so u with {id=5} gives u{id=5}; the same request
            // therefore writes and later reads the same cache file.
            if (cached && !"".equals(response)) {
                CacheDownloader.writeCacheFile(context, response, url + stringParams);
            }

            // This branch does not consult interrupted.
            if ("".equals(response)) {

                // Risposta vuota: si ripiega sulla copia in cache
                if (cached) {
                    response = CacheDownloader.readCacheFile(context, url + stringParams);
                }

                if ("".equals(response)) {
                    // true marks a connection error: the server returned nothing and the cache
                    // supplied nothing either.
                    error(true);
                } else {
                    parse(response);
                }
            } else if (!interrupted) {
                parse(response);
            }
        } catch (Exception e) {
            if (!interrupted) {
                // false marks a failure thrown while requesting or parsing; a download already
                // interrupted reports nothing here.
                error(false);
            }
            e.printStackTrace();
        }
    }

    @Override
    public void interrupt() {
        // The flag is set before super.interrupt so run already sees it if the interruption makes
        // the request throw.
        interrupted = true;
        super.interrupt();
    }

    /**
     * Clears the references and then interrupts; it does not wait for run to finish.
     */
    public void onDestroy() {
        iDownloader = null;
        context = null;
        url = null;
        params = null;
        interrupt();

    }

    @Override
    public void error(boolean connectionError) {
        if (iDownloader != null)
            iDownloader.error(connectionError);
    }

    @Override
    public void parse(String response) throws JSONException {
        if (iDownloader != null)
            iDownloader.parse(response);
    }

}
