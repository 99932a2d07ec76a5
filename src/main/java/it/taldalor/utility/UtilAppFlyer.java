/*
 * Sends AppsFlyer tracking for app start, screen views, reading, downloads, page turns and
 * purchases through static calls, each taking the current Activity. Event names are built by
 * joining the arguments with underscores, so downloadSfoglio with A, 12 and B sends
 * DOWNLOAD_A_12_B. Most events carry an empty value.
 */
package it.taldalor.utility;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

public class UtilAppFlyer {

    public static void avvioAPP(Activity activity){

        AppsFlyerLib.sendTracking(activity);
    }

    public static void aperturaSezioni(Activity activity, String label){

        AppsFlyerLib.sendTrackingWithEvent(activity, "VIEW_" + label, "");
    }

    public static void aperturaSfoglio(Activity activity, String testata, String  issue, String edizione){

        AppsFlyerLib.sendTrackingWithEvent(activity, "VIEW_SFOGLIO", "");
        // A second event, named after the issue key itself, is sent after the generic
        // VIEW_SFOGLIO.
        AppsFlyerLib.sendTrackingWithEvent(activity, testata + "_" + issue + "_" + edizione, "");
    }

    public static void downloadSfoglio(Activity activity, String testata, String issue, String edizione){

        AppsFlyerLib.sendTrackingWithEvent(activity, "DOWNLOAD_" + testata + "_" + issue + "_" + edizione, "");
    }

    public static void pageFlip(Activity activity, String testata, String issue, String edizione, int nPagina){

        AppsFlyerLib.sendTrackingWithEvent(activity, "PAGE_" + testata + "_" + issue + "_" + edizione + "_" + nPagina, "");
    }

    public static void ricercaEffettuata(Activity activity, String ricerca){
    }

    public static void aperturaRicerca(Activity activity){

        AppsFlyerLib.sendTrackingWithEvent(activity, "VIEW_CERCA", "");
    }

    public static void aperturaArticolo(Activity activity, String artID){

        AppsFlyerLib.sendTrackingWithEvent(activity, "VIEW_ARTICOLO", "");
        // Here the article ID goes into the event value, not into the name.
        AppsFlyerLib.sendTrackingWithEvent(activity, "ARTICOLO", artID);
    }

    public static void shareArticolo(Activity activity, String share, String artID){

        AppsFlyerLib.sendTrackingWithEvent(activity, "VIEW_SHARE", "");
    }

    public static void aperturaArricchimento(Activity activity, String share, String testata, String issue, String edizione){

        AppsFlyerLib.sendTrackingWithEvent(activity, "VIEW_ARRICCHIMENTO", "");
    }

    public static void acquisto(Activity activity, String testata, String productID, String issue, String edizione){

        AppsFlyerLib.sendTrackingWithEvent(activity, "VIEW_ACQUISTO", "");
    }

    public static void pagamento(Activity activity, String productID, String prezzo, String testata){
        try {
            // Takes the second space-separated token as the value, so EUR 1.99 sends 1.99. A price
            // without a space, or a null one, throws; the exception is caught and printed, and no
            // event is sent.
            String str_prezzo = prezzo.split(" ")[1];
            AppsFlyerLib.sendTrackingWithEvent(activity, "ACQUISTO_" + productID + "_" + testata, str_prezzo);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
