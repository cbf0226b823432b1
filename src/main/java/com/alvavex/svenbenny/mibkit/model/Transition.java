/*
 * Holds a transition's effect code, easing code and target string. Its static parsers turn names
 * into those codes, ignoring case. Because EFFECT_PUSH and EASING_LINEAR are 0, the code -1 marks
 * a missing or unrecognised value.
 */
package com.alvavex.svenbenny.mibkit.model;

public class Transition {

    public static final int EFFECT_PUSH = 0;
    public static final int EFFECT_FADE = 1;
    public static final int EASING_LINEAR = 0;
    public static final int EASING_EASE_IN = 1;
    public static final int EASING_EASE_OUT = 2;
    public static final int EASING_EASE_INOUT = 3;

    public static final int EASE_DURATION = 350;

    public static final int INVALID_EFFECT = -1;
    public static final int INVALID_EASING = -1;

    public int mEffect;
    public int mEasing;
    public String mTarget;

    /**
     * Both codes start at -1 and the target starts null until the setters fill them in.
     */
    public Transition() {
        mEffect = INVALID_EFFECT;
        mEasing = INVALID_EASING;
        mTarget = null;
    }

    /**
     * The easing name is matched ignoring case, so "Ease-In" gives 1. Only the exact spelling
     * "ease-inout" gives 3, so "ease-in-out" gives -1, as does null.
     */
    public static int getEasingFromString(String easingString) {
        int easing = INVALID_EASING;
        if (easingString != null) {
            if (easingString.equalsIgnoreCase("linear")) {
                easing = EASING_LINEAR;
            }else if (easingString.equalsIgnoreCase("ease-in")) {
                easing = EASING_EASE_IN;
            }else if (easingString.equalsIgnoreCase("ease-out")) {
                easing = EASING_EASE_OUT;
            }else if (easingString.equalsIgnoreCase("ease-inout")) {
                easing = EASING_EASE_INOUT;
            }
        }
        return easing;
    }

    /**
     * Only "push" and "fade", in any letter case, are recognised, giving 0 and 1. Null or any
     * other name gives -1.
     */
    public static int getEffectFromString(String effectString) {
        int effect = INVALID_EFFECT;
        if (effectString != null) {
            if (effectString.equalsIgnoreCase("push")) {
                effect = EFFECT_PUSH;
            }else if (effectString.equalsIgnoreCase("fade")){
                effect = EFFECT_FADE;
            }
        }
        return effect;
    }

    public int getEasing() {
        return mEasing;
    }

    public int getEffect() {
        return mEffect;
    }

    public String getTarget() {
        return mTarget;
    }

    public void setEasing(int easing) {
        this.mEasing = easing;
    }

    public void setEffect(int effect) {
        this.mEffect = effect;
    }

    public void setTarget(String target) {
        this.mTarget = target;
    }
}
