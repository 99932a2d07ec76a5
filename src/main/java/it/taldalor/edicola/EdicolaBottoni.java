/*
 * Wires the newsstand toolbar on an activity whose layout is already inflated. Web, live and info
 * open WebChild with their type; profile, back issues and favourites open their own screens; photo
 * and video are hidden. Every tap highlights the view and logs the section to analytics.
 */
package it.taldalor.edicola;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import it.taldalor.edicola.arretratiarchivio.ArretratiArchivio;
import it.taldalor.edicola.paywall.Paywall;
import it.taldalor.edicola.preferiti.Preferiti;
import it.taldalor.edicola.profilo.Profilo;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;
import it.taldalor.utility.UtilAppFlyer;
import it.taldalor.utility.UtilGoogleAnalytics;

import java.util.Locale;

public class EdicolaBottoni
{
	/**
	 * Held for apriWebView, which starts WebChild from this activity rather than from the clicked
	 * view's context.
	 */
	private Activity activity;
	
	public EdicolaBottoni(final Activity activity)
	{
		this.activity=activity;
		
		// Web
		View webView=activity.findViewById(R.id.edicola_button_web);
		setBottoniListener(webView, "web");
		
		// Live
		View liveView=activity.findViewById(R.id.edicola_button_live);
		setBottoniListener(liveView, "live");
		
		// Photo
		View photoView=activity.findViewById(R.id.edicola_button_photo);
		// Hidden buttons get no listener.
		photoView.setVisibility(View.GONE);
		
		// Video
		View videoView=activity.findViewById(R.id.edicola_button_video);
		videoView.setVisibility(View.GONE);
		
		//About/Info
		View infoView=activity.findViewById(R.id.edicola_button_info);
		setBottoniListener(infoView, "info");

		// Profilo
		activity.findViewById(R.id.edicola_icon_profilo).setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				AnimationUtility.highlight(v);
				Intent intent=new Intent(v.getContext(), Profilo.class);
				v.getContext().startActivity(intent);
				((Activity) v.getContext()).overridePendingTransition(R.animator.fade_in,R.animator.fade_out);
                UtilGoogleAnalytics.aperturaSezioni(activity,"UA-00000000-0","PROFILO");
                UtilAppFlyer.aperturaSezioni(activity,"PROFILO");
            }
		});
		
		// Arretrati
		activity.findViewById(R.id.edicola_icon_arretrati).setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				AnimationUtility.highlight(v);
				// Started for result with Paywall.REQUEST_CODE, so when the host is Edicola, a
				// purchase made from the archive screen returns to Edicola.onActivityResult and
				// opens the issue.
				Intent intent=new Intent(v.getContext(), ArretratiArchivio.class);
				((Activity) v.getContext()).startActivityForResult(intent, Paywall.REQUEST_CODE);
				((Activity) v.getContext()).overridePendingTransition(R.animator.translate_in,R.animator.translate_in);
                UtilGoogleAnalytics.aperturaSezioni(activity,"UA-00000000-0","ARRETRATI");
                UtilAppFlyer.aperturaSezioni(activity,"ARRETRATI");
            }
		});
		
		// Preferiti
		activity.findViewById(R.id.edicola_icon_preferiti).setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				AnimationUtility.highlight(v);
				Intent intent=new Intent(v.getContext(), Preferiti.class);
				v.getContext().startActivity(intent);
				((Activity) v.getContext()).overridePendingTransition(R.animator.translate_in,R.animator.translate_in);
                UtilGoogleAnalytics.aperturaSezioni(activity,"UA-00000000-0","PREFERITI");
				UtilAppFlyer.aperturaSezioni(activity,"PREFERITI");
            }
		});
	}
	
	/**
	 * The type string serves both as the WebChild extra and, upper-cased, as the analytics section
	 * name.
	 */
	private void setBottoniListener(View view, final String tipo)
	{
		view.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				AnimationUtility.highlight(v);
				EdicolaBottoni.this.apriWebView(tipo);
			}
		});
	}
	
	private void apriWebView(String tipo)
	{
		Intent intent=new Intent(activity, WebChild.class);
		intent.putExtra("type", tipo);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.animator.translate_in,R.animator.translate_in);
		// Locale.ITALIAN fixes the case mapping, so info is logged as INFO on any device locale.
		UtilGoogleAnalytics.aperturaSezioni(activity,"UA-00000000-0",tipo.toUpperCase(Locale.ITALIAN));
	}
}
