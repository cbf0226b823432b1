// Stand-in for a missing part of the bundled location SDK (com.calravik): the screen a tapped notification opens; this plain stand-in opens the
// notification's data as a URI when it has one and finishes.
package com.calravik.retail.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LandingPageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent() != null ? getIntent().getStringExtra("data") : null;
        if (data != null && !data.isEmpty()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
            } catch (ActivityNotFoundException ignored) {
                // nothing can open it
            }
        }
        finish();
    }
}
