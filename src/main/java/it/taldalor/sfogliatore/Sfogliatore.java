/*
 * Runs the page reader as an Android activity: a CustViewPager fed by an Adapter shows the pages,
 * while the reader's state (current index, bookmark page, screen size, the live instance, the
 * pager and adapter) sits in static fields that other classes read and change. onCreate starts a
 * loader thread, starts a once-per-second timer that restarts the render service whenever
 * RenderService.mIRemoteService is null, builds the pager and jumps to a saved bookmark. On
 * rotation the index is converted between portrait and landscape numbering, where landscape items
 * group pages as 0, 1–2, 3–4 and so on, and a new adapter is attached on the UI thread. Back
 * closes overlays first; otherwise it returns to the splash screen, and destroySfoglio resets
 * every static field.
 */
package it.taldalor.sfogliatore;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import it.taldalor.edicola.ADVGoogle;
import it.taldalor.sfogliatore.flipper.CaricamentoRotazione;
import it.taldalor.sfogliatore.flipper.Menu;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.bookmark.Bookmark;
import it.taldalor.sfogliatore.flipper.bottoni.ListenerUI;
import it.taldalor.sfogliatore.flipper.funzioni.Note;
import it.taldalor.sfogliatore.flipper.funzioni.NoteSingole;
import it.taldalor.sfogliatore.flipper.funzioni.Search;
import it.taldalor.sfogliatore.flipper.preview.Preview;
import it.taldalor.sfogliatore.flipper.sfogliatore.Adapter;
import it.taldalor.sfogliatore.flipper.sfogliatore.CustViewPager;
import it.taldalor.sfogliatore.flipper.sfogliatore.GalleryChangePage;
import it.taldalor.sfogliatore.render.coda.CodaRender;
import it.taldalor.sfogliatore.render.coda.Render;
import it.taldalor.sfogliatore.render.service.RenderService;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.ScreenUtility;
import it.taldalor.utility.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class Sfogliatore extends Activity {
	/**
	 * Filled by getDisplaySize and set back to zero by destroySfoglio.
	 */
	public static int screenHeight = 0;
	public static int screenWidth = 0;
	public static double density = 0;
	public static Timone timone;
	/**
	 * Index into the pager, so its meaning depends on orientation: a portrait page number, or a
	 * landscape item counted as floor((page + 1) / 2).
	 */
	public static int CURRENT_PAGE = 0;
	/**
	 * Portrait page position of the saved bookmark; -1 means there is none.
	 */
	public static int BOOKMARK_PAGE = -1;
	public static boolean abilitaRicerca = false;
	public static boolean open = false;

	public static boolean enableCambioPagina = true;
	Caricamento caricamento;
	public static Display display;
	public static CustViewPager viewPager;
	/**
	 * Static so that a newly created reader can cancel the timer of one that was left behind.
	 */
	public static Timer checkServiceStatus;

	public static Adapter adapter;

	/**
	 * The live instance used by the static helpers (chiudiSfogliatore, refresh, RunOnUiThread),
	 * which need it to be non-null; destroySfoglio sets it to null.
	 */
	public static Sfogliatore sfogliatore;

	public static boolean isBound;

	public Menu menu;

	/***
	 * Override Primary Methods of Any Activity.*
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// onStop stops the render service, so it is started again each time the activity becomes
		// visible.
		RenderService.startService(this);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Static callers may have changed CURRENT_PAGE while the activity was paused, so the pager
		// is moved to it again.
		viewPager.setCurrentItem(CURRENT_PAGE);

		ZoomLayout.enable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null bundle means a fresh launch, so the page resets and the interstitial shows; on
		// recreation the static page is kept.
		if (savedInstanceState == null) {
			CURRENT_PAGE = 0;
			ADVGoogle.showInterstitial(this, R.layout.activity_interstitial,
					"/00000000/example/edizione-digitale/intropage");
		}
		open = true;
		if (Utility.isKindle("Android")) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		setContentView(R.layout.activity_sfogliatore);
		changeResolution(getResources().getConfiguration());
		density = getResources().getDisplayMetrics().density;

		findViewById(R.id.imgAvanti).setOnTouchListener(new ListenerUI(ListenerUI.BOTTONE_AVANTI));
		findViewById(R.id.imgIndietro).setOnTouchListener(new ListenerUI(ListenerUI.BOTTONE_INDIETRO));

		caricamento = new Caricamento(this);
		caricamento.start();
		sfogliatore = this;

		Preview.init(this);

		getDisplaySize();

		// restarts the render service whenever it is no longer bound
		final TimerTask checkAlive = new TimerTask() {
			@Override
			public void run() {
				if (!isMyServiceRunning()) {
					startService();
				}
			}
		};

		// A reader left without destroySfoglio still has its timer: only one runs.
		if (checkServiceStatus != null)
			checkServiceStatus.cancel();
		checkServiceStatus = new Timer();
		// The first check runs at once, then every 1000 ms until destroySfoglio or onDestroy cancels
		// the timer.
		checkServiceStatus.scheduleAtFixedRate(checkAlive, 0, 1000);

		creaViewPager();
		// The bookmark holds a portrait page, so in landscape it is mapped to its item, e.g. page
		// 4 gives floor(5 / 2) = 2. This must follow creaViewPager, because viewPager is used
		// here.
		if (BOOKMARK_PAGE != -1) {
			if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				CURRENT_PAGE = (int) Math.floor((BOOKMARK_PAGE + 1f) / 2f);
				viewPager.setCurrentItem(CURRENT_PAGE);
			} else {
				CURRENT_PAGE = BOOKMARK_PAGE;
				viewPager.setCurrentItem(CURRENT_PAGE);
			}
		}

		menu = new Menu(this);

		// The extra ad fitting is applied only on screens that ScreenUtility does not class as
		// normal; onConfigurationChanged repeats it after rotation.
		if (!ScreenUtility.isNormal(this)) {
			ADVGoogle.fitADVSfogliatore(this, R.id.sfogliatore_adv, R.id.sfogliatore_adv_bottom_big);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Called after a rotation, when getOrientation already reports the new orientation. Into
	 * landscape, page 3 becomes floor(4 / 2) = 2; back to portrait, item 2 becomes max(4 − 1, 0) =
	 * 3 and item 0 stays 0. Page 4 also becomes item 2 and returns as page 3, the first page of
	 * that item.
	 */
	private void checkOrientation() {
		if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			CURRENT_PAGE = (int) Math.floor((CURRENT_PAGE + 1f) / 2f);
		} else {
			CURRENT_PAGE = (int) Math.max(Math.floor(CURRENT_PAGE * 2f) - 1, 0);
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	public void onBackPressed() {
		// The || chain stops at the first closer that returns true, so one back press closes only
		// one overlay and the later ones are not tried.
		if (Search.chiudiRicerca(this) || Note.nascondiMaschera() || ADVGoogle.hideInstertistial(this)
				|| NoteSingole.nascondiMaschera(this)) {
			return;
		}
		if (Preview.isVisible()) {
			Preview.nascondi();
		} else {
			// The splash screen is started and the activity finished before the static state is
			// cleared.
			chiudiSfogliatore();
			destroySfoglio();
			
			super.onBackPressed();
		}
	}

	/**
	 * Works on the stored instance, not on a caller, so it can be called from static code only
	 * while sfogliatore is set.
	 */
	public static void chiudiSfogliatore() {
		Intent starter = new Intent(sfogliatore.getApplicationContext(), SplashScreen.class);
		sfogliatore.startActivity(starter);
		sfogliatore.finish();
		sfogliatore.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
	}

	private void creaViewPager() {
		viewPager = (CustViewPager) findViewById(R.id.pager);
		viewPager.setActivity(this);
		adapter = new Adapter(this.getApplicationContext(), this);
		adapter.notifyDataSetChanged();
		viewPager.setAdapter(adapter);
		// Must follow setAdapter, because refreshBottoni compares the index with
		// adapter.getCount().
		refreshBottoni();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * Called only when the activity handles the change itself, so the views and static state
	 * survive the rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		viewPager = (CustViewPager) findViewById(R.id.pager);

		adapter.notifyDataSetChanged();

		super.onConfigurationChanged(newConfig);
		CaricamentoRotazione.mostra(this);
		// The index conversion and the new Adapter are done off the UI thread; the pager is
		// touched only inside runOnUiThread, and the rotation overlay hides after the new adapter
		// is in place.
		Thread t = new Thread() {

			public void run() {
				checkOrientation();
				viewPager.setActivity(Sfogliatore.this);
				adapter = new Adapter(Sfogliatore.this.getApplicationContext(), Sfogliatore.this);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (!ScreenUtility.isNormal(Sfogliatore.this)) {
							ADVGoogle.fitADVSfogliatore(Sfogliatore.this, R.id.sfogliatore_adv,
									R.id.sfogliatore_adv_bottom_big);
						}
						adapter.notifyDataSetChanged();
						viewPager.setAdapter(adapter);
						viewPager.setCurrentItem(CURRENT_PAGE);
						refreshBottoni();
						CaricamentoRotazione.nascondi();
					}

				});
			}
		};
		t.start();

	}

	/***
	 * End of Override Primary Methods.*
	 */

	public static void setCurrentPage(int pagina) {
		CURRENT_PAGE = pagina;
	}

	public void getDisplaySize() {
		display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}

	public static int getCurrentPage() {
		return CURRENT_PAGE;

	}

	public void changeResolution(Configuration config) {
		getDisplaySize();
	}

	/**
	 * Finds the child page whose position maps to CURRENT_PAGE and passes the direction to it. In
	 * landscape a non-zero position is mapped with integer division, e.g. 3 gives 3 / 2 + 1 = 2.
	 * Only the first match is used; with no match nothing happens.
	 */
	public static void CambioBottoni(int direzione) {

		for (int i = 0; i < viewPager.getChildCount(); i++) {
			int position = ((ZoomLayout) viewPager.getChildAt(i)).position;
			if (adapter.isLandScape() && position != 0)
				position = (position / 2) + 1;
			if (position == Sfogliatore.CURRENT_PAGE) {
				((ZoomLayout) viewPager.getChildAt(i)).cambiaPagina(direzione);
				break;
			}
		}

	}

	public void CambiaPagina(int direzione) {

		// The step is counted in pager items, so in landscape +1 moves a whole item.
		impostaPagina(CURRENT_PAGE + direzione);
	}

	/**
	 * Takes a portrait page number; in landscape page 5 goes to item floor(6 / 2) = 3.
	 */
	public void CambiaPaginaReal(int nPagina) {
		if (adapter.isLandScape())
			impostaPagina((int) Math.floor((nPagina + 1f) / 2f));
		else
			impostaPagina(nPagina);
	}

	public static void impostaPagina(int nPagina) {
		viewPager.setCurrentItem(nPagina, true);
	}

	/**
	 * Back hides on index 0 and forward hides on the last item, when CURRENT_PAGE + 1 equals
	 * getCount().
	 */
	public void refreshBottoni() {

		if (adapter != null) {
			toggleVis(R.id.imgIndietro, CURRENT_PAGE != 0, true);
			toggleVis(R.id.imgAvanti, CURRENT_PAGE + 1 != adapter.getCount(), false);
		}
	}

	public void refreshSelezionata(boolean visible) {
		if (adapter != null) {
			visualizzaBottoni(R.id.imgIndietro, visible, true);
			visualizzaBottoni(R.id.imgAvanti, visible, false);
		}
	}

	/**
	 * Animates only a real change: slide in when the button was hidden, is to be shown and
	 * CustViewPager.getAbilitato() is true; slide out when it was visible and is to be hidden. The
	 * visibility is set in every case, so a button can appear without animation.
	 */
	public void toggleVis(int id, boolean visibilita, boolean sinistra) {
		ImageView vIMG = (ImageView) findViewById(id);

		if (vIMG.getVisibility() != View.VISIBLE && visibilita && CustViewPager.getAbilitato()) {

			if (sinistra)
				vIMG.startAnimation(AnimationUtility.moveInLeft());
			else if (!sinistra)
				vIMG.startAnimation(AnimationUtility.moveInRight());

		} else if (vIMG.getVisibility() != View.INVISIBLE && !visibilita) {
			if (sinistra)
				vIMG.startAnimation(AnimationUtility.moveOutLeft());
			else if (!sinistra)
				vIMG.startAnimation(AnimationUtility.moveOutRight());
		}
		vIMG.setVisibility(visibilita ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The animation direction and the final visibility both follow CustViewPager.getAbilitato().
	 */
	public void visualizzaBottoni(int id, boolean visibilita, boolean sinistra) {
		ImageView vIMG = (ImageView) findViewById(id);

		if (!CustViewPager.getAbilitato()) {
			if (sinistra) {
				vIMG.startAnimation(AnimationUtility.moveOutLeft());
			} else if (!sinistra)
				vIMG.startAnimation(AnimationUtility.moveOutRight());
		} else {
			if (sinistra) {
				vIMG.startAnimation(AnimationUtility.moveInLeft());
			} else if (!sinistra)
				vIMG.startAnimation(AnimationUtility.moveInRight());
		}
		vIMG.setVisibility(CustViewPager.getAbilitato() ? View.VISIBLE : View.INVISIBLE);
	}

	public void destroy() {
		// Lets StartTimone close a reader through onDestroy from outside the activity.
		onDestroy();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also closed without destroySfoglio: the timer of the current reader stops with it.
		if (sfogliatore == this && checkServiceStatus != null) {
			checkServiceStatus.cancel();
			checkServiceStatus = null;
		}
	}

	/***
	 * Clear all Static Fields on Popback to the Splashscreen.*
	 */
	public void destroySfoglio() {
		Preview.destroy();
		// The timer is stopped before the service is unbound, so it cannot start the service again
		// during teardown.
		if (checkServiceStatus != null) {
			checkServiceStatus.cancel();
			checkServiceStatus.purge();
			checkServiceStatus = null;
		}
		if (caricamento != null) {
			caricamento.interrupt();
			caricamento = null;
		}

		open = false;
		menu.drawingCanvas.enableDraw(false);
		ZoomLayout.selezionata = null;
		// Exceptions while resetting the pager are swallowed so that the rest of the teardown
		// still runs.
		try {
			if (viewPager != null) {
				if (viewPager.getAdapter() != null)
					viewPager.getAdapter().notifyDataSetChanged();
				viewPager.setCurrentItem(0, true);
			}
		} catch (Exception e) {
		}
		RenderService.unbindService(this);

		CodaRender.clearQueue();

		int childCount = viewPager.getChildCount();
		// Each page's worker tasks are interrupted and its content cleared before the adapter is
		// detached.
		for (int i = 0; i < childCount; i++) {
			final ZoomLayout zoomlayout = (ZoomLayout) viewPager.getChildAt(i);
			if (zoomlayout.task1 != null)
				zoomlayout.task1.interrupt();
			if (zoomlayout.task2 != null)
				zoomlayout.task2.interrupt();
			zoomlayout.clear();
		}

		if (viewPager != null)
			viewPager.setAdapter(null);
		adapter = null;
		display = null;
		timone = null;
		// The statics return to their declared starting values, so the next reader starts from
		// page 0 with no bookmark.
		screenHeight = 0;
		screenWidth = 0;
		density = 0;
		CURRENT_PAGE = 0;
		BOOKMARK_PAGE = -1;
		abilitaRicerca = false;
		sfogliatore = null;
		open = false;
		if (menu != null) {
			menu.destroy();
			menu = null;
		}
		System.gc();
	}

	/**
	 * Three cases: the bookmark is on the current page, so it is removed; a bookmark exists
	 * elsewhere, so it is replaced by the current page; there is none, so the current page is
	 * saved. The stored value is the page layout's position, not CURRENT_PAGE.
	 */
	public void toggleBookmark() {
		boolean esisteBookmark = Bookmark.existBookmark(this, Timone.testata, Timone.edizione, Timone.issue);
		boolean paginaBookmark = GalleryChangePage.findZoomlayout(Sfogliatore.CURRENT_PAGE).position == BOOKMARK_PAGE;

		if (paginaBookmark && esisteBookmark) {
			// rimuovi quello esistente
			Bookmark.deleteBookmark(this, Timone.testata, Timone.edizione, Timone.issue);
			Sfogliatore.BOOKMARK_PAGE = -1;

		} else if (!paginaBookmark && esisteBookmark) {
			// rimuovi quello esistente e memorizza quello nuovo
			Bookmark.deleteBookmark(this, Timone.testata, Timone.edizione, Timone.issue);
			Sfogliatore.BOOKMARK_PAGE = GalleryChangePage.findZoomlayout(Sfogliatore.CURRENT_PAGE).position;
			Bookmark.salvaBookmark(this, Timone.testata, Timone.edizione, Timone.issue, BOOKMARK_PAGE);

		} else if (!esisteBookmark) {
			// memorizza il bookmark effettivo
			Sfogliatore.BOOKMARK_PAGE = GalleryChangePage.findZoomlayout(Sfogliatore.CURRENT_PAGE).position;
			Bookmark.salvaBookmark(this, Timone.testata, Timone.edizione, Timone.issue, BOOKMARK_PAGE);
		}
		// Redraws the pages so that the bookmark change shows.
		refresh();
	}

	public void refreshUiThread() {
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < viewPager.getChildCount(); i++) {
					final ZoomLayout zoomlayout = (ZoomLayout) viewPager.getChildAt(i);
					zoomlayout.invalidate();
				}
			}
		});
	}

	public static void refresh() {
		sfogliatore.refreshUiThread();
	}

	public static void RunOnUiThread(Runnable runnable) {
		sfogliatore.runOnUiThread(runnable);
	}

	/**
	 * Methods for testing service.
	 */

	private boolean isMyServiceRunning() {

		// Checks the bound handle, not the process: a null handle counts as not running, and the
		// timer then restarts the service.
		return RenderService.mIRemoteService != null;
	}

	private void startService() {
		RenderService.startService(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The Render service is stopped by explicit class name, and RenderService is stopped as
		// well.
		Intent intent = new Intent(Sfogliatore.this, Render.class);
		intent.setClassName(getApplicationContext(), "it.taldalor.sfogliatore.render.coda.Render");
		stopService(intent);
		RenderService.stopService(this);

	}
}
