/*
 * Shows the saved favourite articles: an expandable list of headers and their article rows on one
 * side, and the selected article rendered in a WebView from a bundled HTML page. The constructor
 * loads the headers from DBPreferiti, builds a PreferitiAdapter, opens the first row and wires the
 * toolbar buttons (delete, next, previous, edit mode, side menu). The current selection is held
 * only in PreferitiAdapter's static childSelezionato and groupSelezionato, which this class, the
 * adapter and the navigation methods all read and write. Every route that changes the selection
 * ends in apriArticolo, which fills the title labels, reloads the page and injects the article
 * text once the page has finished loading.
 */
package it.taldalor.edicolasmartphone.preferiti;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.taldalor.edicola.preferiti.DBPreferiti;
import it.taldalor.edicolasmartphone.Edicola;
import it.taldalor.models.PreferitoHeader;
import it.taldalor.models.PreferitoRow;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.ScreenUtility;

import java.util.Vector;

@SuppressLint("NewApi")
public class Preferiti {
	private Edicola edicola;	
	private View vPreferiti;
	private ExpandableListView expandableList;
	private RelativeLayout scrollContainer;
	/**
	 * Kept across calls so that apriArticolo can blank the previous page and clear its cache and
	 * history before the same view is loaded again.
	 */
	private WebView webview;

	/**
	 * Set just before the side-menu slide starts and cleared in onAnimationEnd; while it is true
	 * the menu button ignores clicks, so two slides never run on the same layout params at once.
	 */
	private boolean animating = false;
	/**
	 * Tracks the side menu's state: false means the next click slides it open to margin 0, true
	 * means the next click slides it out by its own width.
	 */
	private boolean menuVisible = false;
	
