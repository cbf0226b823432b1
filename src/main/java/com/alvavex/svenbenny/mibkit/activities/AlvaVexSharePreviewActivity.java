/*
 * Shows a file that is about to be shared, either as the pages of a PDF or as a decoded image, and
 * lets the user send it together with an optional URL. The path and URL come from the launching
 * intent's extras. onCreate picks the preview from the file's existence and extension, and the
 * share button calls share(), which builds an ACTION_SEND chooser. The PDF adapter created in
 * onCreate is held in a field so that onDestroy can close it.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.PdfListAdapter;
import com.alvavex.svenbenny.mibkit.pdf.ZoomListView;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import java.io.File;

/**
 * Shows a file from an issue (a PDF as a zoomable list of its pages, or an image) before it is
 * shared, with a button that shares it, together with the URL it came from when there is one.
 */
public class AlvaVexSharePreviewActivity extends FragmentActivity {
    public static final String LOG_TAG = AlvaVexSharePreviewActivity.class.getSimpleName();
    /**
     * Extra keys read back in onCreate from getIntent().getExtras(), so the bundle from
     * createBundle belongs in the intent's extras.
     */
    public static final String PATH = "share_preview_path";
    public static final String URL = "share_preview_url";
    /** Page padding of PdfListAdapter for the preview screen. */
    public static final int CALLING_FROM_PREVIEW = 1;

    public String mPath;
    public String mUrl;
    public PdfListAdapter mPdfListAdapter;

    /**
     * Either value may be null: a null path shows the missing-file message, and a null URL adds no
     * text to the share.
     */
    public static Bundle createBundle(String path, String url) {
        Bundle args = new Bundle();
        args.putString(PATH, path);
        args.putString(URL, url);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_preview_activity);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            mPath = args.getString(PATH);
            mUrl = args.getString(URL);
        }

        ZoomListView pages = (ZoomListView) findViewById(R.id.share_preview_pages);
        ImageView image = (ImageView) findViewById(R.id.share_preview_image);
        TextView message = (TextView) findViewById(R.id.share_preview_message);
        Button share = (Button) findViewById(R.id.share_preview_share_button);

        // A null path and a path to a file that does not exist lead to the same message branch.
        File file = mPath != null ? new File(mPath) : null;
        if (file == null || !file.exists()) {
            message.setVisibility(View.VISIBLE);
            message.setText(R.string.share_preview_missing_file);
            // With no file, sharing is only useful when there is a URL to send, so the button
            // stays disabled otherwise; in the other branches it keeps its default state.
            share.setEnabled(mUrl != null);
        } else if (mPath.toLowerCase().endsWith(".pdf")) {
            try {
                mPdfListAdapter = new PdfListAdapter(this, file, CALLING_FROM_PREVIEW);
                pages.setAdapter(mPdfListAdapter);
                pages.setVisibility(View.VISIBLE);
            } catch (RuntimeException e) {
                LogUtils.e(LOG_TAG, "Unable to show " + mPath, e);
                message.setVisibility(View.VISIBLE);
                message.setText(R.string.share_preview_missing_file);
            }
        } else {
            // decodeFile returns null for a file it cannot decode, which leaves the image view
            // empty rather than failing.
            image.setImageBitmap(BitmapFactory.decodeFile(mPath));
            image.setVisibility(View.VISIBLE);
        }

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    /**
     * Sends the file (through the app's file provider) and the URL to a share target.
     */
    public void share() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            File file = mPath != null ? new File(mPath) : null;
            if (file != null && file.exists()) {
                Uri uri;
                if (Build.VERSION.SDK_INT >= 24) {
                    // Only files under the provider's folders can be handed out.
                    uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                // The MIME type follows the same case-insensitive extension rule as the preview in
                // onCreate.
                intent.setType(mPath.toLowerCase().endsWith(".pdf") ? "application/pdf" : "image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The flag lets the receiving app read the content URI for this share.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Without a file only the URL, if any, is sent as plain text.
                intent.setType("text/plain");
            }
            if (mUrl != null) {
                intent.putExtra(Intent.EXTRA_TEXT, mUrl);
            }
            startActivity(Intent.createChooser(intent, getString(R.string.share_preview_share)));
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            LogUtils.e(LOG_TAG, "Unable to share " + mPath, e);
            Toast.makeText(this, R.string.share_preview_missing_file, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        if (mPdfListAdapter != null) {
            mPdfListAdapter.close();
        }
        super.onDestroy();
    }
}
