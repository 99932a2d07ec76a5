/*
 * An Android activity that shows a side menu built from the shared `availIssues` shelf, and puts
 * the view of the chosen section into `container_edicola`. `onCreate` stores the instance in the
 * static `activity` field, because the static `apriIssue` and `callReload` methods act on it.
 * `apriItem` picks the section from the prefix of the menu item's action. Opening an issue starts
 * `LoaderSfoglio` at once when the issue is archived. Otherwise it asks `ProfiloSSO` for
 * authorization on a background thread and, when that is refused, sends the user to `Paywall`,
 * whose OK result comes back through `onActivityResult` to try again.
 */
package it.taldalor.edicolasmartphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import it.taldalor.db.DBArchivio;
import it.taldalor.edicola.ADVGoogle;
import it.taldalor.edicola.paywall.PayItem;
import it.taldalor.edicola.paywall.Paywall;
import it.taldalor.edicolasmartphone.arretrati.Arretrati;
import it.taldalor.edicolasmartphone.menu.ExpandableListMenu;
import it.taldalor.edicolasmartphone.menu.MenuBuilder;
import it.taldalor.edicolasmartphone.menu.MenuGroup;
import it.taldalor.edicolasmartphone.menu.MenuHandler;
import it.taldalor.edicolasmartphone.menu.MenuItem;
import it.taldalor.edicolasmartphone.preferiti.Preferiti;
import it.taldalor.edicolasmartphone.profilo.Profilo;
import it.taldalor.edicolasmartphone.viewIssue.ViewEdicola;
import it.taldalor.edicolasmartphone.viewIssue.ViewIssue;
import it.taldalor.models.AvailIssuesScaffale;
import it.taldalor.models.ItemScaffale;
import it.taldalor.profilo.ProfiloSSO;
import it.taldalor.profilo.ProfiloUtility;
import it.taldalor.sfogliatore.FlipConfig;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.UtilAppFlyer;
import it.taldalor.utility.UtilGoogleAnalytics;
import it.taldalor.utility.Utility;

