/*
 * Maps transition names to integer codes and codes to four animation resources. getTransition
 * turns a name such as "TransitionPushLeft" into one of the constants, and getTransitionStyle then
 * gives the animations for opening a page and for going back. An unrecognised name or code ends in
 * None, whose resources are all 0.
 */
package com.alvavex.semblekit.activities;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.alvavex.semblekit.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PageTransition {

    /**
     * Codes 0 to 19 are what getTransition returns and what getTransitionStyle switches on; the
     * TransitionType annotation lists the same set, so a new code must be added in all three
     * places.
     */
    public static final int None = 0;
    public static final int CrossDissolve = 1;
    public static final int FlipFromRight = 2;
    public static final int FlipFromLeft = 3;
    public static final int FlipFromTop = 4;
    public static final int FlipFromBottom = 5;
    public static final int CurlUp = 6;
    public static final int CurlDown = 7;
    public static final int PushLeft = 8;
    public static final int PushRight = 9;
    public static final int PushUp = 10;
    public static final int PushDown = 11;
    public static final int SlideLeft = 12;
    public static final int SlideRight = 13;
    public static final int SlideUp = 14;
    public static final int SlideDown = 15;
    public static final int RevealLeft = 16;
    public static final int RevealRight = 17;
    public static final int RevealUp = 18;
    public static final int RevealDown = 19;

    //Page enter, page exit, new page enter, old page exit
    public static int[] getTransitionStyle(@TransitionType int transition) {
        // Each case builds a new array, so a caller may change it freely. The last two entries
        // mirror the first two: FlipFromLeft opens with flip_left and takes the back step with
        // flip_right, so going back plays the opposite direction.
        switch (transition) {
            case CrossDissolve:
                return new int[]{R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out};
            case FlipFromLeft:
                return new int[]{R.anim.flip_left_in, R.anim.flip_left_out, R.anim.flip_right_in, R.anim.flip_right_out};
            case FlipFromRight:
                return new int[]{R.anim.flip_right_in, R.anim.flip_right_out, R.anim.flip_left_in, R.anim.flip_left_out};
            case FlipFromTop:
                return new int[]{R.anim.flip_top_in, R.anim.flip_top_out, R.anim.flip_bottom_in, R.anim.flip_bottom_out};
            case FlipFromBottom:
                return new int[]{R.anim.flip_bottom_in, R.anim.flip_bottom_out, R.anim.flip_top_in, R.anim.flip_top_out};
            // Curl cases fade the incoming page in and curl the outgoing one away; the back pair
            // curls the returning page in and fades the other out.
            case CurlUp:
                return new int[]{R.anim.fade_in, R.anim.curl_up_out, R.anim.curl_up_in, R.anim.fade_out};
            case CurlDown:
                return new int[]{R.anim.fade_in, R.anim.curl_down_out, R.anim.curl_down_in, R.anim.fade_out};
            case PushLeft:
                return new int[]{R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out};
            case PushRight:
                return new int[]{R.anim.push_right_in, R.anim.push_right_out, R.anim.push_left_in, R.anim.push_left_out};
            case PushUp:
                return new int[]{R.anim.push_up_in, R.anim.push_up_out, R.anim.push_down_in, R.anim.push_down_out};
            case PushDown:
                return new int[]{R.anim.push_down_in, R.anim.push_down_out, R.anim.push_up_in, R.anim.push_up_out};
            // Slide cases push the new page over a fading old one, and on the way back fade the
            // page in while the leaving page is pushed out the other way.
            case SlideLeft:
                return new int[]{R.anim.push_left_in, R.anim.fade_out, R.anim.fade_in, R.anim.push_right_out};
            case SlideRight:
                return new int[]{R.anim.push_right_in, R.anim.fade_out, R.anim.fade_in, R.anim.push_left_out};
            // Like SlideLeft and SlideRight, the third entry here is fade_in.
            case SlideUp:
                return new int[]{R.anim.push_up_in, R.anim.fade_out, R.anim.fade_in, R.anim.push_down_out};
            case SlideDown:
                return new int[]{R.anim.push_down_in, R.anim.fade_out, R.anim.fade_in, R.anim.push_up_out};
            // Reveal cases reverse Slide: the new page fades in under the old page as that page is
            // pushed away.
            case RevealLeft:
                return new int[]{R.anim.fade_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.fade_out};
            case RevealRight:
                return new int[]{R.anim.fade_in, R.anim.push_right_out, R.anim.push_left_in, R.anim.fade_out};
            case RevealUp:
                return new int[]{R.anim.fade_in, R.anim.push_up_out, R.anim.push_down_in, R.anim.fade_out};
            case RevealDown:
                return new int[]{R.anim.fade_in, R.anim.push_down_out, R.anim.push_up_in, R.anim.fade_out};
            // None and any unknown code give four zeros; 0 is never a valid resource id, and
            // Android's overridePendingTransition and setCustomAnimations treat it as no
            // animation.
            case None:
            default:
                int[] defaultTransitions = new int[4];
                for (int i = 0; i < 4; i++)
                    defaultTransitions[i] = 0;
                return defaultTransitions;
        }
    }

    /**
     * Source-only retention lets lint flag plain ints outside this set at compile time; nothing of
     * the annotation remains at run time.
     */
    @IntDef({None,
            CrossDissolve,
            FlipFromRight,
            FlipFromLeft,
            FlipFromTop,
            FlipFromBottom,
            CurlUp,
            CurlDown,
            PushLeft,
            PushRight,
            PushUp,
            PushDown,
            SlideLeft,
            SlideRight,
            SlideUp,
            SlideDown,
            RevealLeft,
            RevealRight,
            RevealUp,
            RevealDown})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TransitionType {
    }

    /**
     * Matching is exact and case-sensitive: "transitionPushLeft" or "PushLeft" fall through to
     * None, as do null and empty strings.
     */
    public static int getTransition(@Nullable String transitionName) {
        // The empty check also screens out null, which the string switch below would otherwise
        // throw on.
        if(TextUtils.isEmpty(transitionName))
            return None;

        switch (transitionName){

            case "TransitionCrossDissolve" :
                return CrossDissolve;

            case "TransitionFlipFromLeft":
                return FlipFromLeft;

            case "TransitionFlipFromRight":
                return FlipFromRight;

            case "TransitionFlipFromTop":
                return FlipFromTop;

            case "TransitionFlipFromBottom":
                return FlipFromBottom;

            case "TransitionCurlUp":
                return CurlUp;

            case "TransitionCurlDown":
                return CurlDown;


            case "TransitionPushLeft":
                return PushLeft;

            case "TransitionPushRight":
                return PushRight;

            case "TransitionPushUp":
                return PushUp;

            case "TransitionPushDown":
                return PushDown;


            case "TransitionSlideLeft":
                return SlideLeft;

            case "TransitionSlideRight":
                return SlideRight;

            case "TransitionSlideUp":
                return SlideUp;

            case "TransitionSlideDown":
                return SlideDown;

            case "TransitionRevealLeft":
                return RevealLeft;

            case "TransitionRevealRight":
                return RevealRight;

            case "TransitionRevealUp":
                return RevealUp;

            case "TransitionRevealDown":
                return RevealDown;
        }

        //none fallback
        return None;
    }


}
