/*
 * Runs the newsstand screen: onCreate builds the shelf list and the pager from the static
 * availIssues, then a five-second timer switches between the online and offline layouts as
 * connectivity changes, reloading issues when the network comes back. Opening an issue goes
 * through the static apriIssue: archived issues open at once, others are authorised on a
 * background thread and either opened or sent to Paywall. The Paywall result comes back through
 * onActivityResult, which retries the same open. The static activity field lets other screens
 * reach the live instance, so apriIssue and callReload depend on onCreate having run first.
 */
package it.taldalor.edicola;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.taldalor.amazon.AmazonPayment;
import it.taldalor.db.DBArchivio;
import it.taldalor.edicola.pager.AdapterPager;
import it.taldalor.edicola.pager.PagerListener;
import it.taldalor.edicola.pager.ViewPagerEdicola;
import it.taldalor.edicola.paywall.PayItem;
import it.taldalor.edicola.paywall.Paywall;
import it.taldalor.edicola.scaffale.AdapterScaffale;
import it.taldalor.edicola.scaffale.HListView;
import it.taldalor.edicola.speciali.Speciali;
import it.taldalor.models.AvailIssuesScaffale;
import it.taldalor.models.ItemScaffale;
import it.taldalor.profilo.ProfiloSSO;
import it.taldalor.profilo.ProfiloUtility;
import it.taldalor.sfogliatore.FlipConfig;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.UtilAppFlyer;
import it.taldalor.utility.UtilGoogleAnalytics;
import it.taldalor.utility.Utility;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Edicola extends Activity
{
	// ultimaIssue[0]=testata; ultimaIssue[1]=edizione; ultimaIssue[2]=issue; ultimaIssue[3]=versione
	private static String[] ultimaIssue = new String[4];
	
	/**
	 * Set in onCreate to the latest instance; callReload, setDate and the private apriIssue reach
	 * the screen through it.
	 */
	public static Edicola activity;
	/**
	 * Replaced by every reload; initEdicola does nothing while it is null or its shelf is empty.
	 */
	private static AvailIssuesScaffale availIssues;
	public static final int REQUEST_REFRESH=1;
	
	/**
	 * True only between onResume and onPause; the connectivity task skips all checks while it is
	 * false, so a screen in the background never reloads.
	 */
	private boolean edicolaAperta = false;
	private Timer checkConnectivity;
	private TimerTask taskConnectivity;
	
	/**
	 * Read on the timer thread and written from both the timer and the UI thread; onCreate
	 * overwrites the initial true.
	 */
	private boolean online = true;

	private TextView textDate;

	@Override
	protected void onStart()
	{
		// Paired with the stop call in onStop, so analytics tracking covers only the time the
		// screen is started.
		UtilGoogleAnalytics.start(this);
		UtilGoogleAnalytics.avvioAPP(this, "UA-00000000-0");

        // Uses the static activity, which is already set because onStart always runs after
        // onCreate.
        UtilAppFlyer.avvioAPP(activity);

		AmazonPayment.initiateGetUserIdRequest();
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		UtilGoogleAnalytics.stop(this);
		super.onStop();
	}
	
	public boolean isOnline()
	{return online;}

	public static AvailIssuesScaffale getAvailIssues()
	{return availIssues;}

	public static void setAvailIssues(AvailIssuesScaffale availIssues)
	{ Edicola.availIssues = availIssues; }

	// =========================================================================================================================
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AmazonPayment.registerObserver(this);
		
		// Must be assigned before initEdicola and the restore dialog below, which rely on the
		// static field.
		Edicola.activity = this;
		
		setContentView(R.layout.activity_edicola);
		
		// The live button is hidden here, although EdicolaBottoni still attaches its listener.
		findViewById(R.id.edicola_button_live).setVisibility(View.GONE);
		
		initEdicola(savedInstanceState);
		
		// On a fresh launch the caller's ONLINE extra decides the mode, defaulting to true; after
		// a recreate the current connection is checked instead.
		if(savedInstanceState==null)
		{
			online=getIntent().getBooleanExtra("ONLINE", true);
		}else
		{online=Utility.isConnected(getApplicationContext());}
		
		// gestione della connessione internet
		// gestione bottoni
		
		timerCheck();
		// Must come after online is assigned, because the layout it shows depends on that flag.
		refreshView();
		new EdicolaBottoni(this);
		ADVGoogle.fitADVEdicola(this, R.id.edicola_adv, "/0000/example-magazine/edizione-digitale/footer", true);

		// modulo recupero ordini
		if(Utility.isKindle("Android"))
		{
			SharedPreferences prefs=activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
			// The restore prompt appears at most once: RESTORE defaults to true and is set to
			// false as soon as the dialog is shown, whatever the user picks.
			if(prefs.getBoolean("RESTORE", true))
			{
				AlertDialog.Builder builder=new AlertDialog.Builder(activity);
				builder.setPositiveButton("Continua", new DialogInterface.OnClickListener()
				{
					
					public void onClick(DialogInterface dialog, int which)
					{
						AmazonPayment.restore();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					
					public void onClick(DialogInterface dialog, int which)
					{dialog.dismiss();}
				});
				
				AlertDialog alertDialog=builder.create();
				alertDialog.setTitle("Example Magazine");
				alertDialog.setMessage("Vuoi ripristinare i tuoi abbonamenti?");
				alertDialog.show();
				prefs.edit().putBoolean("RESTORE", false).commit();
			}
		}
		
		// reset parameters
		AdapterEdizioni.posizioniSelezionate=new HashMap<>();
		// Selections kept in static state outlive the activity, so both the edition map and the
		// shelf position are reset to start at the first item.
		AdapterScaffale.setPosizioneSelezionata(0);
	}
	
	// metodo per gestire l'edicola nel caso online/offline
	private void refreshView()
	{
		// Online shows the shelf container and enables the profile icon; offline hides the
		// container, dims the icon to alpha 100 of 255 and shows a tappable offline panel that
		// retries the load.
		if(online)
		{
			findViewById(R.id.edicola_container).setVisibility(View.VISIBLE);
			ImageView imgView=((ImageView) findViewById(R.id.edicola_icon_profilo));
			imgView.setAlpha(255);
			imgView.setEnabled(true);
			findViewById(R.id.edicola_offline).setVisibility(View.GONE);
		}else
		{
			findViewById(R.id.edicola_container).setVisibility(View.GONE);
			ImageView imgView=((ImageView) findViewById(R.id.edicola_icon_profilo));
			imgView.setAlpha(100);
			imgView.setEnabled(false);
			
			final View edicolaOffline=findViewById(R.id.edicola_offline);
			edicolaOffline.setVisibility(View.VISIBLE);
			edicolaOffline.setOnClickListener(new View.OnClickListener()
			{
				
				public void onClick(View v)
				{
					AnimationUtility.highlight(v);
					
					// Stops the periodic task so that it cannot call initIssues at the same time
					// as this manual reload.
					taskConnectivity.cancel();
					final ProgressDialog progress=ProgressDialog.show(Edicola.this, "Example Magazine", "Caricamento...", true);
					progress.show();
					(new Thread()
					{
						public void run()
						{
							// give a minimum load threshold
							long startingTime=System.currentTimeMillis();
							reloadEdicola();
							// Pads the wait to at least 2000 ms: a reload taking 500 ms sleeps
							// 1500 ms more, while one taking 2500 ms does not sleep.
							long differenza=System.currentTimeMillis()-startingTime;
							if(differenza<2000)
							{
								try
								{Thread.sleep(2000-differenza);}catch(InterruptedException e)
								{e.printStackTrace();}
							}
							// the cancelled task cannot run again: a new timer takes it up
							checkConnectivity.cancel();
							// Clearing the reference is what lets timerCheck build a new timer,
							// since it returns early while one exists.
							checkConnectivity=null;
							timerCheck();
							progress.dismiss();
						}
						
					}).start();
					
				}
			});
		}
	}
	
	/**
	 * Static entry point for other screens; does nothing before an instance exists, and runs
	 * reloadEdicola on the calling thread.
	 */
	public static void callReload()
	{
		if(activity!=null)
		{
			activity.reloadEdicola();
		}
	}
	
	/**
	 * Fetches issues and logs in on the calling thread, which is a worker thread in the offline
	 * retry, then posts the rebuild to the UI thread. When initIssues returns null, the views and
	 * the online flag stay as they were.
	 */
	public void reloadEdicola()
	{
		// call splash to init e ad integrate the AvailIssues
		availIssues=SplashScreen.initIssues(this);
		if(availIssues!=null)
		{
			// Send Prof-SSO and get Profilo
			ProfiloSSO profiloSSO=new ProfiloSSO("https://magazine.example/_sso/mag.php", "Android", "it.telnomex.cottoemangiatoandr", Utility.getAppVersion(this), UUIDHandler.getIdentifier(getApplicationContext()));
			// Favourites from the login reply are merged into the freshly loaded issues before the
			// views are rebuilt.
			ProfiloUtility.mergePreferiti(this, availIssues, profiloSSO.login(this));
			online=true;
			runOnUiThread(new Runnable()
			{
				
				public void run()
				{
					initEdicola(null);
					refreshView();
				}
			});
		}
	}
	
	public static void setDate(String data)
	{
		if(activity!=null&&activity.textDate!=null)
		{
		}
	}
	
	/**
	 * Builds the shelf and the pager from availIssues; reloads pass null, and the bundle is never
	 * read.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initEdicola(Bundle bundle)
	{
		if(availIssues!=null&&availIssues.getItemsScaffale().size()>0)
		{
			textDate=(TextView) findViewById(R.id.edicola_text_date);
			
			ViewPagerEdicola viewPager=(ViewPagerEdicola) findViewById(R.id.edicola_pager);
			
			// listener scaffale
			final View vlistView=findViewById(R.id.edicola_horizontal_listview);
			
			// Binding Slider
			final AdapterScaffale adapterScaffale=new AdapterScaffale(this, availIssues);
			
			// The selection restarts at position 0 on every rebuild, before the horizontal list
			// scrolls to it.
			AdapterScaffale.setPosizioneSelezionata(0);
			
			// Binding Scaffale
			if(vlistView!=null)
			{
				// The horizontal list exists only in some layouts; otherwise the vertical ListView
				// is used and gets its clicks through setScaffaleListener.
				HListView listView=(HListView) findViewById(R.id.edicola_horizontal_listview);
				listView.setViewPager(viewPager);
				listView.setAdapter(adapterScaffale,this);
				adapterScaffale.setListView(listView);
				listView.scrollTo(AdapterScaffale.getPosizioneSelezionata());
			}else
			{
				ListView listView=(ListView) findViewById(R.id.edicola_listview);
				listView.setAdapter(adapterScaffale);
				setScaffaleListener(listView, adapterScaffale, viewPager);
				adapterScaffale.setListView(listView);
			}
			
			// Only type 3 items feed the pager; if there are several, each replaces the pager
			// adapter and the dots, so the last one wins.
			for(final ItemScaffale item : availIssues.getItemsScaffale())
			{
				if(item.getType()==3)
				{
					// Set Promo
					WebView webPromo=(WebView) findViewById(R.id.itempager_img_promo);
					if(webPromo!=null)
					{
						// A promo value of 0 hides the web view; any other value loads the promo
						// URL with JavaScript enabled over a transparent background.
						if(item.getPromo()==0)
						{
							webPromo.setVisibility(View.GONE);
						}else
						{
							webPromo.getSettings().setJavaScriptEnabled(true);
							webPromo.setBackgroundColor(Color.TRANSPARENT);
							webPromo.loadUrl(item.getPromo_url());
						}
					}
					
					final AdapterPager adapterPager=new AdapterPager(item, adapterScaffale);
					viewPager.setAdapter(adapterPager);
					
					// Remove Child presenti nel LinearLayout
					final LinearLayout linearLayout=((LinearLayout) findViewById(R.id.container_pallini));
					// Clears the dots from the previous build so that a rebuild does not add a
					// second set.
					linearLayout.removeAllViews();
					
					viewPager.setOnPageChangeListener(new PagerListener(adapterScaffale, adapterPager, (LinearLayout) findViewById(R.id.container_pallini)));
					
						Resources r=linearLayout.getResources();
						// Each dot is a square of the pallini_edicola dimension, with the same
						// size as its right margin, so 8px dots sit 8px apart.
						int px=(int) r.getDimension(R.dimen.pallini_edicola);
						final LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(px, px);
						lp.rightMargin=px;
						if(adapterPager!=null)
						{
							// Posted to run later on the UI thread. It adds one dot per pager
							// page, the first white for the page shown and the rest grey.
							linearLayout.post(new Runnable()
							{
								
								public void run()
								{
									for(int i=0;i<adapterPager.getCount();i++)
									{
										ImageView imageView=new ImageView(linearLayout.getContext());
										imageView.setLayoutParams(lp);
										if(i==0)
										{imageView.setImageResource(R.drawable.pallino_edicola_bianco);}else
										{imageView.setImageResource(R.drawable.pallino_edicola_grigio);}
										linearLayout.addView(imageView);
									}
								}
							});
						}

				}
			}
			
		}
	}//initEdicola

	// controllo connessione internet
	private void timerCheck()
	{
		// Keeps a single timer; the offline retry nulls the field to get a fresh one.
		if(checkConnectivity==null)
		{
			taskConnectivity=new TimerTask()
			{
				
				public void run()
				{
					// Each tick compares the real connection with the online flag. A regained
					// connection reloads issues and rebuilds the views; a lost one only switches
					// to the offline layout. If initIssues returns null, the flag stays false and
					// the next tick tries again.
					if(edicolaAperta)
					{
						if(Utility.isConnected(getApplicationContext())&&!isOnline())
						{
							availIssues=SplashScreen.initIssues(Edicola.this);
							if(availIssues!=null)
							{
								online=true;
								runOnUiThread(new Runnable()
								{
									
									public void run()
									{
										initEdicola(null);
										refreshView();
									}
								});
							}
						}else if(isOnline()&&!Utility.isConnected(getApplicationContext()))
						{
							online=false;
							runOnUiThread(new Runnable()
							{
								
								public void run()
								{refreshView();}
							});
						}
					}
				}
			};
			
			// timer ogni 5 sec
			checkConnectivity=new Timer();
			// The first check runs after 5000 ms, then every 5000 ms.
			checkConnectivity.scheduleAtFixedRate(taskConnectivity, 5000, 5000);
		}
	}
	
	protected void onPause()
	{
		edicolaAperta=false;
		super.onPause();
	}
	
	protected void onResume()
	{
		edicolaAperta=true;
		super.onResume();
	}

	/**
	 * Both helpers get the saved issue in the order testata, SKU, issue, edizione.
	 */
	public static void sendAcquisto(Activity activity, String SKU)
	{
		if(activity!=null&&SKU!=null&&ultimaIssue!=null)
		{
			UtilGoogleAnalytics.acquisto(activity, "UA-00000000-0", ultimaIssue[0], SKU, ultimaIssue[2], ultimaIssue[1]);
			UtilAppFlyer.acquisto(activity, ultimaIssue[0], SKU, ultimaIssue[2], ultimaIssue[1]);
		}
	}

	public static void setUltimaIssue(String testata, String edizione, String issue, String versione)
	{ ultimaIssue = new String[]{testata,edizione,issue,versione}; }

	// riapre l'ultima issue richiesta tramite paywall
	private static Runnable apriIssuePaywall;

	/**
	 * Replays the last open that was blocked by the paywall, rerunning authorisation with the same
	 * arguments; it does nothing before a paywall has been shown.
	 */
	public static void apriUltimaIssue()
	{
		if (apriIssuePaywall != null && apriIssuePaywall instanceof Runnable) apriIssuePaywall.run();
	}

	/**
	 * Always returns OK at once. Archived issues open synchronously; others open later from a
	 * background thread. The optional trailing activity is finished only after an authorised open.
	 */
	public static String apriIssue(final Activity caller_activity, final String testata, final String edizione, final String issue, final String versione, final String avail_start_dttm, final String position, final Activity... activities)
	{
		// Overwrites the static FlipConfig values on every call, before either open path runs.
		FlipConfig.URL_DEPLOY = "http://cdn.example/_deploy/";
		FlipConfig.URL_GET_TIMONE = "http://magazine.example/get_timone.php";
		FlipConfig.SHARED_SECRET_PDF = "SHARED_SECRET_PLACEHOLDER";

		// Issues already in the local archive skip authorisation entirely.
		if(DBArchivio.isInArchivio(caller_activity, testata, edizione, issue, versione, "it.telnomex.cottoemangiatoandr"))
		{
			apriIssue(testata, edizione, versione, issue);
		}else
		{
			final ProfiloSSO profiloSSO=new ProfiloSSO("http://magazine.example/_sso/mag.php", "Android", "it.telnomex.cottoemangiatoandr", Utility.getAppVersion(activity), UUIDHandler.getIdentifier(activity));
			profiloSSO.showProgress(caller_activity, "Example Magazine");
			
			(new Thread()
			{
				public void run()
				{
					final Object[] result=profiloSSO.authorization(testata, edizione, issue, avail_start_dttm, position);
					// result[0] holds the status and result[2] the JSON reply; any status other
					// than OK only hides the progress.
					if(result[0].equals("OK"))
					{
						final JSONObject jResult=(JSONObject) result[2]; // returned object
						try
						{
							// When auth is true the issue opens. When it is false, the offers in
							// data become PayItems from the amazon block on Kindle or the google
							// block otherwise, keyed as testata_issue_edizione.
							if(jResult.getJSONObject("result").getJSONObject("data").getBoolean("auth"))
							{
								caller_activity.runOnUiThread(new Runnable()
								{
									
									public void run()
									{
										profiloSSO.hideProgress();
										apriIssue(testata, edizione, versione, issue);
										if (activities.length>0 && activities[0]!=null) activities[0].finish();
									}
								});
							}else
							{
								profiloSSO.hideProgress();
								
								caller_activity.runOnUiThread(new Runnable()
								{
									
									public void run()
									{
										try
										{
											Vector<PayItem> payItems;
											if(Utility.isKindle("Android"))
											{
												payItems=PayItem.getList(jResult.getJSONObject("result").getJSONObject("data")
														.getJSONObject("amazon"), testata+"_"+issue+"_"+edizione);
											}else
											{// if GOOGLE
												payItems=PayItem.getList(jResult.getJSONObject("result").getJSONObject("data")
														.getJSONObject("google"), testata+"_"+issue+"_"+edizione);
											}
											Paywall.setPayItems(payItems);
											// Paywall gets every value needed to repeat the call,
											// and onActivityResult reads them back under the same
											// keys.
											Intent intent=new Intent(caller_activity, Paywall.class);
											intent.putExtra("issue", issue);
											intent.putExtra("newspaper", testata);
											intent.putExtra("edition", edizione);
											intent.putExtra("version", versione);
											intent.putExtra("position", position);
											intent.putExtra("avail_start_dttm", avail_start_dttm);
											caller_activity.startActivityForResult(intent, Paywall.REQUEST_CODE);
											setUltimaIssue(testata, edizione, issue, versione);

											// funzione per open issue paywall
											apriIssuePaywall = new Runnable() {
												@Override
												public void run() {
													apriIssue(caller_activity,testata,edizione,issue,versione,avail_start_dttm,position,activities);
												}
											};
										}catch(JSONException e1)
										{}
									}
								});
							}
						}catch(JSONException e)
						{profiloSSO.hideProgress();}
					}else
					{profiloSSO.hideProgress();}
				}
			}).start();
		}
		return "OK";
	}
	
	/**
	 * Needs Edicola.activity to be set; the newsstand finishes itself so the reader replaces it,
	 * with a fade transition.
	 */
	private static void apriIssue(String testata, String edizione, String versione, String issue)
	{
		Intent intent=new Intent(Edicola.activity, LoaderSfoglio.class);
		intent.putExtra("testata", testata);
		intent.putExtra("edizione", edizione);
		intent.putExtra("issue", issue);
		intent.putExtra("versione", versione);
		Edicola.activity.startActivity(intent);
		Edicola.activity.finish();
		Edicola.activity.overridePendingTransition(R.animator.fade_in,R.animator.fade_out);
	}
	
	protected void onDestroy()
	{
		// Stops further connectivity ticks once the screen is destroyed.
		if(activity!=null&&activity.checkConnectivity!=null)
		{
			activity.checkConnectivity.cancel();
			activity.checkConnectivity.purge();
		}
		super.onDestroy();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode==Activity.RESULT_OK){
			// After a successful payment the same issue is requested again, going through
			// authorisation once more, and this activity is passed so it can be finished.
			if(requestCode==Paywall.REQUEST_CODE)
			{
				final String newspaper=data.getStringExtra("newspaper");
				final String edition=data.getStringExtra("edition");
				final String issue=data.getStringExtra("issue");
				final String versione=data.getStringExtra("version");
				final String position=data.getStringExtra("position");
				final String avail_start_dttm=data.getStringExtra("avail_start_dttm");
				apriIssue(Edicola.this,newspaper,edition,issue,versione,avail_start_dttm, position, this);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setScaffaleListener(ListView listView, final AdapterScaffale adapterScaffale, final ViewPager viewPager)
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
			{
				scaffaleClick(position, viewPager, adapterScaffale);
			}
		});
	}
	
	/**
	 * Type 5 opens Magazine with the weblink fields, type 2 opens Speciali with the whole item,
	 * and other types do nothing here.
	 */
	public void scaffaleClick(int position, final ViewPager viewPager, final AdapterScaffale adapterScaffale)
	{
		ItemScaffale itemScaffale=(ItemScaffale) adapterScaffale.getItem(position);
		
		if(itemScaffale.getType()==5)
		{
			Intent intentMagazine=new Intent(viewPager.getContext(), Magazine.class);
			intentMagazine.putExtra("descrizioneTestata", itemScaffale.getScaffale_descrizione());
			intentMagazine.putExtra("link", itemScaffale.getWeblink_link());
			intentMagazine.putExtra("cover", itemScaffale.getWeblink_cover());
			intentMagazine.putExtra("descrizione", itemScaffale.getWeblink_descrizione());
			viewPager.getContext().startActivity(intentMagazine);
			((Activity) viewPager.getContext()).overridePendingTransition(R.animator.translate_in,R.animator.translate_out);
		}
		
		if(itemScaffale.getType()==2)
		{
			Intent intentMagazine=new Intent(viewPager.getContext(), Speciali.class);
			intentMagazine.putExtra("speciale", itemScaffale);
			viewPager.getContext().startActivity(intentMagazine);
			((Activity) viewPager.getContext()).overridePendingTransition(R.animator.translate_in,R.animator.translate_out);
		}
	}

}
