/*
 * Builds a full-size TextView child from a text block. getText extracts the display string and
 * accepts either plain text or a JSON object.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvavex.semblekit.model.blocks.TextBlock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View of a text block: the block's text in its size, colour and alignment, on the block's
 * background colour when the block fills its rect.
 */
public class SembleTextView extends BlockView {

    public final TextBlock mTextBlock;
    public final TextView mTextView;

    public SembleTextView(Context context, TextBlock block) {
        super(context, block);
        mTextBlock = block;
        mTextView = new TextView(context);
        mTextView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, block.getTextSize());
        mTextView.setTextColor(block.getTextColor());
        // The block supplies the horizontal alignment, and TOP is added so the text starts at the
        // top of the rect.
        mTextView.setGravity(block.getTextAlign() | Gravity.TOP);
        mTextView.setText(getText(block));
        // Comparing against TRUE treats a null result from fillRect like false.
        if (Boolean.TRUE.equals(block.fillRect())) {
            setBackgroundColor(block.getTextBackgroundColor());
        }
        addView(mTextView);
    }

    /**
     * A simple text block shows its text as given (an RSS article value replaces it as plain
     * text); an attributed string stored as JSON shows its "string" (or "text") member.
     */
    public static String getText(TextBlock block) {
        String json = block.getAttributedStringJson();
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        String trimmed = json.trim();
        // Only text that starts with a brace is tried as JSON. "string" wins over "text" when both
        // are present, so {"text":"Hi"} shows Hi.
        if (trimmed.startsWith("{")) {
            try {
                JSONObject object = new JSONObject(trimmed);
                if (object.has("string")) {
                    return object.optString("string");
                }
                if (object.has("text")) {
                    return object.optString("text");
                }
            } catch (JSONException ignored) {
                // not JSON: shown as it is
            }
        }
        // Reached for plain text, invalid JSON, and objects with neither member. The untrimmed
        // original is returned, so an object without those keys shows as raw JSON.
        return json;
    }
}
