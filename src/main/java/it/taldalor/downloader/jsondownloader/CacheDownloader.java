/*
 * Keeps response text in files under a cache folder inside the app's files directory, one file per
 * key, named by Utility.MD5 of the key so any URL string maps to a plain file name. Passing the
 * same key to writeCacheFile and readCacheFile reaches the same file, and getCacheFolder creates
 * the folder on demand.
 */
package it.taldalor.downloader.jsondownloader;

import android.content.Context;

import it.taldalor.utility.FileUtility;
import it.taldalor.utility.Utility;

import java.io.File;
import java.io.IOException;

public class CacheDownloader {

    public static boolean clearCache(Context context) {
        File cacheFolder = getCacheFolder(context);
        FileUtility.deleteFolder(cacheFolder);
        // getCacheFolder recreates the folder when it is missing, so this check after deleting
        // tells whether deleteFolder removed it.
        return !cacheFolder.exists();
    }

    public static File getCacheFolder(Context context) {
        String pathFolder = context.getFilesDir().getAbsolutePath() + "/" + "cache/";
        File cacheFolder = new File(pathFolder);

        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }

        return cacheFolder;
    }

    public static boolean writeCacheFile(Context context, String content, String url) {
        String pathFile = getPathFile(context, url);
        return FileUtility.writeStringAsFile(content, pathFile);
    }

    private static String getPathFile(Context context, String url) {
        File folderCache = getCacheFolder(context);
        String fileName = Utility.MD5(url);
        return new File(folderCache, fileName).getPath();
    }
    
    public static String readCacheFile(Context context, String url) {
        String pathFile = getPathFile(context, url);
        String returnValue = null;
        try {
            returnValue = FileUtility.readFromFile(pathFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnValue;
    }
}
