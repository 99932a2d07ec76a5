/*
 * Writes a JSON string to the cache under a key shaped like a URL with its parameters in braces,
 * and reads the same string back. It then checks that after clearCache the read returns null.
 */
package it.taldalor.downloader.jsondownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheDownloaderTest {

    @Test
    public void clearCacheRemovesWhatWasWritten() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CacheDownloader.writeCacheFile(context, "{\"a\":1}", "http://edicola.example/a.php{x=1}"));
        assertEquals("{\"a\":1}", CacheDownloader.readCacheFile(context, "http://edicola.example/a.php{x=1}"));

        assertTrue(CacheDownloader.clearCache(context));
        assertNull(CacheDownloader.readCacheFile(context, "http://edicola.example/a.php{x=1}"));
    }
}
