/*
 * Builds Android view animations that callers start on a view themselves: short alpha flashes and
 * dims, fades, slides and scales. Slides go through getTranslate with offsets in multiples of the
 * view's own size, while getTranslateAnimation, getScaleAnimation and moveToX take pixels. Most of
 * them set setFillAfter, so a view left faded or moved stays drawn that way until another
 * animation is started on it.
 */
package it.taldalor.utility;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtility {

    /**
     * Without setFillAfter, the view is drawn at full opacity again once this 100 ms flash ends.
     */
    public static void highlight(View v) {
        AlphaAnimation alpha = new AlphaAnimation(0.5F, 1.0F);
        alpha.setDuration(100);
        alpha.setFillEnabled(true);
        v.startAnimation(alpha);
    }

    /**
     * Only the drawing changes, not the view's enabled state; holding alpha at 1 undoes the half
     * opacity that disable leaves behind.
     */
    public static void enable(View v) {
        AlphaAnimation alpha = new AlphaAnimation(0.5F, 1.0F);
        alpha.setDuration(100);
        alpha.setFillEnabled(true);
        alpha.setFillAfter(true);
        v.startAnimation(alpha);
    }

    public static void disable(View v) {
        AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.5F);
        alpha.setDuration(100);
        alpha.setFillEnabled(true);
        alpha.setFillAfter(true);
        v.startAnimation(alpha);
    }

    public static Animation getFadeOutAnimation() {
        Animation fadeOut = new AlphaAnimation(1, 0);
        // The accelerating curve makes the view fade slowly at first and vanish fast over 200 ms.
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(0);
        fadeOut.setFillBefore(true);
        fadeOut.setFillAfter(true);
        fadeOut.setDuration(200);
        return fadeOut;
    }

    public static Animation getFadeInAnimation() {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setFillBefore(true);
        fadeIn.setFillAfter(true);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(200);
        return fadeIn;
    }
    
    public static Animation moveOutBottom(){
    	return getTranslate(0, 0, 0, 1);
    }
    
    public static Animation moveInBottom(){
    	return getTranslate(0, 0, 1, 0);
    }
    
    public static Animation moveoutTop(){
    	return getTranslate(0, 0, 0, -1);
    }
    
    public static Animation moveInTop(){
    	return getTranslate(0, 0, -1, 0);
    }
    
    public static Animation moveOutRight(){
    	return getTranslate(0, 1, 0, 0);
    }
    
    public static Animation moveInRight(){
    	return getTranslate(1, 0, 0, 0);
    }
    
    public static Animation moveOutLeft(){
    	return getTranslate(0, -1, 0, 0);
    }
    
    public static Animation moveInLeft(){
    	return getTranslate(-1, 0, 0, 0);
    }
    
    /**
     * Arguments are fractions of the view's own width (x, toX) and height (y, toY). For example,
     * moveOutBottom passes y 0 and toY 1, which slides the view down by exactly its height over
     * 500 ms.
     */
    public static Animation getTranslate(float x, float toX, float y, float toY){
    	Animation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,x,
    			TranslateAnimation.RELATIVE_TO_SELF,  toX,
    			TranslateAnimation.RELATIVE_TO_SELF,  y,
    			TranslateAnimation.RELATIVE_TO_SELF,  toY
    	);
        translate.setInterpolator(new DecelerateInterpolator());
    	translate.setDuration(500);
        translate.setFillAfter(true);
    	return translate;
    }
    
    public static Animation getScaleAnimation(float scaleX, float scaleY, float pivotX, float pivotY){
    	// Scales from full size to scaleX by scaleY around a pivot given in pixels from the view's
    	// left and top edges; for example, 2, 2, 0, 0 doubles the view while its top-left corner
    	// stays fixed.
    	Animation scale = new ScaleAnimation(1, scaleX, 1, scaleY, pivotX, pivotY);
        scale.setInterpolator(new DecelerateInterpolator());
    	scale.setDuration(500);
        scale.setFillAfter(true);
    	return scale;
    }
    
    public static Animation getTranslateAnimation(float toX, float toY){
    	Animation translate = new TranslateAnimation(0.0F, toX, 0.0F, toY);
    	translate.setDuration(500);
        translate.setFillAfter(true);
    	return translate;
    }
    
    public static Animation moveToX(float toX){
    	// X runs from one view width to the absolute pixel value toX, while Y starts and ends at
    	// one view height, so the view is drawn one height lower throughout.
    	Animation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1,
    			TranslateAnimation.ABSOLUTE, toX,
    			TranslateAnimation.RELATIVE_TO_SELF, 1,
    			TranslateAnimation.RELATIVE_TO_SELF, 1
    	);
        translate.setInterpolator(new DecelerateInterpolator());
    	translate.setDuration(500);
        translate.setFillAfter(true);
    	return translate;
    }
}
