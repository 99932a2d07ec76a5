/*
 * Adds the brightness panel on top of the window's decor view as soon as it is constructed and
 * removes it again when the panel itself is tapped. Moving the seek bar sets the window's
 * screenBrightness from the progress value, so the change applies only to this activity's window.
 */
package it.taldalor.sfogliatore.flipper.funzioni;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import it.taldalor.telnomex.R;

/*
 * Mostro al maschera di modifica della luminosita
 */
public class Brightness {

	public boolean isVisible = false;
	private View vb;

	public Brightness(final Activity activity){

		LayoutInflater inflater = activity.getLayoutInflater();
		ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();

		vb = inflater.inflate(R.layout.activity_sfogliatore_brightness, container, false);
		container.addView(vb);

		SeekBar seekbar = (SeekBar) vb.findViewById(R.id.brightnessLevel);
		// The listener is attached after this call, so the starting value does not change the
		// window's brightness.
		seekbar.setProgress(100);

		vb.bringToFront();

		vb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup) vb.getParent()).removeView(vb);
			}
		});

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float brightness = seekBar.getProgress();
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				// Progress 50 gives 0.5; progress 10 gives 0.1, which is raised to 0.2, so the
				// screen is never fully dark.
				brightness = Math.max(brightness/100, 0.2f);	// MINIMO 0.2f
				lp.screenBrightness = brightness;
				activity.getWindow().setAttributes(lp);
			}
		});

	}

}
