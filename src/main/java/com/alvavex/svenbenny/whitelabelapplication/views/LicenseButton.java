/*
 * Gives a button the button_license drawable as its background when the boolean resource
 * enable_material_design_ui is true. All three constructors run the same check once the superclass
 * has built the view.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.alvavex.svenbenny.whitelabelapplication.R;

public class LicenseButton extends AppCompatButton{

        public LicenseButton(Context context){
            super(context);
            decideView(context);
        }

        /**
         * This runs after super(), so the drawable set here replaces any background that the style
         * or attributes applied. When the flag is false, the inherited background stays as it is.
         */
        public void decideView(Context context){
            boolean isAppGrid = context.getResources().getBoolean(R.bool.enable_material_design_ui);
            if (isAppGrid) {
                this.setBackground(ContextCompat.getDrawable(context, R.drawable.button_license));
            }
        }

        public LicenseButton(Context context, AttributeSet attrs){
            super(context, attrs);
            decideView(context);
        }

        public LicenseButton(Context context, AttributeSet attrs, int defStyle){
            super(context, attrs, defStyle);
            decideView(context);
        }

}