	// -------------------------------------------------------------------------
	// gestione ARTICOLI
	// -------------------------------------------------------------------------
	public Preferiti(final Edicola edicola, final View viewPreferiti) {
		this.vPreferiti = viewPreferiti;
		this.edicola = edicola;

		// seleziono il primo articolo
		PreferitiAdapter.childSelezionato = 0;
		// The indices are static and outlive earlier instances, so they are reset here; otherwise
		// a new screen would try to open whatever row the previous one had selected.
		PreferitiAdapter.groupSelezionato = 0;
		
		// carico headers Preferiti
		Vector<PreferitoHeader> headerPreferiti = DBPreferiti.caricaHeaderPreferiti(edicola);
		// The adapter is built before the emptiness check, because the button listeners below
		// capture it even when the list has no rows.
		final PreferitiAdapter preferitiAdapter = new PreferitiAdapter(this, headerPreferiti);
        expandableList = (ExpandableListView) vPreferiti.findViewById(R.id.preferiti_expandablelist);
        scrollContainer = (RelativeLayout) vPreferiti.findViewById(R.id.scroll_container);

        // controllo
        if ( (headerPreferiti != null) && (headerPreferiti.size() > 0) ) {
        	// apro il primo articolo in assoluto
        	expandableList.setAdapter(preferitiAdapter);
        	 // Opens group 0, child 0. A header with no rows makes getChild return null here, and
        	 // apriArticolo does not check for null.
        	 apriArticolo((PreferitoRow) preferitiAdapter.getChild(PreferitiAdapter.groupSelezionato, PreferitiAdapter.childSelezionato));
        } else {
        	// Reached when the loader returns null or an empty Vector; it shows the error text and
        	// greys out the buttons instead of opening an article.
        	nessunArticolo();
        }
        
        // listener per quando l'utente seleziona un articolo
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Clicking the row that is already open changes nothing, so the WebView is not
				// reloaded and its fade-out never runs.
				if ( (PreferitiAdapter.childSelezionato != childPosition) || (PreferitiAdapter.groupSelezionato != groupPosition) ) {
					PreferitiAdapter.childSelezionato = childPosition;
					PreferitiAdapter.groupSelezionato = groupPosition;
					// controllo
					if (preferitiAdapter != null) {
	                	PreferitoRow preferito = (PreferitoRow) preferitiAdapter.getChild(groupPosition, childPosition);
	                	// apro l'artcolo selezionato
	                	apriArticolo(preferito);
	                	
	        			// evidenzio selezione
	        			preferitiAdapter.notifyDataSetChanged();			
        			} 
				} // senza alcun cambiamento non ricarico l'articolo
		        // Returning false tells ExpandableListView that the click was not consumed, so the
		        // list's own default handling still runs after this selection logic.
		        return false;
			}
        });
        
        // ------------------------------
        // ELIMINA PREFERITO
        // ------------------------------
        vPreferiti.findViewById(R.id.article_btn_elimina).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View view) {

				// Creo Dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(edicola);
				builder.setTitle("Rivista Esempio");
				builder.setMessage("Conferma eliminazione preferito selezionato");
				
				// annulla
				builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// close dialog
						dialog.dismiss();				
					}
				}); 
				
				// bottone OK per eliminare il preferito selezionato
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// The indices are read when OK is pressed, not when the dialog was built, so
					// they always name the row selected at that moment.
					public void onClick(DialogInterface dialog, int which) {
						// richiamo eliminazione preferito
						preferitiAdapter.elimina(view, PreferitiAdapter.groupSelezionato, PreferitiAdapter.childSelezionato, expandableList);
					}
				});		
				
				// Cancel only closes the dialog; nothing is deleted unless OK is pressed.
				builder.create().show();	
			}
		});
        
        // ------------------------------
        // PREFERITO SUCCESSIVO
        // ------------------------------
        vPreferiti.findViewById(R.id.article_btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// evidenzio pulsante
				AnimationUtility.highlight(view);
        		
				// vado al preferito successivo
				gotoNext(preferitiAdapter.headers, preferitiAdapter);
			}
		});

        // ------------------------------
        // PREFERITO PRECEDENTE
        // ------------------------------
        vPreferiti.findViewById(R.id.article_btn_prev).setOnClickListener(new View.OnClickListener() {
			// Previous and next both work on preferitiAdapter.headers, which elimina replaces
			// after a deletion, so navigation always follows the list as it was last reloaded.
			@Override
			public void onClick(View view) {
				// evidenzio pulsante
				AnimationUtility.highlight(view);
        		
				// vado al preferito precedente
				gotoPrev(preferitiAdapter.headers, preferitiAdapter);
			}
		});
        
        // ------------------------------
        // ABILITA/DISABILITA ELIMINA PREFERITI
        // ------------------------------
        vPreferiti.findViewById(R.id.article_btn_modifica).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// evidenzio pulsante
				AnimationUtility.highlight(v);
				
				// The flag is static and only read while rows are bound, so notifyDataSetChanged
				// is needed to rebind the visible rows and show or hide their delete icons with an
				// animation.
				PreferitiAdapter.abilitaElimina  = !PreferitiAdapter.abilitaElimina;
				preferitiAdapter.notifyDataSetChanged();
			}
		});

        // ------------------------------
        // MENU A SINISTRA
        // ------------------------------
        vPreferiti.findViewById(R.id.article_btn_menu).setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        	// evidenzio pulsante
        	AnimationUtility.highlight(v);

       	// Clicks that arrive while a slide is still running are dropped, and menuVisible is left
       	// as it was.
       	if (!animating) {
       		View menu = vPreferiti.findViewById(R.id.menu_left);
       		if (menuVisible) {
       			// Hiding moves the margins to minus the menu's width; with a width of 240 px the
       			// right margin goes from 0 to -240 and the left margin from 0 to 240.
       			setVisibility(menu, -menu.getWidth());
	        } else {
	        	setVisibility(menu, 0);
	        }
       			// The state is flipped as soon as the slide starts, not when it ends; the
       			// animating flag keeps the two from drifting apart.
       			menuVisible = !menuVisible;
       		}
	}});	
	}	
	
	/**
	 * Slides a view sideways by animating its RelativeLayout margins from the current rightMargin
	 * to x over 300 ms. The left margin is always set to the negative of the right margin, so the
	 * view's width does not change while it moves. It sets animating, which onAnimationEnd clears,
	 * so callers can tell when a slide is in progress.
	 */
	public void setVisibility(final View menu, int x) {
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menu.getLayoutParams();
		// The animation starts from the margin the view has right now, so a slide that begins from
		// an unusual position still runs smoothly to x.
		ValueAnimator slideAnimator = ValueAnimator.ofInt(layoutParams.rightMargin, x);
		slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @SuppressLint("NewApi")
		    @Override
		    public void onAnimationUpdate(ValueAnimator valueAnimator) {
		    		// Each frame writes the same params object back with setLayoutParams, which is
		    		// what makes the parent lay out the view again at the new offset.
		    		layoutParams.rightMargin = (Integer) valueAnimator.getAnimatedValue();
		    		layoutParams.leftMargin  = -(Integer) valueAnimator.getAnimatedValue();
		    		menu.setLayoutParams(layoutParams);
		    }
		});
		
		slideAnimator.addListener(new AnimatorListenerAdapter() {
		    @Override
		    public void onAnimationEnd(Animator animation) {
		    		animating = false;
		    }
		});
		slideAnimator.setDuration(300);
		
		animating = true;
		slideAnimator.start();
	}
	
	// -------------------------------------------------------------------------
	// nessun articolo disponibile
	// -------------------------------------------------------------------------
	private void nessunArticolo() {
		// se non ho articoli visualizzo l'errore
		View viewErrore = vPreferiti.findViewById(R.id.articolo_txterrore);
		// The article area is hidden and replaced by the error text; the list itself is left as it
		// is.
		vPreferiti.findViewById(R.id.articolo_scroll).setVisibility(View.GONE);
		viewErrore.setVisibility(View.VISIBLE);
		
		// disabilito 
		ImageView btn_aminus = (ImageView) vPreferiti.findViewById(R.id.article_btn_aminus);
		ImageView btn_aplus = (ImageView) vPreferiti.findViewById(R.id.article_btn_aplus);
		ImageView btn_menu = (ImageView) vPreferiti.findViewById(R.id.article_btn_menu);
		ImageView btn_next = (ImageView) vPreferiti.findViewById(R.id.article_btn_next);
		ImageView btn_prev = (ImageView) vPreferiti.findViewById(R.id.article_btn_prev);
		ImageView btn_cestino = (ImageView) vPreferiti.findViewById(R.id.article_btn_elimina);
		// setAlpha(int) works on a 0-255 scale, so 100 draws each button at a little under half
		// opacity as well as disabling it.
		btn_aplus.setAlpha(100);
		btn_aplus.setEnabled(false);
		btn_aminus.setAlpha(100);
		btn_aminus.setEnabled(false);
		btn_menu.setAlpha(100);
		btn_menu.setEnabled(false);
		btn_next.setAlpha(100);
		btn_prev.setEnabled(false);
		btn_prev.setAlpha(100);
		btn_next.setEnabled(false);
		btn_cestino.setAlpha(100);
		btn_cestino.setEnabled(false);
		// Removes any touch listener from the scroll container so it no longer reacts when there
		// is no article.
		scrollContainer.setOnTouchListener(null);
	}

	// vado al preferito precedente
	private void gotoPrev(Vector<PreferitoHeader> preferiti, PreferitiAdapter adapter) {
		// Steps back one row, moving to the last row of the previous header at the start of a
		// group, and wrapping to the last row of the last header at the very first row. With
		// groups of sizes 2 and 3 and the selection at group 1, child 0, it moves to group 0,
		// child 1.
		if (preferiti.size() > 0) {
			// se c'è almeno un preferito
			if (PreferitiAdapter.childSelezionato-1 >= 0) {
				// child precedente dello stesso header
				PreferitiAdapter.childSelezionato = PreferitiAdapter.childSelezionato-1;
			} else {
				// Reached only when the selection is the first row of its group; a header with no
				// rows would give a child index of -1.
				if (PreferitiAdapter.groupSelezionato-1 >= 0) {
					// ultimo child dell'header precedente
					PreferitiAdapter.groupSelezionato = PreferitiAdapter.groupSelezionato-1;					
					PreferitoHeader preferitoHeader = (PreferitoHeader) adapter.getGroup(PreferitiAdapter.groupSelezionato);
					PreferitiAdapter.childSelezionato = preferitoHeader.getPreferitiRow().size()-1;
				} else {
					// ultimo child dell'ultimo header
					PreferitiAdapter.groupSelezionato = preferiti.size()-1;
					// Wraps around: from group 0, child 0 it moves to the last row of the last
					// group, so the buttons can cycle through the list without end.
					PreferitoHeader preferitoHeader = (PreferitoHeader) adapter.getGroup(PreferitiAdapter.groupSelezionato);
					PreferitiAdapter.childSelezionato = preferitoHeader.getPreferitiRow().size()-1;
				}
			}
			// The adapter is refreshed before the article opens so the highlight background moves
			// to the new row straight away.
			adapter.notifyDataSetChanged();
			PreferitoRow preferitoRow = (PreferitoRow) adapter.getChild(PreferitiAdapter.groupSelezionato, PreferitiAdapter.childSelezionato);
			apriArticolo(preferitoRow);
		}
	}
	
	// vado al preferito successivo
	public void gotoNext(Vector<PreferitoHeader> preferiti, PreferitiAdapter adapter) {
		// Steps forward one row, wrapping from the last row of the last group back to group 0,
		// child 0; with no headers left it shows the empty state. It is public because
		// PreferitiAdapter.elimina calls it after a deletion with the reloaded headers.
		if (preferiti.size() > 0) {
			// getGroup returns null for an index out of range, for example after a deletion
			// removed the selected group; the null check then sends it to the next group or back
			// to the start.
			PreferitoHeader preferitoHeader = (PreferitoHeader) adapter.getGroup(PreferitiAdapter.groupSelezionato);
			
			// se c'è almeno un preferito
			if (preferitoHeader != null && preferitoHeader.getPreferitiRow().size() > PreferitiAdapter.childSelezionato+1) {
				// prossimo child dello stesso header
				PreferitiAdapter.childSelezionato = PreferitiAdapter.childSelezionato+1;
			} else {
				// With 3 groups and the selection on the last row of group 1, this moves to group
				// 2, child 0; from the last row of group 2 it wraps to group 0.
				if (preferiti.size() > PreferitiAdapter.groupSelezionato+1) {
					// primo child del prossimo header
					PreferitiAdapter.childSelezionato = 0;
					PreferitiAdapter.groupSelezionato = PreferitiAdapter.groupSelezionato+1;
				} else {
					// primo child del primo header
					PreferitiAdapter.childSelezionato = 0;
					PreferitiAdapter.groupSelezionato = 0;
				}
			}
			adapter.notifyDataSetChanged();
			PreferitoRow preferitoRow = (PreferitoRow) adapter.getChild(PreferitiAdapter.groupSelezionato, PreferitiAdapter.childSelezionato);
			apriArticolo(preferitoRow);
		} else {
			// nessun articolo
			nessunArticolo();
		}
	}	
	
	// apro l'artcolo
	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void apriArticolo(final PreferitoRow articolo) {
                // evidenzio articolo selezionato
                expandableList.setSelectedChild(PreferitiAdapter.groupSelezionato, PreferitiAdapter.childSelezionato, true);
        
                // The WebView is reused on every call, so the old page is blanked and its cache
                // and history cleared before the new article loads.
                if (webview != null) {
                        webview.loadUrl("about:blank");
                        webview.clearCache(true);
                        webview.clearHistory();
                }
                // The view is looked up again on every call, but it is always the same
                // preferiti_webview from vPreferiti.
                webview = (WebView) vPreferiti.findViewById(R.id.preferiti_webview);
                // animo webview prima del caricamento
                webview.startAnimation(AnimationUtility.getFadeOutAnimation());
                
                // setAllowUniversalAccessFromFileURLs exists only from API 16 (Jelly Bean), so
                // older devices skip it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
                
                // The fonts are loaded from the app's assets each time an article is opened.
                Typeface formataBold = Typeface.createFromAsset(edicola.getAssets(), "Formata_Bold.ttf");
                Typeface helveticaCondensed = Typeface.createFromAsset(edicola.getAssets(), "Helvetica_Condensed.ttf");
                Typeface timesPsmt = Typeface.createFromAsset(edicola.getAssets(), "Times_Psmt.ttf");
                TextView titolo = (TextView) vPreferiti.findViewById(R.id.articolo_txttitolo);
                TextView sottotitolo = (TextView) vPreferiti.findViewById(R.id.articolo_txtsottotitolo);
                TextView sezione_desc = (TextView) vPreferiti.findViewById(R.id.articolo_txtsezione_desc);
                TextView occhiello = (TextView) vPreferiti.findViewById(R.id.articolo_occhiello);
                
                // The row model stores a missing field as the literal text "null", which is what
                // these checks compare against. A hidden label also keeps its old text from the
                // previous article.
                if (!articolo.getTitolo().equals("null")) {
                        titolo.setText(Html.fromHtml(articolo.getTitolo()));
                        titolo.setTypeface(formataBold);
                        titolo.setVisibility(View.VISIBLE);
                } else {
                        titolo.setVisibility(View.GONE);
                }
                if ( (!articolo.getSottotitolo().equals("null")) ) {
                        sottotitolo.setText(Html.fromHtml(articolo.getSottotitolo()));
                        sottotitolo.setTypeface(timesPsmt);
                        sottotitolo.setVisibility(View.VISIBLE);
                } else{
                        sottotitolo.setVisibility(View.GONE);
                }
                if ( (!articolo.getSezione_descr().equals("null")) ) {
                        sezione_desc.setText(Html.fromHtml(articolo.getSezione_descr()));
                        sezione_desc.setTypeface(formataBold);
                        vPreferiti.findViewById(R.id.articolo_container_sezione).setVisibility(View.VISIBLE);
                } else {
                        vPreferiti.findViewById(R.id.articolo_container_sezione).setVisibility(View.GONE);
                }
                if ( (!articolo.getOcchiello().equals("null"))  ) {
                        occhiello.setText(Html.fromHtml(articolo.getOcchiello()));
                        occhiello.setTypeface(helveticaCondensed);
                        occhiello.setVisibility(View.VISIBLE);
                } else {
                        occhiello.setVisibility(View.GONE);
                }
                
                // These settings are applied before loadUrl further down so the first load already
                // uses them. JavaScript must be on because the text is injected through
                // javascript: URLs.
                webview.getSettings().setBuiltInZoomControls(false);
                webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webview.getSettings().setAppCacheEnabled(false);
                webview.getSettings().setJavaScriptEnabled(true);                
                webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); 
                webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
                
                // Picks index_smart.html when ScreenUtility.isNormal returns true for this
                // activity, and index.html otherwise; both are loaded from the APK's assets.
                if (ScreenUtility.isNormal(edicola))
                        webview.loadUrl("file:///android_asset/index_smart.html");
                else
                        webview.loadUrl("file:///android_asset/index.html");
                
                // The alert handler only calls the default, so JavaScript alerts from the page
                // behave as in a plain WebChromeClient.
                webview.setWebChromeClient(new WebChromeClient() {           
                       @Override
                        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {                    
                               return super.onJsAlert(view, url, message, result);
                        }               
                });                
                // The clients are set after loadUrl, but the page finishes loading asynchronously,
                // so onPageFinished below still receives it.
                webview.setWebViewClient(new WebViewClient()  {
                         
                      @Override
                      public void onPageFinished(final WebView view, String url) {
                           super.onPageFinished(view, url);
                           // The text size comes from the preferences file named after the
                           // package, key ART_TEXT, defaulting to 18; the font buttons below write
                           // the same key.
                           int textSize = edicola.getSharedPreferences(view.getContext().getApplicationInfo().packageName, Context.MODE_PRIVATE ).getInt("ART_TEXT", 18);
                           // Newlines in the body become <br> so the HTML page keeps the line
                           // breaks, while in the signature they are simply removed.
                           String testo = articolo.getTesto().replaceAll("[\n\r]", "<br>");
                           final String firma = articolo.getFirma().replaceAll("[\n\r]", "");

                           // escape per stringhe JavaScript tra apici
                           String escapedString = testo.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
                           // Backslashes are escaped first so the backslashes added for the quotes
                           // are not doubled again; a signature of it's becomes it\'s inside the
                           // single-quoted argument.
                           final String escapedFirma = firma.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
                           // Calls the page's setTesti function with body, signature and size, all
                           // passed as quoted strings; with the default size this ends in , '18').
                           final String funz = "javascript:setTesti('" + escapedString + "', '" + escapedFirma + "', '" + textSize + "')" ;
                           // The injection is posted to the UI thread through the activity, where
                           // WebView.loadUrl has to run.
                           edicola.runOnUiThread(new Runnable() {
                                 public void run() {
                                      view.loadUrl(funz);        
                                 }
                           });
                      }
                       
                      @Override
                      public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                           if (url.startsWith("dsh://article.resize/")) {
                              edicola.runOnUiThread(new Runnable() {
                                 public void run() {
                                      // mostro la webview a caricamento completato
                                      view.startAnimation(AnimationUtility.getFadeInAnimation());
                                 }});
                           }
                           // Returning true for every URL stops the WebView from following any
                           // link or navigation the page starts; only the resize signal above has
                           // any effect.
                           return true;
                      }
                   });
                
                
                
                // -----------------------------------------
                // RIDUCI FONT
                // -----------------------------------------
                vPreferiti.findViewById(R.id.article_btn_aminus).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                               // evidenzio pulsante
                                        AnimationUtility.highlight(v);
                                // These listeners are set again each time an article opens,
                                // replacing the earlier ones; they read the webview field when
                                // clicked, so they always act on the current page.
                                SharedPreferences prefs = edicola.getSharedPreferences(v.getContext().getApplicationInfo().packageName, Context.MODE_PRIVATE );
                               // Each step is 3 points. From the default 18 one click gives 15;
                               // the next would give 12, which fails the check, so 15 is the
                               // smallest size reached from the default.
                               int textSize = prefs.getInt("ART_TEXT", 18) - 3;
                                
                               // When the check fails nothing is saved or sent to the page, so the
                               // click only runs the button highlight.
                               if (textSize > 12) {
                                   // salvo dimensione font
                                   prefs.edit().putInt("ART_TEXT", textSize).commit();
                                        // zoom webview
                                        final String funz = "javascript:increaseTextSize('" +  textSize + "')";
                                        // The new size is both saved, so later articles open with
                                        // it, and sent to the page's increaseTextSize, so the open
                                        // article changes without a reload.
                                        edicola.runOnUiThread(new Runnable() {
                                                public void run() {
                                                        webview.loadUrl(funz);
                                                 }});   
                               }
                        }
                });
                
                // -----------------------------------------
                // AUMENTA FONT
                // -----------------------------------------
                vPreferiti.findViewById(R.id.article_btn_aplus).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // evidenzio pulsante
                                AnimationUtility.highlight(v);

                                SharedPreferences prefs = edicola.getSharedPreferences(v.getContext().getApplicationInfo().packageName, Context.MODE_PRIVATE );
                                // From 18 the clicks give 21, 24 and 27; 30 fails the strict
                                // check, so 27 is the largest size reached from the default.
                                int textSize = prefs.getInt("ART_TEXT", 18) + 3;
                               
                                if (textSize < 30) {
                                        // salvo dimensione font
                                        prefs.edit().putInt("ART_TEXT", textSize).commit();
                                         // zoom webview
                                         final String funz = "javascript:increaseTextSize('" +  textSize + "')";
                                         // The same JavaScript function handles both directions,
                                         // because it is given the absolute size and not a step.
                                         edicola.runOnUiThread(new Runnable() {
                                                 public void run() {
                                                        webview.loadUrl(funz);
                                         }});
                               }
                        }
                });
	}
}
