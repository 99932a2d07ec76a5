/*
 * Wires an article screen's share panel and sends the article to Facebook, Twitter or email.
 * initSocial sets both panel fields and attaches the click handlers, so it must run before
 * toggleVisibility; each share button calls share or mail and then reports the event to both
 * analytics helpers. share looks for an installed app whose activity name contains the requested
 * type and gives it a text intent. Network-bound work runs on a background thread, and activities
 * are started back on the UI thread; with no match it falls back to a browser URL. getUrlShare
 * builds the server share link and getRealURL resolves its redirect.
 */
package it.taldalor.sfogliatore.articolo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import it.taldalor.sfogliatore.Timone;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.UtilAppFlyer;
import it.taldalor.utility.UtilGoogleAnalytics;
import it.taldalor.utility.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.jsoup.Jsoup;

public class SocialMedia {


    private UiLifecycleHelper uiHelper;
    private View mascheraCondividi;
    private View bgMascheraCondividi;

    /**
     * Starts false, so the first tap on the share button opens the panel.
     */
    private boolean visibility = false;


    public void initSocial(final Articolo articolo) {

        this.mascheraCondividi = articolo.findViewById(R.id.articolo_mascheracondividi);
        bgMascheraCondividi = articolo.findViewById(R.id.articolo_bgmascheracondividi);

        // Both the share button and the dimmed background toggle the panel, so tapping outside the
        // panel closes it again.
        articolo.findViewById(R.id.article_btn_share).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              toggleVisibility();
            }
        });
        
        bgMascheraCondividi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              toggleVisibility();
            }
        });

        mascheraCondividi.findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnimationUtility.highlight(v);
               share(articolo, "facebook");

                UtilGoogleAnalytics.shareArticolo(articolo, "UA-00000000-0", "SHARE_FACEBOOK", articolo.getArtid());
                UtilAppFlyer.shareArticolo(articolo, "SHARE_FACEBOOK", articolo.getArtid());

            }
        });
        mascheraCondividi.findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnimationUtility.highlight(v);
                share(articolo, "twitter");

                UtilGoogleAnalytics.shareArticolo(articolo, "UA-00000000-0", "SHARE_TWITTER", articolo.getArtid());
                UtilAppFlyer.shareArticolo(articolo, "SHARE_TWITTER", articolo.getArtid());

            }
        });
       
        mascheraCondividi.findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mail(articolo);
                
                UtilGoogleAnalytics.shareArticolo(articolo, "UA-00000000-0", "SHARE_EMAIL", articolo.getArtid());
                UtilAppFlyer.shareArticolo(articolo, "SHARE_EMAIL", articolo.getArtid());

            }
        });
        
    }

    /**
     * Sends a message/rfc822 intent through a chooser. The subject is the title as plain text, and
     * the HTML body holds the kicker, the bold title, the subtitle, an excerpt of the text and a
     * link to the web article.
     */
    public void mail(Articolo articolo) {
    	  // Clamps the excerpt to 200 characters: a 150-character text is used whole, while a
    	  // 500-character one is cut to its first 200 before "..." is added. The count is taken on
    	  // the raw text, so any markup in it counts toward the limit.
    	  int maxLength = (articolo.getTesto().length() <= 200) ? articolo.getTesto().length() : 200;

    	  Intent intent = new Intent(Intent.ACTION_SEND);
    	  intent.setType("message/rfc822");
    	  intent.putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(articolo.getTitolo()).toString());
    	  String urlArticolo = "http://share.example/web/article.php?id=" + articolo.getArtid();
    	  intent.putExtra(
    	    Intent.EXTRA_TEXT,
    	    Html.fromHtml(articolo.getOcchiello() + "<br><strong>" + articolo.getTitolo() + "</strong><br>" + articolo.getSottoTitolo() + "<br><br>" + articolo.getTesto().subSequence(0,
    	      maxLength) + "..." + "<br><br><strong><a href='" + urlArticolo + "'>Leggi tutto...</a></strong>")
    	  );
    	  Intent mailer = Intent.createChooser(intent, null);
    	  articolo.startActivity(mailer);
    }

    /**
     * Uses the first activity answering a text/plain ACTION_SEND whose class name contains type,
     * and targets it explicitly as the component.
     */
    public void share(final Articolo articolo, final String type) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

      

        List<ResolveInfo> activityList = articolo.getPackageManager().queryIntentActivities(shareIntent, 0);
        boolean found = false;

        // The break stops at the first match, so a second matching activity is never launched.
        for (final ResolveInfo app : activityList) {
            if ((app.activityInfo.name).contains(type)) {
                final ActivityInfo activity = app.activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                shareIntent.setComponent(name);

                // The branches below build a FacebookDialog or call getRealURL, which does network
                // I/O, so they run off the UI thread. Starting the share activity is posted back
                // with runOnUiThread.
                new Thread()
                    {
                        public void run()
                            {

                                if (type.equals("facebook")) {
                                    int length = 300;
                                    // Jsoup strips the HTML, and the plain text is cut to 300
                                    // characters: 1,000 characters become the first 300, while
                                    // shorter text is kept whole.
                                    String descrizione = Jsoup.parse(articolo.getTesto()).text();
                                    length = (descrizione.length() <= length) ? descrizione.length() : length;
                                    descrizione = descrizione.subSequence(0, length).toString();

                                    String linkImmagine = "";
                                    // The preview picture is the first photo's path under a CDN
                                    // folder built from the current testata, issue, edizione and
                                    // versione. With no photos, the picture link stays empty.
                                    if (articolo.getFotos() != null && articolo.getFotos().size() > 0) {
                                        linkImmagine = "http://cdn.example/_deploy//" + Timone.testata + "/" + Timone.issue + "/" + Timone.edizione + "/" + Timone.versione + "/" + articolo.getFotos().get(0).getPath();
                                    }

                                    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder((Activity) mascheraCondividi.getContext()).setLink(getUrlShare(articolo, type, 1))
                                        .setDescription(descrizione).setCaption(Jsoup.parse(articolo.getTitolo()).text()).setPicture(linkImmagine).setName("Edicola Demo").build();

                                    shareDialog.present();
                                }
                                else
                                    {
                                        // Resolves the mode 1 link to its redirect target;
                                        // getRealURL yields an empty string when the lookup fails.
                                        String url = getRealURL(getUrlShare(articolo, type, 1));
                                        // Text and link share a budget of 190 characters. A
                                        // 40-character URL leaves 150 characters of plain text,
                                        // followed by "..", a CRLF line break and the URL.
                                        int lengthTesto = 190 - (url.length());
                                        String testo = Jsoup.parse(articolo.getTesto()).text();
                                        testo = testo.subSequence(0, (testo.length() > lengthTesto) ? lengthTesto : testo.length()).toString() + ".." + "\r\n";
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, testo + url);
                                        articolo.runOnUiThread(new Runnable() {
                                            public void run() {
                                                articolo.startActivity(shareIntent);
                                            }
                                        });
                                    }

                            }
                    }.start();

                found = true;
                break;
            }
        }
        if (!found) {
            // Opens the web tweet composer, with the HTML-decoded title as text and the resolved
            // mode 2 link as url, encoded as UTF-8. The redirect lookup is why this runs on a
            // thread.
            if (type.equals("twitter")) {
                new Thread()
                    {
                        public void run()
                            {
                                final String url;
                                try {
                                    url = "https://twitter.com/intent/tweet?source=webclient&text=" + Html.fromHtml(articolo.getTitolo()) + "&url=" + URLEncoder.encode(getRealURL(getUrlShare(articolo,
                                        type,
                                        2)), "UTF-8");
                                    articolo.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(url));
                                            articolo.startActivity(i);
                                        }
                                    });
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                    }.start();
            }
            else
                {
                    // Any other type opens the mode 2 link directly in a browser, on the calling
                    // thread, without resolving its redirect.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    String url = getUrlShare(articolo, type, 2);
                    i.setData(Uri.parse(url));
                    articolo.startActivity(i);
                }
        }

    }


    /**
     * Requests strURL with redirect following turned off and returns the Location header of the
     * response, which is the address the server redirects to. Malformed URLs and I/O errors are
     * printed and give an empty string. Because this does network I/O, every caller here invokes
     * it from a background thread.
     */
    public String getRealURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            ucon.setInstanceFollowRedirects(false);
            URL secondURL = new URL(ucon.getHeaderField("Location"));
            return secondURL.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Concatenates the app version, share type, mode, the current Timone testata, edizione, issue
     * and versione, and the article id. Mode 1 is used when an installed app is targeted, and mode
     * 2 for the browser fallbacks.
     */
    public String getUrlShare(final Articolo articolo, final String type, final int mode) {

        return "http://share.example/get_share2.php?appname=it.example.edicolaandr&appversion=" + Utility.getAppVersion(articolo) + "&type=" + type + "&mode=" + mode + "&testata=" + Timone.testata + "&edizione=" + Timone.edizione + "&issue=" + Timone.issue + "&versione=" + Timone.versione + "&artid=" + articolo.getArtid();
    }

    /**
     * Shows or hides the panel and its background together, then flips visibility.
     */
    public void toggleVisibility() {
        if (!visibility) {
            mascheraCondividi.setVisibility(View.VISIBLE);
            bgMascheraCondividi.setVisibility(View.VISIBLE);
        } else {
            bgMascheraCondividi.setVisibility(View.GONE);
            mascheraCondividi.setVisibility(View.GONE);
        }
        visibility = visibility ? false : true;
    }

}
