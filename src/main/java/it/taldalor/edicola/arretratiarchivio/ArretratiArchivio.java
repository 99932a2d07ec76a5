/*
 * Hosts a two-page ViewPager, with back issues on page 0 and the archive on page 1, plus one icon
 * per page. Tapping an icon switches pages, and the icon for the current page is disabled. When
 * Edicola.activity reports offline, the screen opens on the archive, the back-issues icon is
 * dimmed and inert, and swiping is turned off. A RESULT_OK from the Paywall is passed up to the
 * caller, and this screen closes.
 */
package it.taldalor.edicola.arretratiarchivio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import it.taldalor.edicola.Edicola;
import it.taldalor.edicola.arretratiarchivio.arretrati.CustViewPager;
import it.taldalor.edicola.paywall.Paywall;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

public class ArretratiArchivio extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arretrati_archivio);
		View icon_arretrati = findViewById(R.id.arretrati_icon_arretrati);
		View icon_archivio = findViewById(R.id.arretrati_icon_archivio);
		// The pager starts on page 0, so its icon starts disabled.
		AnimationUtility.disable(icon_arretrati);
		setListenerIcon(icon_archivio, 1);
		setListenerIcon(icon_arretrati, 0);
		findViewById(R.id.arretrati_icon_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				finish();
				overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
			}
		});
		final ViewPager viewPager = (ViewPager)findViewById(R.id.arretrati_archivio_pager);
		viewPager.setAdapter(new AdapterArretratiArchivio());
		viewPager.setOnPageChangeListener(new ArretratiArchivioPagerListener(this));
		// Edicola.activity is static and may be null, and a null activity counts as online.
		if(Edicola.activity != null && !Edicola.activity.isOnline()) {
			viewPager.setCurrentItem(1);
			((ImageView)icon_arretrati).setAlpha(100);
			icon_arretrati.setEnabled(false);
			icon_arretrati.setOnClickListener(null);
			((CustViewPager)viewPager).setSwipeable(false);
		}
	}
	public void setListenerIcon(View v, final int position) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewPager viewPager = (ViewPager)findViewById(R.id.arretrati_archivio_pager);
				// Scrolls smoothly to the page, then updates both icons.
				viewPager.setCurrentItem(position, true);
				refreshBottoni(position);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a paywall success the returned data is forwarded and this screen finishes; other
		// results get only the default handling.
		if(resultCode == RESULT_OK && requestCode == Paywall.REQUEST_CODE) {
			setResult(RESULT_OK, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Position 1 disables the archive icon and enables back issues, position 0 does the reverse,
	 * and any other value changes nothing.
	 */
	public void refreshBottoni(int position) {
		View icon_arretrati = findViewById(R.id.arretrati_icon_arretrati);
		View icon_archivio = findViewById(R.id.arretrati_icon_archivio);
		if(position == 1) {
			icon_archivio.setEnabled(false);
			icon_arretrati.setEnabled(true);
			AnimationUtility.disable(icon_archivio);
			AnimationUtility.enable(icon_arretrati);
		}
		else {
			if(position == 0) {
				icon_archivio.setEnabled(true);
				icon_arretrati.setEnabled(false);
				AnimationUtility.disable(icon_arretrati);
				AnimationUtility.enable(icon_archivio);
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.animator.translate_out, R.animator.translate_out);
	}
}
