package it.taldalor.sfogliatore.articolo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.taldalor.edicola.preferiti.DBPreferiti;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.ScreenUtility;
import it.taldalor.utility.Utility;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class Articolo extends Activity implements ViewPager.OnPageChangeListener {
	private WebView webview;
	private ViewPager vp;
	private AdapterGallery adapterGallery;
	private String artid;
	/**
	 * The text fields start empty and change only through the setters below, which ignore null, so
	 * the equals("") checks in onCreate never meet null.
	 */
	private String sezione_desc = "";
	private String pagina = "";
	private String occhiello = "";
	private String titolo = "";
	private String sottoTitolo = "";
	private String firma = "";
	private String testo = "";
	private Vector<Foto> fotos;
	/**
	 * Selected gallery page, drawn as the highlighted dot; it survives recreation because onCreate
	 * clears it only when there is no saved state.
	 */
	public static int selezionata = 0;
	
	
	@Override
	protected void onDestroy() {
		if (vp != null) {
			// Detaching the adapter and dropping the references lets the pager's pages and the
			// overlay go with the activity.
			vp.setAdapter(null);
			vp = null;
		}
		if (adapterGallery != null) {
			adapterGallery = null;
		}
		super.onDestroy();
	}

	
	public Vector<Foto> getFotos() {
		return fotos;
	}


	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sfogliatore_articolo);
		
		if (Utility.isKindle("Android")) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);			
		}
		
		if (savedInstanceState == null)
			selezionata = 0;
		
		
		final Typeface formataBold          = Typeface.createFromAsset(getAssets(), "Formata_Bold.ttf");
		final Typeface helveticaCondensed   = Typeface.createFromAsset(getAssets(), "Helvetica_Condensed.ttf");
		final Typeface timesPsmt            = Typeface.createFromAsset(getAssets(), "Times_Psmt.ttf");
		
		// A missing extra gives -1, which becomes the string "-1" and closes the activity.
		artid = ""+getIntent().getIntExtra("ARTID", -1);
		
		if (artid.equals("-1"))
			finish();

		// The activity passes itself in; the text fields read further down still hold their
		// defaults unless they are set through the setters.
		DBArticolo.getContenutoArticolo(this, ""+artid);
		
		fotos = DBArticolo.getFotoArticolo(artid);
		
		// Le foto "DSH_" non fanno parte della gallery; la DSH_HEADLINE va nell'immagine del titolo
		Iterator<Foto> iFoto = fotos.iterator();
		while (iFoto.hasNext()) {
			final Foto foto = iFoto.next();
			
			// Iterator.remove is used so photos can be dropped during the loop without a
			// ConcurrentModificationException.
			if (foto.getDescrizione() != null && foto.getDescrizione().startsWith("DSH_")) {
				if (foto.getDescrizione().startsWith("DSH_HEADLINE")) {
					new Thread() {
						public void run() {
							String pathImmagine = Timone.getFolder()+FileUtility.getFileNameFromUrl(foto.getPath());
							File imagefile = new File(pathImmagine);
							if (!imagefile.exists()) {
								String urlImmagine = "http://cdn.publisher.example/_deploy//" + Timone.testata + "/" + Timone.issue + "/" + Timone.edizione + "/" + Timone.versione + "/" + foto.getPath();
								Utility.download(urlImmagine,pathImmagine, Articolo.this, "com.example.reader");
							}								
							final Bitmap b = BitmapFactory.decodeFile(pathImmagine);

							if (b != null) {							
								Articolo.this.runOnUiThread(new Runnable() {
									public void run() {
										ImageView imageView = (ImageView)findViewById(R.id.articolo_imgTitolo);
				
										// With a non-empty title, the headline picture goes into
										// the subtitle image view instead of the title one.
										if (!titolo.equals("") || titolo == null)
											imageView = (ImageView)findViewById(R.id.articolo_imgSubTitolo);
				
										imageView.setImageBitmap(b);
										imageView.setVisibility(View.VISIBLE);
									}
								});
							}
						};
					}.start();
				}
				// Every DSH_ photo is removed, including the headline, so the gallery and the dots
				// count only the others.
				iFoto.remove();
			}
		}
		
		
		TextView txtTitolo        = (TextView)findViewById(R.id.articolo_txttitolo);
		TextView txtSottotitolo   = (TextView)findViewById(R.id.articolo_txtsottotitolo);
		TextView txtSezionedesc   = (TextView)findViewById(R.id.articolo_txtsezione_desc);
		TextView txtOcchiello     = (TextView)findViewById(R.id.articolo_occhiello);
		final ViewPager viewPager = (ViewPager)findViewById(R.id.articolo_foto_gallery);
 		vp = viewPager;	
 		
 		if (fotos != null && fotos.size() > 0) {
			adapterGallery = new AdapterGallery(fotos, this);
			// With several photos the adapter is attached only after the dots are laid out, so
			// their height can become the caption offset; a single photo gets the adapter at once
			// with offset 0.
			if (fotos.size() > 1)
				aggiungiPallini(viewPager, adapterGallery, true);
			else
				viewPager.setAdapter(adapterGallery);
		}
		else {
			((View)viewPager.getParent()).setVisibility(View.GONE);
			viewPager.setVisibility(View.GONE);
			findViewById(R.id.articolo_container_fotogallery).setVisibility(View.GONE);
 		}
		webview = (WebView)findViewById(R.id.articolo_webview);

		
		// Blanking the page and clearing cache and history before loading the asset means text
		// from an earlier article cannot show.
		webview.loadUrl("about:blank");
		//cancella la cache
		webview.clearCache(true);
		//cancella la cronologia
		webview.clearHistory();

		// Nascondo la webview finche' la pagina non chiede il ridimensionamento
		webview.setVisibility(View.GONE);

		if(ScreenUtility.isNormal(this)) {
			// Normal-size screens are locked to portrait and use the smartphone page; other sizes
			// use index.html.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			webview.loadUrl("file:///android_asset/index_smart.html");
		} else {
			webview.loadUrl("file:///android_asset/index.html");
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// chiamata valida solo per API >= 16
			webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		//Controlli zoom
		webview.getSettings().setBuiltInZoomControls(false);
		//Non usa la cache
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		//Disabilita l'application cache
		webview.getSettings().setAppCacheEnabled(false);
		//Abilita il JS
		webview.getSettings().setJavaScriptEnabled(true);
		//Setto la priorita al massimo
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		//Plugin caricati solo su richiesta
		webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		// Gestione degli alert javascript della webview
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		
		// Intercetto le richieste della webview
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(final WebView view, String url) {
				super.onPageFinished(view, url);
				Log.e("PAGINA", "FINITO DI CARICARE LA PAGINA");
				final int textSize = getSharedPreferences(view.getContext().getApplicationInfo().packageName, Context.MODE_PRIVATE).getInt("ART_TEXT", 18); 
				// Backslashes are escaped first, so the quote escapes added next are not doubled;
				// for example, a"b becomes "a\"b". Newlines are already stripped, since a raw line
				// break would cut the JavaScript string literal.
				String testo = "\""+pulisciHtml(getTesto()).replace("\\","\\\\").replace("\"","\\\"").replace("\'","\\'")+"\"";
				String firma = "\""+pulisciHtml(getFirma()).replace("\\","\\\\").replace("\"","\\\"").replace("\'","\\'")+"\"";
				// Calls setTesti on the loaded page with the body, the signature and the saved
				// text size.
				final String funz = "javascript:setTesti("+testo+", "+firma+", \""+textSize+"\")";
				
				runOnUiThread(new Runnable(){
				    public void run(){
						view.loadUrl(funz);
				    }
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("dsh://article.resize/")) {
					view.setVisibility(View.VISIBLE);
				}
				// Returns true for every URL, so the page never navigates away; the resize URL
				// only reveals the WebView.
				return true;
			}
			
		});
		// Each heading is shown as plain text through Jsoup with its own typeface, and its view or
		// container is hidden when the field is empty.
		if (!titolo.equals("") || titolo == null)
			txtTitolo.setText(Jsoup.parse(titolo).text());
		else
			txtTitolo.setVisibility(View.GONE);
		
		if (!titolo.equals("") || titolo == null)
			txtTitolo.setTypeface(formataBold);

		if (!sottoTitolo.equals("") || sottoTitolo == null)
			txtSottotitolo.setText(Jsoup.parse(sottoTitolo).text().replaceAll("[\n\r]", ""));
		else
			txtSottotitolo.setVisibility(View.GONE);
		
		if (!sottoTitolo.equals("") || sottoTitolo == null)
			txtSottotitolo.setTypeface(timesPsmt);

		if (!sezione_desc.equals("") || sezione_desc == null)
			txtSezionedesc.setText(Jsoup.parse(sezione_desc).text().replaceAll("[\n\r]", ""));
		else
			findViewById(R.id.articolo_container_sezione).setVisibility(View.GONE);
		
		if (!sezione_desc.equals("") || sezione_desc == null)
			txtSezionedesc.setTypeface(formataBold);

		if (!occhiello.equals("") || occhiello == null)
			txtOcchiello.setText(Jsoup.parse(occhiello).text().replaceAll("[\n\r]", ""));
		else
			txtOcchiello.setVisibility(View.GONE);
		
		if (!occhiello.equals("") || occhiello == null)
			txtOcchiello.setTypeface(helveticaCondensed);
		
		// Iniz menu
		initMenu();
		// Iniz componente condivisione social
		SocialMedia socialMedia = new SocialMedia();
		socialMedia.initSocial(this);
		
		// Aggiorno l'icona del bottone preferito
		this.checkPreferito(findViewById(R.id.article_btn_favorites));
		
	}
	

	@Override
	public void onBackPressed() {
		// Back first closes the full-screen photo overlay, if there is one; only a second press
		// leaves the article with the slide-out animation.
		if (adapterGallery != null && adapterGallery.rl != null) {
			((ViewGroup)adapterGallery.rl.getParent()).removeView(adapterGallery.rl);
			adapterGallery.rl = null;
		}
		else {
			super.onBackPressed();
			overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
		}
	};


	/**
	 * Rebuilds the dots on each call, one per photo, and highlights the one at selezionata. With
	 * init, the row stays invisible until its first layout; then its height becomes the adapter
	 * offset before setAdapter, because instantiateItem reads offset as it builds pages.
	 */
	private void aggiungiPallini(final ViewPager mViewPager, final AdapterGallery adapterGallery, boolean init) {
		
		final LinearLayout container_pallini = (LinearLayout)findViewById(R.id.container_pallini);
		
		container_pallini.removeAllViews();
		
		if (init)
			container_pallini.setVisibility(View.INVISIBLE);
			
		for (int i=0; i<fotos.size(); i++) {
			final View p = View.inflate(getApplicationContext(), R.layout.activity_sfogliatore_pallino, null);
			container_pallini.addView(p);
			if (i == selezionata)
				p.findViewById(R.id.imageview_pallino).setBackgroundResource(R.drawable.pallino_gallery);		
		}
		
		if (init) {
			ViewTreeObserver vto = container_pallini.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			  public void onGlobalLayout() { 
				// Removed at once so this setup runs only on the first layout.
				container_pallini.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
			    container_pallini.setVisibility(View.VISIBLE);
				adapterGallery.setOffset(container_pallini.getHeight());
			    mViewPager.setAdapter(adapterGallery);
			    mViewPager.setOnPageChangeListener(Articolo.this);
			  } 
			});		
		}
	}

	
	@Override
	public void onPageScrollStateChanged(int state) {
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}


	@Override
	public void onPageSelected(int position) {
		selezionata = position; 
		// Redraws the dots only; passing false leaves the adapter and the listener as they are.
		aggiungiPallini(vp, adapterGallery, false);
	}
	
	
	private void initMenu(){
		View v = findViewById(R.id.articolo_menu);
		v.findViewById(R.id.article_btn_aminus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				SharedPreferences prefs = getSharedPreferences(v.getContext().getApplicationInfo().packageName, Context.MODE_PRIVATE);
				// Steps down by 3 and saves only if the result stays above 12: 18 goes to 15, but
				// 15 would give 12 and is rejected, so the smallest size is 15.
				int textSize = prefs.getInt("ART_TEXT", 18) - 3;
				if (textSize > 12) {
					prefs.edit().putInt("ART_TEXT", textSize).commit();
					// The page gets the new absolute size, so the same function serves both
					// buttons.
					final String funz = "javascript:increaseTextSize('"+textSize+"')";
					Articolo.this.runOnUiThread(new Runnable(){
					    public void run(){
							webview.loadUrl(funz);
					    }
					});
				}
			}			
		});
		
		v.findViewById(R.id.article_btn_aplus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				SharedPreferences prefs = getSharedPreferences(v.getContext().getApplicationInfo().packageName, Context.MODE_PRIVATE);
				// Steps up by 3 while below 30: 18, 21, 24, 27; 27 would give 30 and is rejected,
				// so the largest size is 27.
				int textSize = prefs.getInt("ART_TEXT", 18) + 3;
				if (textSize < 30) {
					prefs.edit().putInt("ART_TEXT", textSize).commit();
					final String funz = "javascript:increaseTextSize('"+textSize+"')";
					Articolo.this.runOnUiThread(new Runnable(){
					    public void run(){
							webview.loadUrl(funz);
					    }
					});
				}				
			}
		});
		
		v.findViewById(R.id.article_btn_favorites).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				// The icon is refreshed after the toggle, so it shows the new stored state.
				Articolo.this.togglePreferito();
				Articolo.this.checkPreferito(v);
			}
		});
		
		v.findViewById(R.id.article_btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the highlight happens here.
				AnimationUtility.highlight(v);
			}
		});
		
		v.findViewById(R.id.article_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				finish();
				Articolo.this.overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
			}
		});
	}


	public void togglePreferito() {
		// Removal is keyed by Timone's issue, testata and edizione together with artid, while
		// insertion passes only artid.
		if(DBPreferiti.isPreferito(this, artid)){
			DBPreferiti.eliminaPreferito(this, Timone.issue, Timone.testata, Timone.edizione, artid);
		}else{
			DBPreferiti.inserisciPreferito(this, artid);
		}
	}
	
	/**
	 * Metodo che permette di settare l'immagine di off o on del preferito
	 * @param v View generico
	 */
	public void checkPreferito(View v) {
		if(DBPreferiti.isPreferito(this, artid)){
			((ImageView)v).setImageResource(R.drawable.article_toolbar_favorites_on);
		}else{
			((ImageView)v).setImageResource(R.drawable.article_toolbar_favorites_off);
		}
	}

	public String getArtid() {
		return artid;
	}

	/**
	 * The relaxed whitelist keeps common formatting tags and drops scripts and other markup; line
	 * breaks are removed so the result can sit inside a JavaScript string.
	 */
	private static String pulisciHtml(String html) {
		return Jsoup.clean(html, Whitelist.relaxed()).replaceAll("[\n\r]", "");
	}

	
	public String getSezione_desc() {
		return sezione_desc;
	}

	
	public String getPagina() {
		return pagina;
	}

	
	public String getOcchiello() {
		return occhiello;
	}

	
	public String getTitolo() {
		return titolo;
	}

	
	public String getSottoTitolo() {
		return sottoTitolo;
	}

	
	public String getFirma() {
		return firma;
	}

	
	public String getTesto() {
		return testo;
	}

	
	/**
	 * Setters ignore null to keep the empty-string defaults; setOcchiello and setTesto also strip
	 * line breaks.
	 */
	public void setSezione_desc(String sezione_desc) {
		if (sezione_desc != null)
			this.sezione_desc = sezione_desc;
	}

	
	public void setPagina(String pagina) {
		if (pagina != null)
			this.pagina = pagina;
	}

	
	public void setOcchiello(String occhiello) {
		if (occhiello != null)
			this.occhiello = occhiello.replaceAll("[\n\r]", "");
	}

	
	public void setTitolo(String titolo) {
		if (titolo != null)
			this.titolo = titolo;
	}

	
	public void setSottoTitolo(String sottoTitolo) {
		if (sottoTitolo != null)
			this.sottoTitolo = sottoTitolo;
	}

	
	public void setFirma(String firma) {
		if (firma != null)
			this.firma = firma;
	}

	
	public void setTesto(String testo) {
		if (testo != null)
			this.testo = testo.replaceAll("[\n\r]", "");
	}
	
}
