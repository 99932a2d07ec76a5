package it.taldalor.sfogliatore.arricchimenti;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import it.taldalor.sfogliatore.timone.pagine.Arrichimento;
import it.taldalor.telnomex.R;

/**
 * Plays the URL of the static arr full screen. Playback starts as soon as the activity is created,
 * with standard media controls.
 */
public class Arr_Video extends Activity {
	/**
	 * Must be set before launch; onCreate reads its url without a null check.
	 */
	public static Arrichimento arr;

	VideoView video;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sfogliatore_arricchimenti_video);

		String url =  Arr_Video.arr.url;
		video = (VideoView) findViewById(R.id.video);
		video.setVideoURI(Uri.parse(url));

		MediaController mediaController = new MediaController(this);
		video.setMediaController(mediaController);
		video.requestFocus();
		video.setVisibility(View.VISIBLE);
		video.start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
}
