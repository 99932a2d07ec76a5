/*
 * Shows the saved favourites as an expandable list of issue groups with their articles and renders
 * the selected article in a WebView. The selection is held in PreferitiAdapter's static
 * groupSelezionato and childSelezionato. It is reset to (0,0) only on a fresh start, so it
 * survives recreation such as rotation. The list click handler, gotoPrev and gotoNext update that
 * pair and then call apriArticolo. apriArticolo fills the heading TextViews directly and loads a
 * local HTML page; the body text, signature and font size are pushed into that page through
 * javascript: URLs once it has loaded. The font size is kept in shared preferences under ART_TEXT
 * and applies to every article.
 */
package it.taldalor.edicola.preferiti;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import it.taldalor.models.PreferitoHeader;
import it.taldalor.models.PreferitoRow;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

import java.util.Vector;

public class Preferiti extends Activity {
	/**
	 * Null until the first apriArticolo; after that it holds the previous page, which is blanked
	 * before reuse.
	 */
	private WebView webview;
	private ExpandableListView expandableList;
	private ScrollContainer scrollContainer;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferiti);

		// Only on a fresh launch; after recreation the static selection is kept, so the same
		// article reopens.
		if (savedInstanceState == null) {
			PreferitiAdapter.childSelezionato = 0;
			PreferitiAdapter.groupSelezionato = 0;
		}

		// Loaded synchronously on the UI thread, with one extra row query per group.
		final Vector<PreferitoHeader> headerPreferiti = DBPreferiti.caricaHeaderPreferiti(this);					
		final PreferitiAdapter preferitiAdapter = new PreferitiAdapter(headerPreferiti);
		expandableList = (ExpandableListView)findViewById(R.id.preferiti_expandablelist);
		scrollContainer = (ScrollContainer)findViewById(R.id.scroll_container);
		// caricaHeaderPreferiti never returns null, but an empty list switches the screen to the
		// empty state and disables navigation.
		if (headerPreferiti == null || headerPreferiti.size() <= 0) {
			nessunArticolo();
		} else {
			expandableList.setAdapter(preferitiAdapter);			
			// Opens the article at the remembered (group, child) pair, which is (0,0) on a fresh
			// launch.
			apriArticolo(((PreferitoRow) preferitiAdapter.getChild(PreferitiAdapter.groupSelezionato, PreferitiAdapter.childSelezionato)));
		}
		expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {	
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {					
				// Clicking the article that is already selected does nothing, so the page is not
				// reloaded.
				if (PreferitiAdapter.childSelezionato != childPosition || PreferitiAdapter.groupSelezionato != groupPosition) {
					PreferitiAdapter.childSelezionato = childPosition;
					PreferitiAdapter.groupSelezionato = groupPosition;					
					PreferitoRow preferito = null;
					if (preferitiAdapter != null) {
						preferito = ((PreferitoRow) preferitiAdapter.getChild(groupPosition, childPosition));
						apriArticolo(preferito);
						preferitiAdapter.notifyDataSetChanged();					
						scrollContainer.mostraMenu();
					}
				}
				// Returning false leaves the list's default click handling in place.
				return false;
			}				
		});		
		findViewById(R.id.article_btn_elimina).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(final View view) {												
				AlertDialog.Builder builder = new AlertDialog.Builder(Preferiti.this);
				builder.setTitle("Cotto e Mangiato");
				builder.setMessage("Conferma eliminazione preferito selezionato");
				builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the indices when OK is pressed, not when the dialog was opened.
						preferitiAdapter.elimina(view, PreferitiAdapter.groupSelezionato, PreferitiAdapter.childSelezionato, expandableList);
					}
				});
				AlertDialog dlg = builder.create();
				dlg.show();

			}				
		});	

		findViewById(R.id.article_btn_close).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(final View view) {
				AnimationUtility.highlight(view);
				finish();
				overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
			}		
		});	

		findViewById(R.id.article_btn_next).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(final View view) {
				AnimationUtility.highlight(view);
				gotoNext(preferitiAdapter.headers, preferitiAdapter);
			}		
		});	

		findViewById(R.id.article_btn_prev).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(final View view) {
				AnimationUtility.highlight(view);
				gotoPrev(preferitiAdapter.headers, preferitiAdapter);
			}		
		});	

		findViewById(R.id.article_btn_modifica).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(final View v) {
				AnimationUtility.highlight(v);
				// Toggles the static edit flag; notifyDataSetChanged makes the list rebind so its
				// rows reflect the new value.
				PreferitiAdapter.abilitaElimina = !PreferitiAdapter.abilitaElimina;
				preferitiAdapter.notifyDataSetChanged();
			}		
		});	

		findViewById(R.id.article_btn_menu).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(final View v) {
				AnimationUtility.highlight(v);
				scrollContainer.mostraMenu();
			}		
		});
	}	

	/**
	 * Hides the article area and shows the error text. Dims (alpha 100 of 255) and disables the
	 * text-size, menu, navigation and delete buttons; close and edit stay active. Clearing the
	 * container's touch listener stops its gestures.
	 */
	private void nessunArticolo () {
		View viewErrore = findViewById(R.id.articolo_txterrore);
		findViewById(R.id.articolo_scroll).setVisibility(View.GONE);
		viewErrore.setVisibility(View.VISIBLE);

		final ImageView btn_aminus = (ImageView) findViewById(R.id.article_btn_aminus);
		final ImageView btn_aplus = (ImageView)  findViewById(R.id.article_btn_aplus);
		final ImageView btn_menu = (ImageView)  findViewById(R.id.article_btn_menu);
		final ImageView btn_next = (ImageView)  findViewById(R.id.article_btn_next);
		final ImageView btn_prev = (ImageView)  findViewById(R.id.article_btn_prev);
		final ImageView btn_cestino = (ImageView)  findViewById(R.id.article_btn_elimina);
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
		scrollContainer.setOnTouchListener(null);
	}

	/**
	 * Steps back one article. Inside a group it decrements the child; from child 0 it moves to the
	 * last child of the previous group, and from (0,0) it wraps to the last child of the last
	 * group. With groups of sizes 2 and 3, (1,0) goes to (0,1) and (0,0) goes to (1,2). Unlike
	 * gotoNext, an empty list leaves the screen unchanged.
	 */
	private void gotoPrev(Vector<PreferitoHeader> preferiti, final PreferitiAdapter preferitiAdapter) {
		if (preferiti.size() > 0) {
			PreferitoRow preferitoRow;
			if ((PreferitiAdapter.childSelezionato - 1) >= 0) {
				PreferitiAdapter.childSelezionato = PreferitiAdapter.childSelezionato - 1;
			} else {
				if (PreferitiAdapter.groupSelezionato - 1 >= 0) {
					PreferitiAdapter.groupSelezionato = PreferitiAdapter.groupSelezionato - 1;
					PreferitoHeader preferitoHeader = (PreferitoHeader)preferitiAdapter.getGroup(PreferitiAdapter.groupSelezionato);
					PreferitiAdapter.childSelezionato = preferitoHeader.getPreferitiRow().size() - 1;
				} else {
					PreferitiAdapter.groupSelezionato = preferiti.size() - 1;
					PreferitoHeader preferitoHeader = (PreferitoHeader)preferitiAdapter.getGroup(PreferitiAdapter.groupSelezionato);
					PreferitiAdapter.childSelezionato = preferitoHeader.getPreferitiRow().size() - 1;
				}
			}
			preferitiAdapter.notifyDataSetChanged();
			preferitoRow = (PreferitoRow) preferitiAdapter.getChild(PreferitiAdapter.groupSelezionato, PreferitiAdapter.childSelezionato);
			apriArticolo(preferitoRow);
		}
	}

	/**
	 * Steps forward one article. From the last child of a group it moves to child 0 of the next
	 * group. After the last article, or when the selected group was just deleted, it wraps to (0,0).
	 */
	public void gotoNext(Vector<PreferitoHeader> preferiti, final PreferitiAdapter preferitiAdapter) {
		if (preferiti.size() > 0) {
			PreferitoRow preferitoRow;
			// With groups of sizes 3 and 1: (0,1) goes to (0,2), (0,2) goes to (1,0), and (1,0)
			// goes to (0,0); a group index past the end gives a null header and also lands on
			// (0,0).
			PreferitoHeader preferitoHeader = PreferitiAdapter.groupSelezionato < preferiti.size() ? (PreferitoHeader)preferitiAdapter.getGroup(PreferitiAdapter.groupSelezionato) : null;
			if (preferitoHeader != null && preferitoHeader.getPreferitiRow().size() > PreferitiAdapter.childSelezionato + 1) {
				PreferitiAdapter.childSelezionato = (PreferitiAdapter.childSelezionato + 1);
			} else {					
				if (preferiti.size() > PreferitiAdapter.groupSelezionato + 1) {
					PreferitiAdapter.childSelezionato = 0;
					PreferitiAdapter.groupSelezionato = (PreferitiAdapter.groupSelezionato + 1);
				} else {
					PreferitiAdapter.childSelezionato = 0;
					PreferitiAdapter.groupSelezionato = 0;
				}
			}
			preferitiAdapter.notifyDataSetChanged();
			preferitoRow = (PreferitoRow) preferitiAdapter.getChild(PreferitiAdapter.groupSelezionato, PreferitiAdapter.childSelezionato);
			apriArticolo(preferitoRow);		
		} else {
			nessunArticolo();
		}
	}		

	@Override
	public void onBackPressed() {
		// In portrait the back key first closes the open menu; otherwise the screen closes with
		// the same slide-out animation as the close button.
		if (scrollContainer.isVisible() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			scrollContainer.mostraMenu();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"}) @SuppressWarnings("deprecation")
	public void apriArticolo(final PreferitoRow articolo) {	                                                
		// Keeps the list highlight in step with the static selection before the page loads.
		expandableList.setSelectedChild(PreferitiAdapter.groupSelezionato, PreferitiAdapter.childSelezionato, true);
		// Blanks the previous page and clears its cache and history; the same WebView is then
		// fetched from the layout again.
		if (webview != null) {
			webview.loadUrl("about:blank");	
			webview.clearCache(true);
			webview.clearHistory();
		}
		webview = (WebView)findViewById(R.id.preferiti_webview);
		webview.startAnimation(AnimationUtility.getFadeOutAnimation());
		Typeface formataBold, helveticaCondensed, timesPsmt;
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN) {
			webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webview.getSettings().setAllowFileAccessFromFileURLs(false);
		}
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {		
				// Every touch also goes to the container's gesture detector; returning false lets
				// the WebView still scroll and handle the touch itself.
				scrollContainer.getmGestureDetector().onTouchEvent(event);

				return false;
			}
		});
		formataBold = Typeface.createFromAsset(getAssets(), "Formata_Bold.ttf");
		helveticaCondensed = Typeface.createFromAsset(getAssets(), "Helvetica_Condensed.ttf");
		timesPsmt = Typeface.createFromAsset(getAssets(), "Times_Psmt.ttf");
		TextView txtTitolo = (TextView)findViewById(R.id.articolo_txttitolo);
		TextView txtSottotitolo = (TextView)findViewById(R.id.articolo_txtsottotitolo); 
		TextView txtSezionedesc = (TextView)findViewById(R.id.articolo_txtsezione_desc);
		TextView txtOcchiello = (TextView)findViewById(R.id.articolo_occhiello); 

		// Absent fields arrive as the text "null", the result of String.valueOf on a NULL column
		// when the favourite was saved. That text, not a Java null, marks a field to hide, so
		// these getters must not return null.
		if (!articolo.getTitolo().equals("null")) {
			txtTitolo.setText(Html.fromHtml(articolo.getTitolo()));
			txtTitolo.setTypeface(formataBold);
			txtTitolo.setVisibility(View.VISIBLE);
		} else {
			txtTitolo.setVisibility(View.GONE);
		}

		if (!articolo.getSottotitolo().equals("null")) {
			txtSottotitolo.setText(Html.fromHtml(articolo.getSottotitolo()));
			txtSottotitolo.setTypeface(timesPsmt);
			txtSottotitolo.setVisibility(View.VISIBLE);
		} else  { 
			txtSottotitolo.setVisibility(View.GONE);
		}

		if (!articolo.getSezione_descr().equals("null")) {
			txtSezionedesc.setText(Html.fromHtml(articolo.getSezione_descr()));
			txtSezionedesc.setTypeface(formataBold);
			txtSezionedesc.setVisibility(View.VISIBLE);
			// The section text sits inside its own container, so that container is hidden instead
			// of the TextView.
			findViewById(R.id.articolo_container_sezione).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.articolo_container_sezione).setVisibility(View.GONE);
		}

		if (!articolo.getOcchiello().equals("null")) {
			txtOcchiello.setText(Html.fromHtml(articolo.getOcchiello()));
			txtOcchiello.setTypeface(helveticaCondensed);
			txtOcchiello.setVisibility(View.VISIBLE);
		} else {
			txtOcchiello.setVisibility(View.GONE);
		}

		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setAppCacheEnabled(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		// The page loads without the article body; the body is injected in onPageFinished.
		webview.loadUrl("file:///android_asset/index.html");		
		webview.setWebChromeClient(new WebChromeClient() {	
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {                
				return super.onJsAlert(view, url, message, result);
			}
		});
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, String url) {
				super.onPageFinished(view, url);
				// Same key and default of 18 that the minus and plus buttons use.
				int textSize = getSharedPreferences(view.getContext().getApplicationInfo().packageName, Context.MODE_PRIVATE)
						.getInt("ART_TEXT", 18);

				// Line breaks in the body become <br>, while the signature is flattened to one
				// line.
				String testo = articolo.getTesto().replaceAll("[\n\r]", "<br>");  
				String firma = articolo.getFirma().replaceAll("[\n\r]", "");  
				// escape per l'inserimento in una stringa JavaScript tra apici, dentro un URL javascript:
				// che il WebView decodifica (% diventa %25)
				testo = testo.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("%", "%25");
				firma = firma.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("%", "%25");
				// The body it's with an empty signature and size 18 gives
				// javascript:setTesti('it\'s', '', '18'); the size is passed as a quoted string.
				String funz = "javascript:setTesti('" + testo + "', '" + firma + "', '" + textSize +"')";
				final String fFunz = funz;
				runOnUiThread (new Runnable() { 
					public void run() {
						view.loadUrl(fFunz);
					}
				});

			}
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				if (url.startsWith("dsh://article.resize/")) {
					runOnUiThread (new Runnable() { 
						public void run() {
							view.startAnimation(AnimationUtility.getFadeInAnimation());
						}
					});
				}
				return true;
			}
		});

		// Registered again on every apriArticolo call, which replaces the previous listener. Steps
		// are 3 from the default 18: minus gives 15, then 12 fails the strict check, so 15 is the
		// smallest stored size. A rejected press stores nothing and leaves the page as it is.
		findViewById(R.id.article_btn_aminus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				SharedPreferences sharedPreference = getSharedPreferences(v.getContext().getApplicationInfo().packageName, Context.MODE_PRIVATE);
				int textSize = sharedPreference.getInt("ART_TEXT", 18);
				textSize -= 3;
				if (textSize > 12 ) {
					// commit writes synchronously, so the new size is saved before the page is
					// updated.
					sharedPreference.edit().putInt("ART_TEXT", textSize).commit();
					// increaseTextSize receives the absolute new size for both buttons.
					String funz = "javascript:increaseTextSize('" + textSize + "')";
					final String fFunz = funz;
					runOnUiThread (new Runnable() { 
						public void run() {
							webview.loadUrl(fFunz);
						}
					});
				}
			}        	 
		});		

		// Mirror of the minus button: from 18, plus gives 21, 24 and 27, then 30 fails the strict
		// check, so 27 is the largest stored size.
		findViewById(R.id.article_btn_aplus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				SharedPreferences sharedPreference = getSharedPreferences(v.getContext().getApplicationInfo().packageName, Context.MODE_PRIVATE);
				int textSize = sharedPreference.getInt("ART_TEXT", 18);
				textSize += 3;
				if (textSize < 30) {
					sharedPreference.edit().putInt("ART_TEXT", textSize).commit();
					String funz = "javascript:increaseTextSize('" + textSize + "')";
					final String fFunz = funz;
					runOnUiThread (new Runnable() { 
						public void run() {
							webview.loadUrl(fFunz);
						}
					});
				}
			}        	 
		});		
	}    
}
