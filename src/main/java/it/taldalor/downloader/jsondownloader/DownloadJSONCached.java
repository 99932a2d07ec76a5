/*
 * Downloads JSON as DownloadJSON does, but its runtime type makes Downloader.setiDownloader set
 * the cached flag, so Downloader.run saves each non-empty response under the URL-plus-parameters
 * key and reads that copy back when the server returns an empty response. The constructors choose
 * a parent constructor and store override; none takes a post flag, so its downloads use
 * Downloader's default of POST.
 */
package it.taldalor.downloader.jsondownloader;

import android.content.Context;

import it.taldalor.downloader.jsondownloader.inferfaces.IObjParser;

import java.util.HashMap;

public class DownloadJSONCached extends DownloadJSON {

    private boolean override = false;

    public DownloadJSONCached(Context context, String url, IObjParser iObjParser) {
        super(context, url, iObjParser);
    }

    public DownloadJSONCached(Context context, String url, IObjParser iObjParser, boolean onUIThread) {
        super(context, url, iObjParser, onUIThread);

    }

    public DownloadJSONCached(Context context, String url, IObjParser iObjParser, boolean onUIThread, boolean override) {
        super(context, url, iObjParser, onUIThread);
        this.override = override;
    }

    public DownloadJSONCached(Context context, String url, HashMap<String, String> params, IObjParser iObjParser) {
        super(context, url, params, iObjParser);
    }

    public DownloadJSONCached(Context context, String url, HashMap<String, String> params, IObjParser iObjParser, boolean onUIThread) {
        super(context, url, params, iObjParser, onUIThread);
    }

    public DownloadJSONCached(Context context, String url, HashMap<String, String> params, IObjParser iObjParser, boolean onUIThread, boolean override) {
        super(context, url, params, iObjParser, onUIThread);
        this.override = override;
    }

    @Override
    public void onDestroy() {
        // Adds nothing to the parent cleanup, so cached files stay on disk after destruction.
        super.onDestroy();
    }

}
