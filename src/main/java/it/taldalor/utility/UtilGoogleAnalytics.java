/*
 * Reports screens and events to Google Analytics. start and stop forward the Activity lifecycle to
 * the GoogleAnalytics instance; every other method asks it for a new Tracker with the given
 * trackingId on each call and keeps nothing between calls. Events use fixed categories with labels
 * joined by underscores, and several methods send an event followed by a screen view for the same
 * action.
 */
package it.taldalor.utility;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UtilGoogleAnalytics {

    public static void start(Activity activity){

        // Matched by stop for the same Activity, as the reportActivityStart and reportActivityStop
        // pair expects.
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public static void stop(Activity activity){

        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    public static void avvioAPP(Activity activity, String trackingId){

        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        tracker.send(new HitBuilders.EventBuilder().setCategory("APP").setAction("INIT").build());
    }

    public static void aperturaSezioni(Activity activity, String trackingId, String label){

        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        // The screen name must be set before the send, because the screen view hit takes the
        // tracker's current screen name.
        tracker.setScreenName(label);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void aperturaSfoglio(Activity activity, String trackingId, String testata, String  issue, String edizione){

        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        // For example, testata A, issue 12 and edizione B give the label A_12_B under category
        // SFOGLIO and action APRO.
        tracker.send(new HitBuilders.EventBuilder().setCategory("SFOGLIO").setAction("APRO").setLabel(testata + "_" + issue + "_" + edizione).build());

        tracker.setScreenName("SFOGLIO");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void downloadSfoglio(Activity activity, String trackingId, String testata, String issue, String edizione){

        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        tracker.send(new HitBuilders.EventBuilder().setCategory("SFOGLIO").setAction("DOWNLOAD").setLabel(testata + "_" + issue + "_" + edizione).build());
    }

    public static void pageFlip(Activity activity, String trackingId, String testata, String issue, String edizione, int nPagina){

        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        // Same category, action and label as the opening event in aperturaSfoglio; only the value,
        // the page number, sets a page flip apart.
        tracker.send(new HitBuilders.EventBuilder().setCategory("SFOGLIO").setAction("APRO").setLabel(testata + "_" + issue + "_" + edizione).setValue(nPagina).build());
    }

    public static void ricercaEffettuata(Activity activity, String trackingId, String ricerca){

        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        // The search text itself is sent as the label.
        tracker.send(new HitBuilders.EventBuilder().setCategory("SFOGLIO").setAction("CERCA").setLabel(ricerca).build());
    }

    public static void aperturaRicerca(Activity activity, String trackingId){

        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        tracker.setScreenName("CERCA");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void aperturaArticolo(Activity activity, String trackingId, String artID){

        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        tracker.send(new HitBuilders.EventBuilder().setCategory("SFOGLIO").setAction("ARTICOLO").setLabel(artID).build());

        tracker.setScreenName("ARTICOLO");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void shareArticolo(Activity activity, String trackingId, String share, String artID){
    }

    public static void aperturaArricchimento(Activity activity, String trackingId, String share, String testata, String issue, String edizione){

        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        // The share argument becomes the action, so the action varies with whatever the caller
        // passes.
        tracker.send(new HitBuilders.EventBuilder().setCategory("SFOGLIO").setAction(share).setLabel(testata + "_" + issue + "_" + edizione).build());

        tracker.setScreenName("ARRICCHIMENTO");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void acquisto(Activity activity, String trackingId, String testata, String productID, String issue, String edizione){

        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        // The product ID is the action and the issue key is the label, under category ACQUISTO.
        tracker.send(new HitBuilders.EventBuilder().setCategory("ACQUISTO").setAction(productID).setLabel(testata + "_" + issue + "_" + edizione).build());
    }
}
