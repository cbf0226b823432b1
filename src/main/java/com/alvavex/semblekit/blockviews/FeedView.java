/*
 * Shows an RSS or CSV feed as rows stacked down the block, one row per article. The constructor
 * installs a PkRSS singleton with a downloader and parser chosen by feed type, then starts an
 * asynchronous load. onLoaded stores the articles and notifies a BlockSizeChangeHandler found
 * through the static FragmentManager. layoutView then stretches the block by the article count and
 * calls createItemViews, which builds each row with createItemView from the block's feed elements.
 * No rows exist until articles have arrived and layoutView has run with a non-empty list.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alvavex.semblekit.BlockSizeChangeHandler;
import com.alvavex.semblekit.LinkHandler;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.blocks.FeedBlock;
import com.alvavex.semblekit.utils.CSVFeedParser;
import com.alvavex.semblekit.utils.FeedParser;
import com.alvavex.semblekit.utils.LinkParser;
import com.alvavex.semblekit.utils.OkHttp3Downloader;
import com.alvavex.semblekit.utils.Rect;
import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;
import com.pkmmte.pkrss.RequestCreator;
import com.squareup.picasso.Picasso;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Implements the PkRSS Callback, so load results arrive in onLoaded and onLoadFailed.
 */
public class FeedView extends BlockView implements Callback {

    public static final String TAG = "FeedView";
    /**
     * Static, so every FeedView shares it; the link and row click handlers and onLoaded use it to
     * look up a LinkHandler or BlockSizeChangeHandler.
     */
    public static FragmentManager mFragmentManager;
    public final FeedBlock mFeedBlock;
    /**
     * Null until onLoaded runs; the row code divides by its size, and layoutView reaches that code
     * only when the list is non-null and non-empty.
     */
    public List<com.pkmmte.pkrss.Article> mArticles;

    public FeedView(Context context, Block block) {
        super(context, block);
        mFeedBlock = (FeedBlock) block;
        OkHttp3Downloader imageDownloader;

        // The type is compared case-sensitively with "csv"; any other value takes the RSS path
        // with the plain downloader.
        if (mFeedBlock.getFeedType().equals("csv")) {
            // The StandardCharsets constants need API 19, so below that the charset stays null and
            // is passed to the downloader as null.
            Charset charset = null;
            // encoding 5 is ISO-8859-1, anything else is read as UTF-8
            if (mFeedBlock.getCSVEncoding() == 5) {
                if (Build.VERSION.SDK_INT >= 19) {
                    charset = StandardCharsets.ISO_8859_1;
                }
            } else {
                if (Build.VERSION.SDK_INT >= 19) {
                    charset = StandardCharsets.UTF_8;
                }
            }
            imageDownloader = new OkHttp3Downloader(context, "CSV", charset);
        } else {
            imageDownloader = new OkHttp3Downloader(context, "RSS");
        }
        // setSingleton replaces the process-wide instance, so PkRSS.with(context) below uses this
        // downloader; the FeedView built most recently sets the one in effect.
        PkRSS rss = new PkRSS.Builder(context).downloader(imageDownloader).build();
        PkRSS.setSingleton(rss);

        // With an empty URL no request is made, mArticles stays null and layoutView builds no
        // rows.
        if (!TextUtils.isEmpty(mFeedBlock.getFeedURL())) {
            RequestCreator rssRequest = PkRSS.with(context).load(mFeedBlock.getFeedURL()).callback(this);
            if (mFeedBlock.getFeedType().equals("csv")) {
                // The separator is stored as an int character code and cast to char, so 44 gives
                // ','.
                rssRequest.parser(new CSVFeedParser((char) mFeedBlock.getCSVSeparator()));
            } else {
                rssRequest.parser(new FeedParser());
            }

            // Runs off the calling thread; the result comes back through onLoaded or onLoadFailed
            // on this view.
            rssRequest.async();
        }
    }

