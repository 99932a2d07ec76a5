/*
 * Opens and closes a sliding menu panel, with a dimming cover view that closes it when tapped. The
 * constructor looks up both views in the activity, so the activity's layout must already be set.
 * setMenuButton wires a toolbar button inside the given view to open the menu. Every open and
 * close goes through setVisibility, which ignores repeated requests, fades the cover and runs a
 * 300 ms margin animation on the panel.
 */
package it.taldalor.edicolasmartphone.menu;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

public class MenuHandler {

    /**
     * The menu starts out treated as hidden, whatever the layout shows.
     */
    private boolean mVisibility = false;
    private View black_cover;
    private RelativeLayout menu_container;
    private ImageView toolbar_menu;

    public MenuHandler(Activity holderActivity) {
        black_cover = holderActivity.findViewById(R.id.edicola_black_cover);
        menu_container = (RelativeLayout) holderActivity.findViewById(R.id.edicola_container_menu);

        black_cover.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

    }

    /**
     * The toolbar button highlights itself and opens the menu; opening while already open does
     * nothing.
     */
    View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnimationUtility.highlight(v);
            setVisibility(true);
        }
    };

    public void setMenuButton(View v) {
        toolbar_menu = (ImageView)v.findViewById(R.id.edicola_toolbar_menu);
        toolbar_menu.setOnClickListener(menuClick);
    }

    /**
     * Returns true only when the menu was open and this call closed it.
     */
    public boolean hide() {
        boolean result = false;
        if(mVisibility) {
            setVisibility(false);
            result = true;
        }

        return result;
    }

    /**
     * Each frame removes a fraction of the current left margin, which was already changed by
     * earlier frames. For example, -300 at time 0.5 becomes -300 - (-150) = -150, and at time 1.0
     * the margin reaches 0.
     */
    Animation moveInLeft = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, final Transformation t) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu_container.getLayoutParams();
            if(interpolatedTime > 0) {
                params.leftMargin -= (int) (params.leftMargin * interpolatedTime);
            }
            menu_container.setLayoutParams(params);
        }
    };

    /**
     * Each frame subtracts width times time from the current margin, so the shifts add up over
     * frames. For example, with width 300 and frames at 0.5 and 1.0, the margin goes from 0 to
     * -150 and then to -450.
     */
    Animation moveOutLeft = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, final Transformation t) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu_container.getLayoutParams();
            if(interpolatedTime > 0) {
                params.leftMargin -= (int) (menu_container.getWidth() * interpolatedTime);
            }
            menu_container.setLayoutParams(params);
        }
    };

    /**
     * Hiding leaves the cover VISIBLE and only stops it taking focus and clicks; how it looks
     * afterwards depends on the fade-out animation.
     */
    private void setVisibility(boolean visibility) {
        if(visibility != mVisibility) {
            if(visibility) {
                black_cover.setVisibility(View.VISIBLE);
                black_cover.setFocusable(true);
                black_cover.setClickable(true);
                black_cover.startAnimation(AnimationUtility.getFadeInAnimation());

                moveInLeft.setDuration(300);
                moveInLeft.setFillAfter(true);
                moveInLeft.setFillBefore(true);

                menu_container.startAnimation(moveInLeft);
            } else {
                black_cover.setFocusable(false);
                black_cover.setClickable(false);
                black_cover.startAnimation(AnimationUtility.getFadeOutAnimation());

                moveOutLeft.setFillAfter(true);
                moveOutLeft.setFillBefore(true);
                moveOutLeft.setDuration(300);

                menu_container.startAnimation(moveOutLeft);
            }

            // The state is recorded when the animations start, so a hide during the opening slide
            // is accepted at once.
            mVisibility = visibility;
        }
    }
}
