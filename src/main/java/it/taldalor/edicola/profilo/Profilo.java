/*
 * Profile screen showing login and subscription state, with rows to log in or out through
 * ProfiloSSO, toggle the newsstand filter, open registration and restore purchases. onCreate wires
 * the close button, then initMaschera attaches the listeners, then refreshMaschera paints the
 * state read from ProfiloUtility. Login, logout and reload calls run on plain background threads,
 * and UI work is posted back with runOnUiThread; Edicola.callReload follows each login, logout or
 * filter change. The InAppPurchases helper lives from onCreate to onDestroy.
 */
package it.taldalor.edicola.profilo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.taldalor.amazon.AmazonPayment;
import it.taldalor.edicola.Edicola;
import it.taldalor.inapppurchase.InAppPurchases;
import it.taldalor.profilo.ProfiloSSO;
import it.taldalor.profilo.ProfiloUtility;
import it.taldalor.telnomex.R;
import it.taldalor.telnomex.SplashScreen;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

import org.json.JSONException;

public class Profilo extends Activity {

    private LinearLayout containerCheckEdizioni;
    private LinearLayout containerRipristinoAbbonamenti;
    private LinearLayout containerLogin;
    private LinearLayout containerRegistrati;
    /**
     * Used only by the restore-purchases row.
     */
    private InAppPurchases inAppPurchases;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inAppPurchases = new InAppPurchases(this, "https://magazine.example/_sso/mag.php");

        setContentView(R.layout.activity_profilo);
        setClickClose();