    /**
     * Builds one row whose children come from the feed elements. Each element's frame is a set of
     * fractions of the whole block, scaled here to one row's share of it. With alternate color on,
     * even indexes use the main background and odd ones the alternate, so row 3 gets the alternate
     * color.
     */
    private FrameLayout createItemView(final Article article, final int index) {
        Context context = getContext();
        FrameLayout itemView = new FrameLayout(context);
        int background = mFeedBlock.getBackgroundColor();
        if (mFeedBlock.isAlternateColor()) {
            if (index % 2 == 0) {
                background = mFeedBlock.getBackgroundColor();
            } else {
                background = mFeedBlock.getAlternateBackgroundColor();
            }
        }

        itemView.setBackgroundColor(background);
        String type;
        // Walks the elements from last to first, so the first element is added last and draws on
        // top of the others.
        for (int i = mFeedBlock.getFeedElements().size(); i > 0; i--) {
            FeedBlock.FeedElement feedElement = mFeedBlock.getFeedElements().get(i - 1);
            type = feedElement.type();
            View elementView = null;
            switch (type) {
                case "Text":
                    context = getContext();
                    TextView textView = new TextView(context);
                    elementView = textView;
                    textView.setSingleLine(false);
                    textView.setTextColor(feedElement.getFontColor());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, feedElement.getFontSize());
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    // Article extras are keyed by the element name, so the text shown is whatever
                    // field the element names.
                    textView.setText(article.getExtraString(feedElement.element()));
                    fixTextCutting(textView);
                    break;
                case "Image":
                    context = getContext();
                    ImageView imageView = new ImageView(context);
                    elementView = imageView;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    String _uri = "";
                    if (feedElement.element().equalsIgnoreCase("image")) {
                        _uri = article.getExtraString(feedElement.element());
                    } else if (feedElement.element().equalsIgnoreCase("media:content")) {
                        _uri = article.getExtraString(feedElement.element());
                    } else if (feedElement.element().equalsIgnoreCase(feedElement.element())) {
                        _uri = article.getExtraString(feedElement.element());
                    }
                    // An image loads only when the looked-up value is non-null and non-empty;
                    // otherwise the ImageView stays blank.
                    if (_uri != null && !_uri.isEmpty()) {
                        Picasso.get().load(_uri).into(imageView);
                    }
                    break;
                case "Link":
                    context = getContext();
                    // A link element is a transparent hit area whose tag holds the link. On click,
                    // internal links go to onInternalLinkActivated and all others to openWebLink
                    // with the block's transition.
                    FrameLayout frameLayout = new FrameLayout(context);
                    elementView = frameLayout;
                    frameLayout.setTag(article.getExtraString(feedElement.element()));
                    frameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag() != null) {
                                Object f = findGridHandler(mFragmentManager, v);
                                boolean isLinkHandler = f instanceof LinkHandler;
                                if (isLinkHandler) {
                                    String link = (String) v.getTag();
                                    if (LinkParser.isInternal(link)) {
                                        if (isLinkHandler) {
                                            ((LinkHandler) f).onInternalLinkActivated(link);
                                        }
                                    } else {
                                        ((LinkHandler) f).openWebLink(link, mFeedBlock.getTransition());
                                    }
                                }
                            }
                        }
                    });
                    break;
            }
            // Each element's x and width scale by the block width, and its y and height by the
            // block height divided by the article count. For a 300×600 block with 3 articles, a
            // frame top of 0.5 and a height of 0.2 give y 100 and height 40.
            if (elementView != null) {
                elementView.setX(feedElement.frame().left * mRect.getWidth());
                elementView.setY(mRect.getHeight() * feedElement.frame().top / mArticles.size());
                int iw = Math.round(mRect.getWidth() * feedElement.frame().getWidth());
                int ih = Math.round(mRect.getHeight() * feedElement.frame().getHeight() / mArticles.size());
                FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(iw, ih);
                elementView.setLayoutParams(defaultLayoutParams);
                itemView.addView(elementView);
            }
        }
        return itemView;
    }

    /**
     * Removes all children and rebuilds them: each row is block height / article count tall, less
     * the separator thickness, and the separator fills the freed strip at the row's bottom. For a
     * height of 600, 3 articles and a 2 px line, rows sit at y 0, 200 and 400, each 198 tall, with
     * separators at 198, 398 and 598.
     */
    private void createItemViews() {
        removeAllViews();
        int separationThickness = 0;
        if (mFeedBlock.isSeparationLine()) {
            separationThickness = Math.round(pxFromDp(mFeedBlock.getSeparationLineThickness()));
        }
        final int itemHeight = Math.round(mRect.getHeight() / mArticles.size());
        final int itemWidth = Math.round(mRect.getWidth());

        for (final Article article : mArticles) {
            final int index = mArticles.indexOf(article);
            FrameLayout itemView = createItemView(article, index);
            final int x = 0;
            final int y = index * itemHeight;
            itemView.setX(x);
            itemView.setY(y);
            FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight - separationThickness);
            itemView.setLayoutParams(defaultLayoutParams);
            addView(itemView);

            if (mFeedBlock.isSeparationLine()) {
                if (index < mArticles.size()) {
                    View separatorView = new View(getContext());
                    separatorView.setX(x);
                    separatorView.setY(itemHeight * (index + 1) - separationThickness);
                    defaultLayoutParams = new FrameLayout.LayoutParams(itemWidth, separationThickness);
                    separatorView.setLayoutParams(defaultLayoutParams);
                    separatorView.setBackgroundColor(mFeedBlock.getSeparationLineColor());
                    addView(separatorView);
                }
            }

            // The listener captures the row index and hands that article to onRssLinkActivated,
            // together with this block and view.
            if (mFeedBlock.hasLink()) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Article a = mArticles.get(index);
                        Object f = findGridHandler(mFragmentManager, FeedView.this);
                        if (f instanceof LinkHandler) {
                            ((LinkHandler) f).onRssLinkActivated(mFeedBlock, FeedView.this, a);
                        }
                    }
                });
            }
        }
    }

    /**
     * On the first layout pass where the view has a height, sets maxLines to height / line height,
     * with a floor of 1, so no partly visible line is drawn. For example, 50 px with a 16 px line
     * height gives 3 lines. The maxLines guard makes every later callback do nothing.
     */
    private void fixTextCutting(final TextView textView) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public int maxLines = -1;

            @Override
            public void onGlobalLayout() {
                if (maxLines < 0 && textView.getHeight() > 0 && textView.getLineHeight() > 0) {
                    maxLines = textView.getHeight() / textView.getLineHeight();
                    if (maxLines <= 0) {
                        maxLines = 1;
                    }
                    textView.setMaxLines(maxLines);
                }
            }
        });
    }

    /**
     * Sets the shared FragmentManager; it must be called before any feed loads or clicks, since
     * those use it without a null check.
     */
    public static void setFragmentManager(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Any code outside 0 to 2 falls to the default typeface.
     */
    private void setTypeFace(TextView textView, int typeface) {
        switch (typeface) {
            case 0: // BOLD
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case 1: // SANS SERIF
                textView.setTypeface(Typeface.SANS_SERIF);
                break;
            case 2: // SERIF
                textView.setTypeface(Typeface.SERIF);
                break;
            default: // NORMAL
                textView.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Nothing is preloaded, because the feed request already starts in the constructor.
     */
    @Override
    public void onPreload() {
        return;
    }

    /**
     * The height from the base layout is treated as one row and multiplied by the article count,
     * with the separator added to each row. For example, top 100, height 80, 3 articles and a 4 px
     * line give a bottom of 100 + 84 × 3 = 352. The rows are then rebuilt for the new size.
     */
    @Override
    public BlockView layoutView(BlockView root, Point displaySize) {
        super.layoutView(root, displaySize);
        if (mArticles != null && mArticles.size() > 0) {
            if (mFeedBlock.isSeparationLine()) {
                mRect.bottom = mRect.top + (mRect.getHeight() + pxFromDp(mFeedBlock.getSeparationLineThickness())) * mArticles.size();
            } else {
                mRect.bottom = mRect.top + (mRect.getHeight() * mArticles.size());
            }
            FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(Math.round(mRect.getWidth()), Math.round(mRect.getHeight()));
            setLayoutParams(defaultLayoutParams);
            createItemViews();
        }
        return this;
    }

    /**
     * Only stores the list and passes -1, -1 with this view to the size handler; the rows are
     * built later, when layoutView runs with the stored list.
     */
    @Override
    public void onLoaded(List<com.pkmmte.pkrss.Article> articles) {
        mArticles = articles;
        Object f = findGridHandler(mFragmentManager, FeedView.this);
        if (f instanceof BlockSizeChangeHandler) {
            ((BlockSizeChangeHandler) f).onBlockSizeChange(-1, -1, this, mFeedBlock);
        }
    }

    /**
     * A failed load changes nothing, so mArticles keeps its previous value (null on a first load).
     */
    @Override
    public void onLoadFailed() {
        return;
    }

    /**
     * Shifts a passed rect to follow this block's change from its original height. If the passed
     * rect starts below the original bottom, it moves by the growth; otherwise its offset from the
     * original top is scaled by the height ratio and its height is kept. With an original span of
     * 100–200 and an actual one of 100–400, top 250 moves to 450, and top 150 becomes 100 + 3 × 50
     * = 250.
     */
    @Override
    public Rect renderRect(Rect oldRect, float boundsHeight) {
        Rect newRect = new Rect(oldRect);
        Rect origRect = originalRect(boundsHeight);
        Rect rect = getActualRect();

        if (origRect.bottom != rect.bottom) {
            if (oldRect.top > origRect.bottom) {
                float delta = rect.top + rect.getHeight() - origRect.getHeight() - origRect.top;
                newRect.top = oldRect.top + delta;
                newRect.bottom = oldRect.bottom + delta;
            } else {
                float scale = rect.getHeight() / origRect.getHeight();
                float delta = (oldRect.top - origRect.top);
                newRect.top = rect.top + (scale * delta);
                newRect.bottom = newRect.top + oldRect.getHeight();
            }
        }
        return newRect;
    }

    /**
     * The block as a whole has no click listener; rows and link elements carry their own.
     */
    @Override
    public View.OnClickListener getOnClickListener() {
        return null;
    }
}
