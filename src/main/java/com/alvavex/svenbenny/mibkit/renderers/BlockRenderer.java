/*
 * Turns a model block into Android views inside a container. renderBlock first picks the target: a
 * new popup view when the block has popup info, otherwise the container itself with an optional
 * background view. Each item then goes through createItemView and itemLayoutParams and is added in
 * list order, so later items draw on top. Every view gets its own copy of the layout params.
 * Clickable areas and popups are recorded in the public static sets and maps, which this class
 * only adds to and which every caller shares.
 */
package com.alvavex.svenbenny.mibkit.renderers;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Renders one {@link Block} into a container: each of the block's items builds its own view
 * (AbstractBlockItem.getView), images are loaded into image items, and the views are placed at
 * the block's layout params. A block with popup info is wrapped in an {@link InlinePopupView}
 * whose id is the hash of the popup id, shown or hidden as the popup starts.
 * <p>
 * The ids of rendered blocks with clickable areas and of rendered popups are kept in the static
 * registries below, so the pagers can tell whether a touch lands on interactive content.
 */
public class BlockRenderer {
    public static final String LOG_TAG = BlockRenderer.class.getSimpleName();

    /** Ids of blocks whose clickable areas were rendered. */
    public static HashSet<String> tempBlockIds = new HashSet<String>();
    /** Ids of popups that were rendered. */
    public static HashSet<String> tempPopupIds = new HashSet<String>();
    /** Clickable area view of each rendered block id. */
    public static Map<String, View> tempBlockMap = new HashMap<String, View>();
    /** Popup view of each rendered popup id. */
    public static Map<String, View> tempPopMap = new HashMap<String, View>();