        // initMaschera must run first, because it stores the filter's state that refreshMaschera
        // then reads into the checkbox.
        initMaschera();
        refreshMaschera();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back uses the same fade as the close button.
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    private void setClickClose() {
        findViewById(R.id.profilo_btnchiudi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtility.highlight(v);
                Profilo.this.finish();
                Profilo.this.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        });
    }


    /**
     * Must run on the UI thread, which is why the background threads post it through
     * runOnUiThread.
     */
    public void refreshMaschera() {
        TextView txtStato = (TextView) findViewById(R.id.profilo_textstato);
        TextView txtLogin = (TextView) findViewById(R.id.profilo_txtlogin);
        View imgStato = findViewById(R.id.profilo_pallino_stato);
        // Logged in hides the credential fields and the registration row and labels the button
        // Logout; logged out shows them and labels it Login.
        if (ProfiloUtility.isLogged(this)) {
            txtStato.setText("Stato: Attivo");
            imgStato.setBackgroundResource(R.drawable.pallino_verde);
            txtLogin.setText("Logout");

            findViewById(R.id.container_registrati).setVisibility(View.GONE);
            findViewById(R.id.profilo_username).setVisibility(View.GONE);
            findViewById(R.id.profilo_password).setVisibility(View.GONE);
        } else {
            txtStato.setText("Stato: Non Attivo");
            imgStato.setBackgroundResource(R.drawable.pallino_rosso);
            txtLogin.setText("Login");

            findViewById(R.id.container_registrati).setVisibility(View.VISIBLE);
            findViewById(R.id.profilo_username).setVisibility(View.VISIBLE);
            findViewById(R.id.profilo_password).setVisibility(View.VISIBLE);
        }

        CheckBox checkBox = (CheckBox) findViewById(R.id.profilo_checklistaEdizioni);
        // Subscription overrides the status set above, e.g. a logged-in subscriber reads Stato:
        // Abbonato; only for subscribers is the checkbox synced from storage.
        if (ProfiloUtility.isSubscribed(this)) {
            txtStato.setText("Stato: Abbonato");
            imgStato.setBackgroundResource(R.drawable.pallino_verde);

            // This fires the checkbox listener, which does nothing here because the value matches
            // what is stored.
            checkBox.setChecked(ProfiloUtility.isFiltroEnabled(this));
        }

        if (Utility.isKindle("Android")) {
        } else {
        }

    }

    public void initMaschera() {
        containerLogin = (LinearLayout) findViewById(R.id.container_login);
        containerLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtility.highlight(v);

                // A new SSO client is built on each tap from the app version and the device
                // identifier.
                final ProfiloSSO profiloSSO = new ProfiloSSO(
                        "https://magazine.example/_sso/mag.php",
                        "Android",
                        "com.example.magazineapp",
                        Utility.getAppVersion(Profilo.this),
                        UUIDHandler.getIdentifier(getApplicationContext())
                );

                // Logged in means this tap logs out.
                if (ProfiloUtility.isLogged(Profilo.this)) {
                    profiloSSO.showProgress(Profilo.this, "Magazine Reader");

                    new Thread() {
                        public void run() {
                            profiloSSO.unbind(Profilo.this);
                            Edicola.callReload();
                            Profilo.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshMaschera();
                                }
                            });

                            profiloSSO.hideProgress();
                        }
                    }.start();
                } else {
                    EditText txtUsername = (EditText) Profilo.this.findViewById(R.id.profilo_username);
                    EditText txtPassword = (EditText) Profilo.this.findViewById(R.id.profilo_password);

                    // Credentials are read on the UI thread before the thread starts, and the
                    // thread works on these copies.
                    final String username = txtUsername.getText().toString();
                    final String password = txtPassword.getText().toString();

                    profiloSSO.showProgress(Profilo.this, "Magazine Reader");

                    new Thread() {
                        @Override
                        public void run() {
                            // result[0] holds the status and result[1] the message: KO shows the
                            // message, OK logs in, reloads and shows the message after refreshing
                            // the screen, and any other status is reported as a connection error.
                            final Object[] result = profiloSSO.bind(Profilo.this, username, password);
                            if (result[0].equals("KO")) {
                                profiloSSO.hideProgress();
                                // showAlertDialog posts its work to the UI thread, so it can be
                                // called from this background thread.
                                showAlertDialog(profiloSSO, (String) result[1], false);
                            } else if (result[0].equals("OK")) {
                                profiloSSO.login(Profilo.this);
                                Edicola.callReload();

                                Profilo.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshMaschera();
                                        profiloSSO.hideProgress();
                                        showAlertDialog(profiloSSO, (String) result[1], true);
                                    }
                                });
                            } else {
                                profiloSSO.hideProgress();
                                showAlertDialog(profiloSSO, "Errore di connessione", false);
                            }
                        }
                    }.start();
                }
            }
        });

        containerRegistrati = (LinearLayout) findViewById(R.id.container_registrati);
        containerRegistrati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtility.highlight(v);
                // Registration opens in its own screen with a slide transition.
                Intent intent = new Intent(v.getContext(), Registrazione.class);
                Profilo.this.startActivity(intent);
                Profilo.this.overridePendingTransition(R.animator.translate_in, R.animator.translate_out);
            }
        });

        // The filter's state (on until the user turns it off) is stored before refreshMaschera
        // reads it.
        ProfiloUtility.enableFiltro(this, ProfiloUtility.isFiltroEnabled(this));

        // The filter checkbox stores its state and reloads the newsstand; its row toggles it.
        final CheckBox checkBox = (CheckBox) findViewById(R.id.profilo_checklistaEdizioni);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skipping an unchanged value avoids a stored write and a reload when the box is
                // set programmatically, as refreshMaschera does.
                if (isChecked != ProfiloUtility.isFiltroEnabled(Profilo.this)) {
                    ProfiloUtility.enableFiltro(Profilo.this, isChecked);
                    final ProfiloSSO profiloSSO = new ProfiloSSO("https://magazine.example/_sso/mag.php", "Android",
                            "com.example.magazineapp", Utility.getAppVersion(Profilo.this),
                            UUIDHandler.getIdentifier(getApplicationContext()));
                    profiloSSO.showProgress(Profilo.this, "Magazine Reader");
                    new Thread() {
                        public void run() {
                            // The reload runs off the UI thread while the progress dialog is
                            // shown.
                            Edicola.callReload();
                            profiloSSO.hideProgress();
                        }
                    }.start();
                }
            }
        });
        containerCheckEdizioni = (LinearLayout) findViewById(R.id.container_checklistaEdizioni);
        containerCheckEdizioni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtility.highlight(v);
                // Flipping the box goes through the checked listener above, so tapping the row
                // acts like tapping the box.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        containerRipristinoAbbonamenti = (LinearLayout) findViewById(R.id.container_ripristinoabbonamenti);
        containerRipristinoAbbonamenti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtility.highlight(v);
                // On that platform the screen closes and the store-specific restore runs;
                // otherwise the in-app helper restores and its dialog button restarts the app.
                if (Utility.isKindle("Android")) {
                    Profilo.this.finish();
                    AmazonPayment.restore();
                } else {
                    // restore purchases
                    try {
                        inAppPurchases.restorePurchases(v.getContext(), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Profilo.this, SplashScreen.class);
                                // NEW_TASK with CLEAR_TOP starts SplashScreen and, if it is
                                // already in the task, closes the activities above it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                    } catch (RemoteException e) {
                        // Either failure is only logged; the user sees no message.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void showAlertDialog(ProfiloSSO profiloSSO, String message, boolean reload) {
        final String msg = message;
        final ProfiloSSO profS = profiloSSO;
        // The dialog is built and shown on the UI thread whichever thread calls this method.
        Profilo.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A screen already left shows no alert.
                if (isFinishing()) {
                    return;
                }
                AlertDialog alertDialog = profS.showAlertDialog(Profilo.this, "Magazine Reader", msg);
                alertDialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The purchase helper is released before the activity itself is torn down.
        inAppPurchases.onDestroy();
        super.onDestroy();
    }
}
