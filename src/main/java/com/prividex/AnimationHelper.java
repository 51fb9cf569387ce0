package com.prividex;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper { 
    //Returns an animation for layout from the right, ending in the center of screen
    public static Animation inFromRightAnimation() { 
        // Values are fractions of the parent's width: 1.0f starts one full parent width to the
        // right and 0.0f ends at the normal position. The Y values stay 0, so the motion is
        // horizontal only.
        Animation inFromRight = new TranslateAnimation( 
            Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT,  0.0f, 
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,   0.0f 
        ); 
        inFromRight.setDuration(750); 
        // All four slide animations use the same 750 ms length, so a paired in and out animation
        // finish together. AccelerateInterpolator starts slow and ends fastest.
        inFromRight.setInterpolator(new AccelerateInterpolator()); 
        return inFromRight; 
    } 
     
    //Returns an animation for layout to the left, starting from the center of screen
    public static Animation outToLeftAnimation() { 
        // A target of -1.0f ends one full parent width to the left, so the view leaves the parent
        // completely.
        Animation outtoLeft = new TranslateAnimation( 
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, 
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f 
        ); 
        outtoLeft.setDuration(750); 
        outtoLeft.setInterpolator(new AccelerateInterpolator()); 
        return outtoLeft; 
    } 
     
    //Returns an animation for layout from the left, ending in the center of screen
    public static Animation inFromLeftAnimation() { 
        Animation inFromLeft = new TranslateAnimation( 
        		Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f, 
        		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,   0.0f 
        ); 
        inFromLeft.setDuration(750); 
        inFromLeft.setInterpolator(new AccelerateInterpolator()); 
        return inFromLeft; 
    } 

    //Returns an animation for layout to the right, starting from the center of screen
    public static Animation outToRightAnimation() { 
        Animation outtoRight = new TranslateAnimation( 
        		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f, 
        		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f 
        ); 
        outtoRight.setDuration(750); 
        outtoRight.setInterpolator(new AccelerateInterpolator()); 
        return outtoRight; 
    } 
    
    //Returns an animation from 200 px to the left of the screen to the center of screen (0px)
    public static Animation moveToRight(){
        // These are absolute pixels, not fractions, so the 200 px offset is the same on any screen
        // width.
        Animation mtr = new TranslateAnimation(-200, 0, 0, 0);
        mtr.setDuration(1500);
        // Fill-after keeps the end transform once the animation is over. The layout bounds never
        // move; only the drawing does.
        mtr.setFillAfter(true);
        return mtr;
    }
    
    //Returns an animation from 200 px to the right of the screen to the center of screen (0px)
    public static Animation moveToLeft(){
        Animation mtl = new TranslateAnimation(200, 0, 0, 0);
        mtl.setDuration(1500);
        mtl.setFillAfter(true);
        return mtl;
    }
    
    //Returns an animation to shift dirrection 5 px to the right.
    public static Animation moveToRightOne(){
        Animation mtro = new TranslateAnimation(0, 5, 0, 0);
        // A 1 ms duration makes the 5 px shift look instant. Fill-after keeps the view drawn 5 px
        // over afterwards.
        mtro.setDuration(1);
        mtro.setFillAfter(true);
        return mtro;
    }
    
  //Returns an animation to shift dirrection 5 px to the left.
    public static Animation moveToLeftOne(){
        Animation mtlo = new TranslateAnimation(0, -5, 0, 0);
        mtlo.setDuration(1);
        mtlo.setFillAfter(true);
        return mtlo;
    }
 
    //Returns an animation to slide from top of screen to the center of screen.
    public static Animation moveDown(){
        // The Y value goes from -200 to 0, so the view slides down 200 px into its layout
        // position.
        Animation md = new TranslateAnimation(0, 0, -200, 0);
        md.setDuration(1500);
        md.setFillAfter(true);
        return md;
    }
 
}