import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Edicola extends Activity {

	/**
	 * The most recently created instance. It is set in `onCreate`, and the static methods and
	 * analytics calls depend on it.
	 */
	private static Edicola activity;
	/**
	 * The shelf shared by every instance, written by `setAvailIssues` or `reloadEdicola` and read
	 * when the menu is built. Null means no shelf has been loaded.
	 */
	private static AvailIssuesScaffale availIssues;
	private Vector<MenuGroup> menu;
	private ExpandableListMenu expandableListMenu;
	private ExpandableListView listMenu;
	private MenuHandler menuHandler;
	/**
	 * The section view now in the container. It stays null until the first section is opened, and
	 * the container is cleared only after it is set.
	 */
	private View lastInflated = null;

	@Override
	protected void onStart() {
		// Starts the analytics session and records an app launch each time the activity becomes
		// visible. `onStop` ends the session.
		UtilGoogleAnalytics.start(this);
		UtilGoogleAnalytics.avvioAPP(this, "YOUR_GA_TRACKING_ID");

		UtilAppFlyer.avvioAPP(this);

		super.onStart();
	}

	@Override
	protected void onStop() {
		UtilGoogleAnalytics.stop(this);

		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edicola);
		// Assigned before `initEdicola`, because `apriItem` sends analytics through the static
		// `activity`.
		activity = this;
		ADVGoogle.fitADVEdicola(this, R.id.container_adv, "YOUR_AD_UNIT_ID", false);
		initEdicola();
	}

	/**
	 * Inizializza la view
	 */
	public void initEdicola() {

		menuHandler = new MenuHandler(this);

		// The menu's (group, child) indexes are the positions that `apriItem` and the selection
		// setters use.
		menu = MenuBuilder.getMenu(this, availIssues);

		expandableListMenu = new ExpandableListMenu(menu, menuHandler);

		listMenu = (ExpandableListView) findViewById(R.id.edicola_menu_expandableListView);
		listMenu.setAdapter(expandableListMenu);
		// With a non-empty shelf the first item (0, 0) opens. With no shelf, item (1, 0) is
		// selected and opened instead. With a non-null but empty shelf nothing opens.
		if ((availIssues != null) && (availIssues.getItemsScaffale() != null) && (availIssues.getItemsScaffale().size() > 0)) {
			apriItem(0, 0);
		}
		if (availIssues == null) {
			expandableListMenu.setSelected_group(1);
			expandableListMenu.setSelected_child(0);
			apriItem(1, 0);
		}
	}

	/**
	 * Apre la sezione selezionata con il menu
	 */
	public void apriItem(int groupPosition, int childPosition) {
		// Both indexes must exist in `menu`. An item whose action is null leaves the container as
		// it is.
		MenuItem item = menu.get(groupPosition).getMenuItems().get(childPosition);
		FrameLayout containerEdicola = (FrameLayout) findViewById(R.id.container_edicola);
		LayoutInflater inflater = getLayoutInflater();
		if (item.getAction() != null) {
			if (lastInflated != null) {
				containerEdicola.removeAllViews();
			}
			// Actions are matched by prefix in this order, so only the first matching prefix runs.
			if (item.getAction().startsWith("WEBCHILD")) {
				// The text after the first colon names the web section, so the action must contain
				// a colon. For example, `WEBCHILD:abc` loads type `abc` and logs `ABC`.
				String action = (item.getAction().split(":"))[1];
				lastInflated = inflater.inflate(R.layout.activity_edicola_webchild_side, containerEdicola, false);
				new WebChild(this, action, lastInflated);
				UtilGoogleAnalytics.aperturaSezioni(activity, "YOUR_GA_TRACKING_ID", action.toUpperCase(Locale.ITALIAN));
				UtilAppFlyer.aperturaSezioni(activity, action.toUpperCase(Locale.ITALIAN));
			} else if (item.getAction().startsWith("WEBINFO")) {
				lastInflated = inflater.inflate(R.layout.activity_edicola_info, containerEdicola, false);
				new WebChild(this, "info", lastInflated);
				UtilGoogleAnalytics.aperturaSezioni(activity, "YOUR_GA_TRACKING_ID", "INFO");
				UtilAppFlyer.aperturaSezioni(activity, "INFO");
			} else if (item.getAction().startsWith("ARRETRATI")) {
				lastInflated = inflater.inflate(R.layout.activity_edicola_arretrati, containerEdicola, false);
				new Arretrati(this, lastInflated, false);
				UtilGoogleAnalytics.aperturaSezioni(activity, "YOUR_GA_TRACKING_ID", "ARRETRATI");
				UtilAppFlyer.aperturaSezioni(activity, "ARRETRATI");
			} else if (item.getAction().startsWith("ARCHIVIO")) {
				lastInflated = inflater.inflate(R.layout.activity_edicola_arretrati, containerEdicola, false);
				// Uses the same layout and class as `ARRETRATI`, with the flag set to true.
				new Arretrati(this, lastInflated, true);
				UtilGoogleAnalytics.aperturaSezioni(activity, "YOUR_GA_TRACKING_ID", "ARCHIVIO");
				UtilAppFlyer.aperturaSezioni(activity, "ARCHIVIO");
			} else if (item.getAction().startsWith("PREFERITI")) {
				lastInflated = inflater.inflate(R.layout.activity_preferiti, containerEdicola, false);
				new Preferiti(this, lastInflated);
				UtilGoogleAnalytics.aperturaSezioni(activity, "YOUR_GA_TRACKING_ID", "PREFERITI");
				UtilAppFlyer.aperturaSezioni(activity, "PREFERITI");
			} else if (item.getAction().startsWith("ISSUE")) {
				// issue
				ItemScaffale itemScaffale = menu.get(groupPosition).getMenuItems().get(childPosition).getItemScaffale();
				// The shelf item's type picks the view: 2 gives `ViewIssue`, 3 gives
				// `ViewEdicola`, and 5 gives `Magazine`. This branch logs no analytics.
				if (itemScaffale.getType() == 2) {
					lastInflated = inflater.inflate(R.layout.activity_edicola_multi, containerEdicola, false);
					new ViewIssue(lastInflated, itemScaffale, availIssues.getDate());
				} else if (itemScaffale.getType() == 3) {
					lastInflated = inflater.inflate(R.layout.activity_edicola_viewpager, containerEdicola, false);
					new ViewEdicola(lastInflated, itemScaffale, availIssues.getDate());
				} else if (itemScaffale.getType() == 5) {
					lastInflated = inflater.inflate(R.layout.activity_edicola_magazine, containerEdicola, false);
					new Magazine(itemScaffale, lastInflated);
				}
			} else if (item.getAction().startsWith("PROFILO")) {
				lastInflated = inflater.inflate(R.layout.activity_profilo, containerEdicola, false);
				new Profilo(this, lastInflated);
				UtilGoogleAnalytics.aperturaSezioni(activity, "YOUR_GA_TRACKING_ID", "PROFILO");
				UtilAppFlyer.aperturaSezioni(activity, "PROFILO");
			} else if (item.getAction().startsWith("REFRESH")) {
				// The dialog cannot be cancelled, so it blocks the screen until the background
				// reload dismisses it.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setTitle("Edicola Digitale");
				dialog.setCancelable(false);
				dialog.setMessage("Caricamento in corso...");
				dialog.show();
				new Thread() {
					@Override
					public void run() {
						// Keeps the dialog up for at least 3000 ms. If `initIssues` takes 1200 ms,
						// the thread sleeps the remaining 1800 ms.
						long tempoAttesa = 3000;
						long startingTime = System.currentTimeMillis();
						AvailIssuesScaffale scaffale = SplashScreen.initIssues(Edicola.this);
						// Stored before the restart, so the new instance's `initEdicola` builds
						// its menu from the reloaded shelf.
						Edicola.setAvailIssues(scaffale);
						if ((System.currentTimeMillis() - startingTime) < tempoAttesa) {
							try {
								Thread.sleep(tempoAttesa - (System.currentTimeMillis() - startingTime));
							} catch (InterruptedException e) {
							}
						}
						Edicola.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								// Restarts only when a shelf was loaded, by finishing and
								// relaunching the same intent so `onCreate` rebuilds everything.
								if (availIssues != null) {
									Intent intent = Edicola.this.getIntent();
									finish();
									startActivity(intent);
								}
							}
						});
					}
				}.start();
			}
			// `REFRESH` does not change `lastInflated`, so for that action these lines put back
			// the section that was showing.
			menuHandler.setMenuButton(lastInflated);
			containerEdicola.addView(lastInflated);
		}
	}

	/**
	 * Sets the `FlipConfig` statics first, so the viewer reads them. Always returns "OK" straight
	 * away, before any authorization finishes.
	 */
	public static String apriIssue(Activity init_activity, final String testata, final String edizione, final String issue, final String versione, final String avail_start_dttm, final String position) {

		FlipConfig.URL_DEPLOY = "http://cdn.edicola.example/_deploy/";
		FlipConfig.URL_GET_TIMONE = "http://app.edicola.example/get_timone.php";
		FlipConfig.SHARED_SECRET_PDF = "YOUR_SHARED_SECRET_PDF";

		final Activity caller_activity = init_activity;

		// An archived copy opens without asking for authorization.
		if (DBArchivio.isInArchivio(caller_activity, testata, edizione, issue, versione, "YOUR_APP_ID")) {
			apriIssue(testata, edizione, versione, issue);
		} else {
			// Reads the app version and device identifier from the static `activity`, not from the
			// caller.
			final ProfiloSSO profiloSSO = new ProfiloSSO("http://app.edicola.example/_sso/mag.php", "Android", "YOUR_APP_ID", Utility.getAppVersion(activity), UUIDHandler.getIdentifier(activity));
			profiloSSO.showProgress(caller_activity, "Edicola Digitale");
			new Thread() {
				@Override
				public void run() {
					// The authorization call runs on this worker thread. `result[0]` holds the
					// status and `result[2]` the JSON reply.
					Object[] result = profiloSSO.authorization(testata, edizione, issue, avail_start_dttm, position);
					if (result[0].equals("OK")) {
						final JSONObject jResult = (JSONObject) result[2];
						try {
							JSONObject quota = jResult.getJSONObject("result").getJSONObject("data");
							// The reply must hold `result.data.auth`, and when that is false,
							// `result.data.google` for the purchase options.
							if (quota.getBoolean("auth")) {
								caller_activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										profiloSSO.hideProgress();
										apriIssue(testata, edizione, versione, issue);
									}
								});
							} else {
								profiloSSO.hideProgress();
								caller_activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// Purchase items are keyed as testata_issue_edizione,
											// so testata A, issue 5 and edizione N give "A_5_N".
											Vector<PayItem> payItems = PayItem.getList(jResult.getJSONObject("result").getJSONObject("data").getJSONObject("google"), testata + "_" + issue + "_" + edizione);
											Paywall.setPayItems(payItems);
											// These extras carry the names that `onActivityResult`
											// reads back, so a successful purchase repeats this
											// call with the same arguments.
											Intent i = new Intent(caller_activity, Paywall.class);
											i.putExtra("issue", issue);
											i.putExtra("newspaper", testata);
											i.putExtra("version", versione);
											i.putExtra("edition", edizione);
											i.putExtra("position", position);
											i.putExtra("avail_start_dttm", avail_start_dttm);
											((Activity) caller_activity).startActivityForResult(i, Paywall.REQUEST_CODE);
										} catch (JSONException e) {
										}
									}
								});
							}
						} catch (JSONException e) {
							// When the JSON cannot be read, the progress indicator is hidden and
							// nothing opens.
							profiloSSO.hideProgress();
						}
					} else {
						// Any status other than "OK" only hides the progress indicator.
						profiloSSO.hideProgress();
					}
				}
			}.start();
		}

		return "OK";
	}

	/**
	 * Opens the viewer for the issue and finishes the static instance, so Back does not return to
	 * the newsstand. The fade transition is applied after `finish`.
	 */
	private static void apriIssue(String testata, String edizione, String versione, String issue) {
		Intent sfogliatore = new Intent(activity, LoaderSfoglio.class);
		sfogliatore.putExtra("testata", testata);
		sfogliatore.putExtra("edizione", edizione);
		sfogliatore.putExtra("issue", issue);
		sfogliatore.putExtra("versione", versione);
		activity.startActivity(sfogliatore);
		activity.finish();
		activity.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A successful `Paywall` result runs the full public `apriIssue` again, which checks the
		// archive and authorization once more. Result code 23 is handled whatever the request
		// code, and every other result only reaches `super`.
		if (resultCode == RESULT_OK) {
			if (requestCode == Paywall.REQUEST_CODE) {
				String testata = data.getStringExtra("newspaper");
				String edizione = data.getStringExtra("edition");
				String issue = data.getStringExtra("issue");
				String versione = data.getStringExtra("version");
				String position = data.getStringExtra("position");
				String avail_start_dttm = data.getStringExtra("avail_start_dttm");
				apriIssue(this, testata, edizione, issue, versione, avail_start_dttm, position);
			}
		} else if (resultCode == 23) {
			// apre la voce del menu in posizione (2, 3)
			expandableListMenu.setSelected_group(2);
			expandableListMenu.setSelected_child(3);
			apriItem(2, 3);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// When `hide()` returns true it has used the Back press. Only otherwise does the activity
		// handle Back as usual.
		if (!menuHandler.hide()) {
			super.onBackPressed();
		}

	}

	/**
	 * Loads the shelf on the calling thread and posts the restart to the UI thread, so it can be
	 * called from a background thread. The static shelf is replaced even when the load returns
	 * null.
	 */
	public void reloadEdicola() {
		availIssues = SplashScreen.initIssues(this);
		if (availIssues != null) {
			ProfiloSSO profiloSSO = new ProfiloSSO("https://app.edicola.example/_sso/mag.php", "Android", "YOUR_APP_ID", Utility.getAppVersion(this), UUIDHandler.getIdentifier(getApplicationContext()));
			// Favourites are merged with the logged-in profile before the restart, so the new menu
			// shows them.
			ProfiloUtility.mergePreferiti(this, availIssues, profiloSSO.login(this));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startActivity(Edicola.this.getIntent());
					Edicola.this.finish();
				}
			});
		}
	}

	/**
	 * Rebuilds the menu from the current shelf with a new adapter, keeping the selected group and
	 * child. When there was no adapter, the selection is (0, 0).
	 */
	public void refreshView() {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ExpandableListView listMenu = (ExpandableListView) Edicola.this.findViewById(R.id.edicola_menu_expandableListView);
					menu = MenuBuilder.getMenu(activity, availIssues);
					int selected_child = 0;
					int selected_group = 0;
					if (expandableListMenu != null) {
						selected_child = expandableListMenu.getSelected_child();
						selected_group = expandableListMenu.getSelected_group();
					}
					ExpandableListMenu adapter = new ExpandableListMenu(menu, menuHandler);
					adapter.setSelected_child(selected_child);
					adapter.setSelected_group(selected_group);
					listMenu.setAdapter(adapter);
				}
			});
		}
	}

	/**
	 * Must run before the activity is created for `initEdicola` to show the shelf.
	 */
	public static void setAvailIssues(AvailIssuesScaffale availIssues) {
		Edicola.availIssues = availIssues;
	}

	/**
	 * Does nothing until an instance has been created.
	 */
	public static void callReload() {
		if (activity != null) {
			activity.reloadEdicola();
		}
	}
}
