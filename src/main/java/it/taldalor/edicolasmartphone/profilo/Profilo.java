/*
 * Runs a profile screen inside a view passed in by the newsstand activity. The constructor
 * attaches every listener through initMaschera and then paints the current state through
 * refreshMaschera. Log-in and log-out go through a fresh ProfiloSSO on a worker thread, then call
 * Edicola.callReload. The screen is repainted on the UI thread, because refreshMaschera rereads
 * the login and subscription state from ProfiloUtility and only shows a change after such a call.
 * The edition-list checkbox stores a filter flag and triggers a reload. The restore row restores
 * purchases and, when its dialog is clicked, restarts the app at SplashScreen.
 */
package it.taldalor.edicolasmartphone.profilo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.taldalor.edicola.profilo.Registrazione;
import it.taldalor.edicolasmartphone.Edicola;
import it.taldalor.inapppurchase.InAppPurchases;
import it.taldalor.profilo.ProfiloSSO;
import it.taldalor.profilo.ProfiloUtility;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

import org.json.JSONException;

public class Profilo {
	private LinearLayout containerLogin;
	private LinearLayout containerRipristinoAbbonamenti;
	private LinearLayout containerRegistrati;
	private LinearLayout containerCheckEdizioni;
	private View vProfilo;
	private Edicola edicola;
	private InAppPurchases inAppPurchases;

	/**
	 * Listeners are attached before the first refresh, so the checkbox listener already exists
	 * when refreshMaschera sets the box; the guard in that listener keeps this from counting as a
	 * change.
	 */
	public Profilo(Edicola edicola, View viewProfilo)
	{
		this.edicola=edicola;
		vProfilo=viewProfilo;
		inAppPurchases=new InAppPurchases(vProfilo.getContext(), "http://magazine.example/_sso/mag.php");

		initMaschera();
		refreshMaschera();

	}

	/**
	 * Makes two separate checks in order: login status first, then subscription. A subscriber
	 * therefore always ends on "Stato: Abbonato" with a green dot. For a non-subscriber the
	 * checkbox is left as it was.
	 */
	public void refreshMaschera() {
		TextView txtStato=(TextView)vProfilo.findViewById(R.id.profilo_textstato);
		TextView txtLogin=(TextView)vProfilo.findViewById(R.id.profilo_txtlogin);
		View imgStato=vProfilo.findViewById(R.id.profilo_pallino_stato);
		// A logged-in user has no need for registration or credentials, so those views are hidden;
		// logging out shows them again.
		if(ProfiloUtility.isLogged(edicola))
		{
			txtStato.setText("Stato: Attivo");
			imgStato.setBackgroundResource(R.drawable.pallino_verde);
			txtLogin.setText("Logout");
			vProfilo.findViewById(R.id.container_registrati).setVisibility(View.GONE);
			vProfilo.findViewById(R.id.profilo_username).setVisibility(View.GONE);
			vProfilo.findViewById(R.id.profilo_password).setVisibility(View.GONE);


		}
		else
		{
			txtStato.setText("Stato: Non Attivo");
			imgStato.setBackgroundResource(R.drawable.pallino_rosso);
			txtLogin.setText("Login");
			vProfilo.findViewById(R.id.container_registrati).setVisibility(View.VISIBLE);
			vProfilo.findViewById(R.id.profilo_username).setVisibility(View.VISIBLE);
			vProfilo.findViewById(R.id.profilo_password).setVisibility(View.VISIBLE);

		}


		final CheckBox checkBox=(CheckBox)vProfilo.findViewById(R.id.profilo_checklistaEdizioni);
		// Overwrites the status text and dot set by the login branch above.
		if(ProfiloUtility.isSubscribed(edicola))
		{
			txtStato.setText("Stato: Abbonato");
			imgStato.setBackgroundResource(R.drawable.pallino_verde);
			// This fires onCheckedChanged, but the value equals the stored filter flag, so the
			// listener's comparison skips the store and the reload.
			checkBox.setChecked(ProfiloUtility.isFiltroEnabled(edicola));
		}
		if(!Utility.isKindle("Android"))
		{
		}

	}