    /**
     * Render a block.
     *
     * @param context      context for the views
     * @param container    the view the block's views are added to
     * @param block        the block to render
     * @param layoutParams where the block goes in the container (null fills it)
     * @param quality      scale of the rendered content (the issue's scale factor)
     * @param options      image loading options, or null for the defaults
     * @param border       the letterbox around the issue, or null
     * @return the views added to the container (the popup view for a popup block)
     */
    public static List<View> renderBlock(Context context, ViewGroup container, Block block,
            FrameLayout.LayoutParams layoutParams, float quality, DisplayImageOptions options,
            IssueBorder border) {
        List<View> created = new ArrayList<View>();
        // A null block or container renders nothing and returns an empty list, not null.
        if (block == null || container == null) {
            return created;
        }
        // The default placement fills the container.
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        }
        // The default image options cache decoded images in memory and scale them to the exact
        // view size.
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        }

        PopupInfo popupInfo = block.getPopupInfo();
        ViewGroup target = container;
        InlinePopupView popupView = null;

        if (popupInfo != null) {
            // A popup holds the block's views and fills the block's place.
            String popupId = block.getPopupId();
            popupView = new InlinePopupView(context);
            // The view id is derived from the popup id, so the same popup id always maps to the
            // same view id.
            popupView.setId(RenderUtils.getValidHashIdFromString(popupId));
            // Hidden popups use INVISIBLE, so they keep their layout space while waiting to be
            // shown.
            popupView.setVisibility(popupInfo.isInitiallyVisible() ? View.VISIBLE : View.INVISIBLE);
            // Colour 0 (fully transparent) means no background.
            if (block.getBackgroundColor() != 0) {
                popupView.setBackgroundColor(block.getBackgroundColor());
            }
            // A copy is used because one LayoutParams instance shared by two views would change
            // both when either is edited.
            container.addView(popupView, copy(layoutParams));
            tempPopupIds.add(popupId);
            // A popup id rendered again replaces its earlier view in the map, while the set keeps
            // a single entry.
            tempPopMap.put(popupId, popupView);
            // For a popup block only the popup view is returned; its children are reached through
            // it.
            created.add(popupView);
            target = popupView;
            // Item positions are now relative to the popup, which already sits at the block's
            // place, so a full-size base avoids applying the block's margins twice.
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        } else if (block.getBackgroundColor() != 0) {
            // Without a popup, the background is a separate view added before the items, so it
            // draws beneath them.
            View background = new View(context);
            background.setBackgroundColor(block.getBackgroundColor());
            container.addView(background, copy(layoutParams));
            created.add(background);
        }

        for (AbstractBlockItem item : block.getBlockItemList()) {
            View view = createItemView(context, block, item, options);
            if (view == null) {
                // Items whose view could not be built are skipped; the rest still render.
                continue;
            }
            // Views cached by their item (videos, slideshows) may still sit in an old page.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            FrameLayout.LayoutParams itemParams = itemLayoutParams(item, layoutParams);

            if (item instanceof ClickableAreaBlock && block.getId() != null) {
                // The area carries its block's id, so touch checks can match it to the block.
                view.setId(RenderUtils.getValidHashIdFromString(block.getId()));
                // Several clickable areas in one block share the same view id, and the map keeps
                // only the last of them.
                tempBlockIds.add(block.getId());
                tempBlockMap.put(block.getId(), view);
            }

            target.addView(view, itemParams);
            if (popupView == null) {
                created.add(view);
            }
        }

        // Added after all the items, so the close box sits on top in the popup's top end corner;
        // popupInfo is never null here.
        if (popupView != null && popupInfo.isCloseBoxEnabled()) {
            popupView.addView(createCloseBox(context, popupView),
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        return created;
    }

    /**
     * Builds the item's view; image items get their picture loaded (and a zoomable view when the
     * block allows zooming).
     */
    public static View createItemView(Context context, Block block, AbstractBlockItem item,
            DisplayImageOptions options) {
        View view;
        try {
            // A runtime failure in one item is logged and becomes a null view instead of aborting
            // the whole block.
            view = item.getView(context);
        } catch (RuntimeException e) {
            LogUtils.e(LOG_TAG, "Unable to render item of block " + block.getId(), e);
            return null;
        }

        // Only image items with a URI are loaded; other items keep the view they built.
        if (item instanceof ImageBlock && item.getUri() != null) {
            ImageView imageView = (ImageView) view;
            // A max zoom above 1 replaces the item's own view with a new TouchImageView, and the
            // item's view is then not used.
            if (block.getMaxZoom() > 1.0f) {
                TouchImageView zoomable = new TouchImageView(context);
                zoomable.setMaxZoom(block.getMaxZoom());
                imageView = zoomable;
                view = zoomable;
            } else {
                // FIT_XY stretches the picture to the view's bounds, ignoring its aspect ratio.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            // The image loads asynchronously into the chosen view, keyed by the URI string.
            ImageLoader.getInstance().displayImage(item.getUri().toString(), imageView, options);
        }
        return view;
    }

    /**
     * Items with their own size and offset are placed inside the block's place; the others fill
     * it.
     */
    public static FrameLayout.LayoutParams itemLayoutParams(AbstractBlockItem item,
            FrameLayout.LayoutParams blockParams) {
        // Starts from a copy, so the block's params are never modified.
        FrameLayout.LayoutParams params = copy(blockParams);
        if (item instanceof ImageBlock) {
            ImageBlock image = (ImageBlock) item;
            // Example: block margins of 100 left and 50 top, with a 200 by 150 image at x 10 and y
            // 20, give a 200 by 150 view with margins 110 and 70. A zero or negative size keeps
            // the block's size and offset.
            if (image.getWidth() > 0 && image.getHeight() > 0) {
                params.width = image.getWidth();
                params.height = image.getHeight();
                params.leftMargin += image.getX();
                params.topMargin += image.getY();
            }
        }
        return params;
    }

    public static FrameLayout.LayoutParams copy(FrameLayout.LayoutParams source) {
        // Only size, margins and gravity are copied.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(source.width, source.height);
        params.setMargins(source.leftMargin, source.topMargin, source.rightMargin, source.bottomMargin);
        params.gravity = source.gravity;
        return params;
    }

    public static View createCloseBox(Context context, final View popupView) {
        TextView close = new TextView(context);
        close.setText("\u00d7");
        close.setTextSize(22);
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(0x99000000);
        // The padding is 8 dp converted to pixels: 16 px at density 2.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        close.setPadding(padding, 0, padding, 0);
        close.setContentDescription("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only hides the popup; it stays in the view tree and the registries and
                // can be shown again.
                popupView.setVisibility(View.INVISIBLE);
            }
        });
        return close;
    }
}