	/**
	 * Finds each view by id and attaches a listener to it. The container fields only keep
	 * references to the rows they wire up.
	 */
	public void initMaschera()
	{

		containerLogin=(LinearLayout)vProfilo.findViewById(R.id.container_login);
		containerLogin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				// A new ProfiloSSO is built on every click, carrying the app version and the
				// device identifier. Whether to log in or log out is decided from the state at
				// click time.
				final ProfiloSSO profiloSSO=new ProfiloSSO("https://magazine.example/_sso/mag.php", "Android", "com.example.newsstand", Utility.getAppVersion(edicola), UUIDHandler.getIdentifier(edicola.getApplicationContext()));
				if(ProfiloUtility.isLogged(edicola))
				{
					profiloSSO.showProgress(edicola, "La Rivista");
					// Unbinding and reloading run off the UI thread. Only the repaint is posted
					// back to it.
					new Thread()
					{
						public void run() 
						{
							profiloSSO.unbind(edicola);
							Edicola.callReload();
							edicola.runOnUiThread(new Runnable(){
									public void run() {
										refreshMaschera();
									}
							});
							profiloSSO.hideProgress();

						}
					}.start();
				}
				else
				{
					final EditText txtUsername=(EditText)vProfilo.findViewById(R.id.profilo_username);
					final EditText txtPassword=(EditText)vProfilo.findViewById(R.id.profilo_password);
					// The credentials are read on the UI thread and captured as final strings, so
					// the worker thread never touches the EditTexts.
					final String username=txtUsername.getText().toString();
					final String password=txtPassword.getText().toString();

					profiloSSO.showProgress(edicola, "La Rivista");
					new Thread(){
					public void run() {
						// result[0] holds the status ("OK" or "KO") and result[1] holds the
						// message shown to the user. Any other status value is reported as a
						// connection error.
						final Object[] result=profiloSSO.bind(edicola, username, password);
						if(result[0].equals("KO")){		
							profiloSSO.hideProgress();
							showAlertDialog(profiloSSO, (String)result[1], false);
						}
						else if(result[0].equals("OK"))
						{
							// Logs in and reloads before the UI-thread block runs, so
							// refreshMaschera already sees the logged-in state when it repaints.
							profiloSSO.login(edicola);
							Edicola.callReload();

							edicola.runOnUiThread(new Runnable(){
								public void run() {
									refreshMaschera();
									profiloSSO.hideProgress();
									showAlertDialog(profiloSSO, (String)result[1], true);
								}
							});
						}
						else
						{
							profiloSSO.hideProgress();
							showAlertDialog(profiloSSO, "Errore di connessione", false);
						}

					}}.start();
				}
			}
		});

		containerRegistrati=(LinearLayout)vProfilo.findViewById(R.id.container_registrati);
		containerRegistrati.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				Intent intent=new Intent(v.getContext(), Registrazione.class);
				edicola.startActivity(intent);
				edicola.overridePendingTransition(R.animator.translate_in, R.animator.translate_out);
			}});

		// Toggling the box stores the new filter value, then reloads on a worker thread while a
		// progress indicator is shown.
		final CheckBox checkBox=(CheckBox)vProfilo.findViewById(R.id.profilo_checklistaEdizioni);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// Acts only when the new value differs from the stored flag. Programmatic
				// setChecked calls with the stored value, such as the one in refreshMaschera,
				// therefore do nothing here.
				if(isChecked != ProfiloUtility.isFiltroEnabled(edicola))
				{
					ProfiloUtility.enableFiltro(edicola, isChecked);
					final ProfiloSSO profiloSSO=new ProfiloSSO("http://magazine.example/_sso/mag.php", "Android", "com.example.newsstand", Utility.getAppVersion(edicola), UUIDHandler.getIdentifier(edicola));
					profiloSSO.showProgress(edicola, "La Rivista");
				
					new Thread()
					{
						public void run() 
						{
							Edicola.callReload();
							edicola.runOnUiThread(new Runnable(){
								public void run() {
									profiloSSO.hideProgress();
								}
							});

						}
					}.start();

				}
			
			}
			
		});
		
		
		
		// Tapping the row flips the checkbox. The flip goes through the checked-change listener
		// above, so the row and the box behave the same way.
		containerCheckEdizioni= (LinearLayout)vProfilo.findViewById(R.id.container_checklistaEdizioni);
		containerCheckEdizioni.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				final CheckBox checkBox=(CheckBox)vProfilo.findViewById(R.id.profilo_checklistaEdizioni);
				checkBox.setChecked(!checkBox.isChecked());
			}
		});

		containerRipristinoAbbonamenti=(LinearLayout)vProfilo.findViewById(R.id.container_ripristinoabbonamenti);
		containerRipristinoAbbonamenti.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				if(!Utility.isKindle("Android"))
				{
					try {
						// The listener passed here runs when the dialog is clicked.
						// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
						// SplashScreen in the task, so the app starts over from the splash screen.
						inAppPurchases.restorePurchases(vProfilo.getContext(), null, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Intent intent = new Intent(vProfilo.getContext(), SplashScreen.class);
							    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							    
							    vProfilo.getContext().startActivity(intent);

							}});
					} catch (RemoteException | JSONException e) {
						// A failed restore is only printed; the screen stays as it was.
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * Posts to the UI thread, so worker threads (the log-in failure paths) can call it directly.
	 * The isDestroyed check exists only from API 17, so older devices always show the dialog.
	 */
	public void showAlertDialog(final ProfiloSSO profiloSSO, final String message, final boolean reload)
	{
		edicola.runOnUiThread(new Runnable()
		{
			public void run() {
				// A newsstand already gone shows no alert; one that the reload after a log-in finishes still does.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && edicola.isDestroyed())
					return;
				AlertDialog alertDialog=profiloSSO.showAlertDialog(edicola, "La Rivista", message);
				alertDialog.show();
			}
		});
	}

	

}
