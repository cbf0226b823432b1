/*
 * Turns a vertical XML file into a Vertical model through android.sax listeners that fire as the
 * document is streamed. preParseVertical makes a light pass that keeps only the vertical id, a
 * height total and the media marked for the playlist. It also creates the static block map and
 * overlay maps that the later full pass fills. parse puts the scale factor, paths and issue id
 * into static fields, lets prepareVertical attach listeners for the tower, deck and nested
 * slideshow paths of each layout, then runs one SAX pass. Those listeners share the static
 * current-element fields at the bottom of the class: each start handler builds a model object
 * through a create factory, and each end handler attaches it to the enclosing block, slide, tower
 * or deck.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import android.content.res.Configuration;
import android.net.Uri;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.AdBlock;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlTextBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;
import com.alvavex.svenbenny.mibkit.utils.ViewIdGenerator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A SAX XML parser for a Vertical XML metadata.
 *
 *
 * VerticalParser instance create a single {@link Vertical} instance for each verticalXXX.xml file in NIP. Each
 * Vertical can contain several {@link Tower}s and several {@link Deck}s, every deck or tower can contain
 * several {@link Block}s which represent the basic building blocks of MIBKit content.
 *
 */
public class VerticalParser {

    public static final String LOG_TAG = "VerticalParser";

    // vertical construction constants

    public static final String VERTICAL                = "vertical";
    /**
     * Attribute names read from the root vertical element by handleVerticalAttributes.
     * BACKGROUND_COLOR is also read by createBlock on each block element.
     */
    public static final String VERTICAL_ID             = "vertical-id";
    public static final String MIB_VERSION             = "mib-version";
    public static final String PLUGIN_VERSION          = "plugin-version";
    public static final String ARTICLE_ID              = "article-id";
    public static final String ARTICLE_PART            = "article-part";
    public static final String INCLUDE_ISSUE_PREVIEW   = "include-in-issue-preview";
    public static final String BOOKMARK_DISABLED       = "bookmark-disabled";
    public static final String BACKGROUND_COLOR        = "background-color-rgb";
    public static final String OVERLAY                 = "overlay";
    public static final String SHARING                 = "sharing";
    public static final String SHARING_URL             = "sharing-url";
    public static final String ORIENTATION             = "orientation";
    public static final String TOC                     = "toc";
    public static final String DEVICE                  = "device";
    public static final String TOWER_AND_DECK          = "tower-and-deck";
    public static final String TOWER_FOLLOWS_DECK      = "tower-follows-deck";
    public static final String KNOCKBACK_ALPHA         = "knockback-alpha";
    public static final String KNOCKBACK_COLOR         = "knockback-color-rgb";

    // vertical_v/_h constants

    public static final String VERTICAL_H              = "vertical_h";
    /**
     * Child element names that mark a dual layout. isDualLayout looks for both strings in the raw
     * file text. parse registers vertical_v as the first layout and vertical_h as the alternate
     * one.
     */
    public static final String VERTICAL_V              = "vertical_v";

    // tower constants

    public static final String TOWER                  = "tower";
    /**
     * Tower child element and its attributes. createTransition reads the three attribute names,
     * and a transition element marks the next non-hanging tower block that ends.
     */
    public static final String TRANSITION             = "transition";
    public static final String TRANSITION_EFFECT      = "effect";
    public static final String TRANSITION_TO_SLIDE    = "to-slide";
    public static final String TRANSITION_EASING      = "easing";

    // block and block items constants

    public static final String BLOCK                           = "block";
    /**
     * Attributes of a block element, read by createBlock. Size, margin, hang, offset and
     * initial-coordinate values are scaled with sScaleFactor. Pinning, snap and type values go
     * through Block's own string converters.
     */
    public static final String BLOCK_ID                        = "id";
    public static final String BLOCK_TYPE                      = "type";
    public static final String BLOCK_VPINNING_EDGE             = "vpinning-edge";
    public static final String BLOCK_PINNING_EDGE              = "pinning-edge";
    public static final String BLOCK_VPIN_TO                   = "vpin-to";
    public static final String BLOCK_PIN_TO                    = "pin-to";
    public static final String BLOCK_SNAP                      = "snap";
    public static final String BLOCK_HANG                      = "hang";
    public static final String BLOCK_HEIGHT                    = "height";
    public static final String BLOCK_WIDTH                     = "width";
    public static final String BLOCK_BACKGROUND_ALPHA          = "background-alpha";
    public static final String BLOCK_BACKGROUND_COLOR          = "background-color-rgb";
    public static final String BLOCK_BACKGROUND_IMAGE          = "background-image";
    public static final String BLOCK_MARGIN                    = "margin";
    public static final String BLOCK_MARGIN_TOP                = "margin-top";
    public static final String BLOCK_MARGIN_LEFT               = "margin-left";
    public static final String BLOCK_MARGIN_BOTTOM             = "margin-bottom";
    public static final String BLOCK_MARGIN_RIGHT              = "margin-right";
    public static final String BLOCK_PADDING                   = "padding";
    public static final String BLOCK_PADDING_LEFT              = "padding-left";
    public static final String BLOCK_PADDING_TOP               = "padding-top";
    public static final String BLOCK_PADDING_RIGHT             = "padding-right";
    public static final String BLOCK_PADDING_BOTTOM            = "padding-bottom";
    public static final String BLOCK_MAX_ZOOM                  = "max-zoom";
    public static final String BLOCK_INITIAL_WIDTH             = "initial-width";
    public static final String BLOCK_INITIAL_HEIGHT            = "initial-height";
    public static final String BLOCK_INITIAL_X                 = "initial-x";
    public static final String BLOCK_INITIAL_Y                 = "initial-y";
    public static final String BLOCK_PAGED_CONTENT             = "paged-content";
    public static final String MEDIA_ID                        = "mediaid";
    public static final String BLOCK_CONTENT_WIDTH             = "content-width";
    public static final String BLOCK_CONTENT_HEIGHT            = "content-height";
    public static final String BLOCK_SLIDESHOW_OFFSET_X        = "slideshow-offset-x";
    public static final String BLOCK_SLIDESHOW_OFFSET_Y        = "slideshow-offset-y";
    public static final String BLOCK_SLIDESHOW_SLIDE_INDEX     = "slideshow-slide-index";
    public static final String BLOCK_HIDE_SCROLLBAR            = "hide-scrollbar";

    /**
     * Child element names under a block. prepareVertical attaches one shared listener per name on
     * the tower, deck and slideshow-block paths; a child with any other name has no listener and
     * is skipped by android.sax.
     */
    public static final String BLOCK_IMAGE             = "img";
    public static final String BLOCK_CLICK_AREA        = "clickable_area";
    public static final String BLOCK_MEDIA             = "media";
    public static final String BLOCK_HTML              = "html";
    public static final String BLOCK_POPUP             = "popup";
    public static final String BLOCK_SLIDESHOW         = "slideshow";
    public static final String BLOCK_PANORAMA          = "panorama";
    public static final String BLOCK_HTMLTEXT          = "htmltext";
    public static final String BLOCK_IMAGESEQUENCE     = "imagesequence";
    public static final String BLOCK_AD                = "ad";

    // deck and slide constants

    public static final String DECK                    = "deck";
    public static final String SLIDE                   = "slide";
    public static final String SLIDE_ID                = "slide-id";
    public static final String SLIDE_BACKGROUND_COLOR  = "background-color-rgb";
    public static final String SLIDE_BACKGROUND_ALPHA  = "background-alpha";
    public static final String SLIDE_HEIGHT            = "height";
    public static final String SLIDE_SYNC_ID           = "sync-slide-id";

    /**
     * Attributes of a clickable_area element. createClickableAreaBlock stores x, y, width and
     * height both scaled and unscaled.
     */
    public static final String CA_X = "x";
    public static final String CA_Y = "y";
    public static final String CA_WIDTH = "width";
    public static final String CA_HEIGHT = "height";
    public static final String CA_PREVIEW = "preview";
    public static final String CA_SHARE_URL =  "share-url";
    public static final String CA_URL = "url";
    public static final String CA_ALLOW_EXT = "allow-external-browser";
    public static final String CA_TYPE = "type";
    public static final String CA_TRIGGER = "trigger";
    public static final String CA_ID = "id";
    public static final String CA_HIGHLIGHT_ALPHA = "highlight-alpha";
    public static final String CA_SHARE_FILE = "share-file";
    public static final String CA_HTML_WINDOW_URL = "html-window-url";
    public static final String CA_HIGHLIGHT_COLOR_RGB = "highlight-color-rgb";
    public static final String CA_HIGHLIGHT_COLOR = "highlight-color";

    /**
     * Ad element attributes, copied as raw strings by createAdBlock.
     */
    public static final String AD_TYPE = "type";
    public static final String AD_KEY = "ad-key";
    public static final String AD_PARAMETERS = "parameters";

    /**
     * Media element attributes. preParseVertical reads only src, add-to-playlist,
     * repeat-media-at-end and shared-asset, while createMediaBlock reads a larger set.
     */
    public static final String MEDIA_TYPE = "mediatype";
    public static final String MEDIA_SRC = "src";
    public static final String MEDIA_AUTO_START = "auto-start";
    public static final String MEDIA_HIDE_AT_END = "hide-media-at-end";
    public static final String MEDIA_REPEAT_AT_END = "repeat-media-at-end";
    public static final String MEDIA_ADD_TO_PLAYLIST = "add-to-playlist";
    public static final String MEDIA_RESTART_ON_TOGGLE = "restart-on-toggle";
    public static final String MEDIA_X = "x";
    public static final String MEDIA_Y = "y";
    public static final String MEDIA_WIDTH = "width";
    public static final String MEDIA_HEIGHT = "height";
    public static final String MEDIA_PREVIEW_SRC = "previewsrc";
    public static final String MEDIA_SHARED_ASSET = "shared-asset";

    // html fields
    public static final String HTML_ALLOW_ADDITIONAL_PARAMETERS = "allow-additional-parameters";
    public static final String HTML_RESIZE = "resize-on-rotate";
    public static final String HTML_TRANSPARENT = "transparent";
    public static final String HTML_SRC = "src";
    public static final String HTML_SCALE = "scales-page-to-fit";
    public static final String HTML_SHARED_ASSET = "shared-asset";

    /**
     * Image element attributes shared by createImageBlock, createPdfBlock and the panorama and
     * image-sequence path listeners. PDF_PAGE_NUMBER is read only by createPdfBlock.
     */
    public static final String IMG_SRC = "src";
    public static final String IMG_TYPE = "type";
    public static final String IMG_X = "x";
    public static final String IMG_Y = "y";
    public static final String IMG_WIDTH = "width";
    public static final String IMG_HEIGHT = "height";
    public static final String IMG_ANIMATION_COUNT = "animation-count";
    public static final String IMG_SHARED_ASSET = "shared-asset";
    public static final String PDF_PAGE_NUMBER = "pdf-page-number";

    // slide show fields
    public static final String SLIDESHOW_SHOW_PAGE_INDICATOR = "show-page-indicator";
    public static final String SLIDESHOW_USER_SCROLLABLE = "user-scrollable";
    public static final String SLIDESHOW_AUTOPLAY = "auto-play";
    public static final String SLIDESHOW_AUTOPLAY_INTERVAL = "auto-play-interval";
    public static final String SLIDESHOW_TRANSITION = "transition";
    public static final String SLIDESHOW_LOOPING = "looping";
    public static final String SLIDESHOW_TRANSITION_DURATION = "transition-duration";
    public static final String SLIDESHOW_INDICATOR_ALPHA = "indicator-alpha";
    public static final String SLIDESHOW_INDICATOR_COLOR_RGB = "indicator-color-rgb";
    public static final String SLIDESHOW_CURRENT_INDICATOR_ALPHA = "current-indicator-alpha";
    public static final String SLIDESHOW_CURRENT_INDICATOR_COLOR_RGB = "current-indicator-color-rgb";

    // panorama fields
    public static final String PANORAMA_NUM_ASSETS = "num-assets";
    public static final String PANORAMA_INITIAL_FOV = "initial-fov";
    public static final String PANORAMA_MIN_FOV = "minimum-fov";
    public static final String PANORAMA_MAX_FOV = "maximum-fov";
    public static final String PANORAMA_ROTATE_X = "rotate-x";
    public static final String PANORAMA_ROTATE_Y = "rotate-y";
    public static final String PANORAMA_DOWN_LIMIT = "down-limit";
    public static final String PANORAMA_UP_LIMIT = "up-limit";
    public static final String PANORAMA_LEFT_LIMIT = "left-limit";
    public static final String PANORAMA_RIGHT_LIMIT = "right-limit";
    public static final String PANORAMA_FULLSCREEN = "full-screen";
    public static final String PANORAMA_TAP_TO_ACTIVITATE = "tap-to-activate-inline";
    public static final String PANORAMA_USE_GYRO = "use-gyro";

    //imagesequence fields
    public static final String IMAGESEQUENCE_NUM_ASSETS = "num-assets";
    public static final String IMAGESEQUENCE_TAP_ENABLED = "tap-enabled";
    public static final String IMAGESEQUENCE_SWIPE_ENABLED = "swipe-enabled";
    public static final String IMAGESEQUENCE_SWIPE_STOP_AT_FIRST_LAST = "swipe-stop-at-first-and-last-image";
    public static final String IMAGESEQUENCE_AUTO_PLAY = "auto-play";
    public static final String IMAGESEQUENCE_AUTO_PLAY_DELAY = "auto-play-delay";
    public static final String IMAGESEQUENCE_AUTO_PLAY_STOP_AT_LAST = "auto-play-stop-at-last";
    public static final String IMAGESEQUENCE_FPS = "frames-per-second";
    public static final String IMAGESEQUENCE_LOOP_COUNT = "loop-count";
    public static final String IMAGESEQUENCE_REVERSE_IMAGE_ORDER = "reverse-image-order";
    public static final String IMAGESEQUENCE_LOOP_ENABLED = "loop-enabled";


    // popup properties
    public static final String POPUP_TYPE = "type";
    public static final String POPUP_TRANSITION = "transition";
    public static final String POPUP_CENTER = "center";
    public static final String POPUP_CLOSEBOX = "close-box";
    public static final String POPUP_INITIALLY_VISIBLE = "initially-visible";
    public static final String POPUP_RADIO_GROUP = "radio-group";
    public static final String POPUP_SHADING = "shading";

    // shared asset related properties
    public static final String HTMLTEXT_SHARED_ASSET = "shared-asset";
    public static final String HTMLTEXT_SRC = "src";

    /**
     * Folder fragments joined into local file URIs. With the "/" separator these read "/assets/",
     * "/shared_assets/" and "/verticals/".
     */
    public static final String ASSETS_SEPARATOR = File.separator + "assets" + File.separator;

    public static final String SHEARED_ASSETS_SEPARATOR = File.separator + "shared_assets" + File.separator;

    public static final String VERTICALS_SEPARATOR = File.separator + "verticals" + File.separator;

    /**
     * Multiplier applied by getScaledInteger. parse sets it to 1.0 when exact measurements are
     * off, so every scaled read then returns the raw integer.
     */
    public static float sScaleFactor;

    /**
     * Directory of the vertical XML file being parsed, set by parse before the SAX pass.
     * getLocalAssetUri, handleVerticalAttributes and createClickableAreaBlock build asset paths
     * from it. preParseVertical does not set it.
     */
    public static String sVerticalPath = null;

    /**
     * Issue id that parse stores here and that is copied into each media and clickable-area item
     * created during the pass.
     */
    public static String sIssueGuid = null;

    // Setters / Getters

    public static HashMap<String, ArrayList<Block>> mVerticalBlocks = null;

    /**
     * Returns block list for specific vertical.
     *
     * @return Block as a list for a specific vertical
     */
    public static HashMap<String, ArrayList<Block>> getVerticalBlocks() {
        // Returns the live static map itself. It is null until preParseVertical first runs, and
        // each later preParseVertical call replaces it with an empty map.
        return mVerticalBlocks;
    }

    // store all the blocks in a vertical
    public static void addBlocksToVertical(String verticalID, Block block) {
        // Appends a block to the list kept under the vertical id. The list is created on first
        // use, or when the stored value is null. mVerticalBlocks must already exist, which
        // preParseVertical ensures. The deck block listener calls this at the start of each deck
        // block, before that block's items are attached, so the listed Block gains its items later
        // through the same reference.
        ArrayList<Block> blocks;

        if (mVerticalBlocks.containsKey(verticalID)) {
            blocks = mVerticalBlocks.get(verticalID);

            if (blocks == null)
                blocks = new ArrayList<Block>();

            blocks.add(block);

        } else {
            blocks = new ArrayList<Block>();
            blocks.add(block);
        }

        // Putting the list back only matters for a newly created list; an existing list was
        // already changed in place.
        mVerticalBlocks.put(verticalID, blocks);
    }

    // returns a copy of the blocks stored for the given vertical
    public static ArrayList<Block> getOverlayBlocks(String verticalID) {
        // Builds a new list holding the same Block objects. Adding or removing entries in it
        // leaves the stored list alone, while changes to a block are seen through both lists. A
        // null id, or an id with no entry, yields an empty list. For a non-null id,
        // mVerticalBlocks must be non-null.
        ArrayList<Block> overlayBlocks = new ArrayList<Block>();

        if (verticalID != null) {
            ArrayList<Block> blocks = mVerticalBlocks.get(verticalID);

            if (blocks != null) {
                for (Block block : blocks) {
                    overlayBlocks.add(block);
                }
            }
        }

        return overlayBlocks;
    }

    // mib1
    public static HashMap<String, Boolean> mHasVerticalOverlays = null;

    /**
     * Returns the live map of vertical id to overlay flag. handleVerticalAttributes fills it while
     * the help state is 0, and it stays null until preParseVertical runs in that state.
     */
    public static HashMap<String, Boolean> getHasVerticalOverlays() {
        return mHasVerticalOverlays;
    }

    /**
     * Works like mHasVerticalOverlays but is created and filled only when the help state is 1, so
     * help verticals keep separate entries.
     */
    public static HashMap<String, Boolean> mHasHelpVerticalOverlays = null;
    // mib1

    public static class VerticalInfo {
        /**
         * Sum-based height from preParseVertical, in unscaled XML units. It stays 0 when the file
         * has no tower blocks and no slides.
         */
        public float mHeight = 0.0f;
        /**
         * Stays null unless at least one media element is marked add-to-playlist, so callers must
         * check for null, not for an empty list.
         */
        public List<PlaylistItem> mPlaylistMedia = null;
        /**
         * Read from the vertical-id attribute of the root element as soon as that element starts.
         */
        public String mVerticalId;
    }

    /*
      Pre-parses a single vertical to extract the resource information prior full parsing of a vertical
      object. Pre-parsing can be used to speed up collecting information on resources needed in
      vertical while performing downloads.

      @param verticalPath path to the vertical XML file
      @param orientation the layout orientation to pre-parse
      @param atX the @NX path for the device
      @return resource information of type {@link VerticalInfo}
      @throws SAXException exception thrown on any errors with XML parsing
     */
    public static VerticalInfo preParseVertical(String verticalPath, int orientation, String atX) throws SAXException {
        // Raw height attributes of tower blocks and deck slides, summed after the parse.
        final ArrayList<Float> blockHeights = new ArrayList<Float>();
        final ArrayList<Float> slideHeights = new ArrayList<Float>();

        final VerticalInfo verticalInfo = new VerticalInfo();

        /** mib1 */
        mVerticalBlocks = new HashMap<String, ArrayList<Block>>();
        // mVerticalBlocks, just above, is replaced in every state, which drops blocks from earlier
        // parses. Only one of the two overlay maps is reset, chosen by the help state. With a
        // state other than 0 or 1, neither map is reset and handleVerticalAttributes records no
        // overlay flag.
        if (CheckHelpMibStateSingleton.Instance().getState() == 0) {
            mHasVerticalOverlays = new HashMap<String, Boolean>();
        } else if (CheckHelpMibStateSingleton.Instance().getState() == 1) {
            mHasHelpVerticalOverlays = new HashMap<String, Boolean>();
        }
        /** mib1 */

        // Parse main elements
        RootElement root = new RootElement(VERTICAL);
        final Vertical vertical = new Vertical();

        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Fills a throwaway Vertical just to read its id; the other attribute values are
                // discarded. The call also records the overlay flag in whichever map was reset
                // above.
                handleVerticalAttributes(vertical, attributes);
                verticalInfo.mVerticalId = vertical.getVerticalId();
            }
        });

        Element element = root;

        // For a dual-layout file, only the layout matching the requested orientation is scanned:
        // vertical_h for ORIENTATION_LANDSCAPE, vertical_v for any other value. isDualLayout reads
        // the whole file once before the SAX pass reads it again. verticalPath must contain a '/',
        // since the directory below is cut at the last one.
        if (isDualLayout(verticalPath)) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                element = root.getChild(VERTICAL_H);
            } else {
                element = root.getChild(VERTICAL_V);
            }
        }

        // compute the vertical path
        final String verticalDir = verticalPath.substring(0, verticalPath.lastIndexOf('/'));

        // extract playlist referenced resources
        StartElementListener mediaStartListener = new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Items are collected in document order across the tower and deck paths. Media
                // without add-to-playlist true are skipped. Media inside slideshow blocks are
                // never seen, because no listener is attached at that depth.
                if (getBooleanFromString(attributes.getValue(MEDIA_ADD_TO_PLAYLIST))) {
                    if (verticalInfo.mPlaylistMedia == null) {
                        verticalInfo.mPlaylistMedia = new ArrayList<PlaylistItem>();
                    }

                    Uri uri = Uri.parse(attributes.getValue(MEDIA_SRC));

                    boolean bUseLocal = true;
                    // The scheme test is case-sensitive. Any other scheme, or none, gets the local
                    // asset folder prefixed to the whole src text.
                    String scheme = uri.getScheme();

                    // don't prepend path to items that start with http/https
                    if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                        bUseLocal = false;
                    }

                    // A shared asset lies in the issue's shared_assets folder, beside the verticals folder
                    // that holds this vertical's own folder.
                    String assetsDir = getBooleanFromString(attributes.getValue(MEDIA_SHARED_ASSET))
                            ? new File(verticalDir).getParentFile().getParent() + SHEARED_ASSETS_SEPARATOR
                            : verticalDir + ASSETS_SEPARATOR;
                    Uri localUri = bUseLocal ? Uri.parse(new StringBuilder("file://").append(assetsDir).append(uri).toString()) : uri;

                    PlaylistItem item = new PlaylistItem();
                    item.mUri = localUri;
                    // Loop mirrors repeat-media-at-end. An absent value or "false" gives false;
                    // any other string except "0" gives true, as getBooleanFromString defines.
                    item.mLoop = getBooleanFromString(attributes.getValue(MEDIA_REPEAT_AT_END));
                    verticalInfo.mPlaylistMedia.add(item);
                }
            }
        };

        // tower processing
        Element towerBlock = element.getChild(TOWER).getChild(BLOCK);
        towerBlock.getChild(BLOCK_MEDIA).setStartElementListener(mediaStartListener);

        towerBlock.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Blocks carrying a hang attribute add nothing to the height total. Every other
                // tower block needs a numeric height, since Float.valueOf throws on a missing or
                // non-numeric value and that exception propagates out of preParseVertical.
                if (attributes.getValue(BLOCK_HANG) == null) {
                    blockHeights.add(Float.valueOf(attributes.getValue(BLOCK_HEIGHT)));
                }
            }
        });

        // deck processing
        Element slide = element.getChild(DECK).getChild(SLIDE);
        slide.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Every slide needs a numeric height for the same reason. Slide heights are summed
                // separately from tower block heights.
                slideHeights.add(Float.valueOf(attributes.getValue(BLOCK_HEIGHT)));
            }
        });
        Element slideBlock = slide.getChild(BLOCK);
        Element blockMedia = slideBlock.getChild(BLOCK_MEDIA);
        // The same playlist listener serves tower and deck media, so one list collects both in
        // document order.
        blockMedia.setStartElementListener(mediaStartListener);

        // Finalize
        FileInputStream is = null;
        try {
            is = new FileInputStream(verticalPath);
            // An IOException from opening or reading returns null below. SAXException and runtime
            // exceptions thrown by the listeners leave the method.
            Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());

            // get the max of the blocks/slides and record it as height
            float blockMaxHeight = 0;
            for (Float f : blockHeights) {
                blockMaxHeight += f;
            }

            float deckMaxHeight = 0;
            for (Float f : slideHeights) {
                deckMaxHeight += f;
            }

            // Each list is summed, and the larger sum becomes the height. Example: tower blocks of
            // 200 and 300 (any hanging block not counted) total 500, and slides of 400 and 400
            // total 800, so mHeight is 800. These are raw attribute numbers, not scaled ones.
            verticalInfo.mHeight = Math.max(blockMaxHeight, deckMaxHeight);
        } catch (IOException e) {
            // The finally block still closes the stream before this null is returned.
            return null;
        } finally {
            MIBUtils.close(is);
        }
        return verticalInfo;
    }

    /**
     * Parses a single vertical XML file which should contain all the information required to build a
     * vertical for the MIBKit.
     *
     * @param filePath vertical XML file path
     * @param orientation orientation the vertical XML should be parse for
     * @param useExactMeasurements the scale factor should be used to generate MIBKit internal coordinates
     * @param scaleFactor the scale factor used to scale MIBKit coordinates
     * @param mibPath the inbox path of the MIB
     * @param issueGuid unique issue ID
     * @return an object of type {@link Vertical} populated with all the metadata needed to build MIBKit
     *         vertical
     * @throws SAXException exception thrown on any errors with XML parsing
     */
    public static Vertical parse(String filePath, final int orientation,
            final boolean useExactMeasurements, final float scaleFactor, String mibPath,
            String issueGuid) throws SAXException {
        // Init variable in class
        sCurrentBlock = null;
        // Clears the per-element state left by an earlier parse, so the listeners of this run
        // start from null.
        sCurrentImageBlock = null;
        sCurrentPdfBlock = null;
        sCurrentClickableAreaInfo = null;
        sCurrentMediaBlock = null;
        sCurrentHtmlBlock = null;
        sCurrentPopupInfo = null;
        sCurrentSlide = null;
        sCurrentSlideShowBlock = null;
        sCurrentTransition = null;
        sCurrentPanoramaBlock = null;
        sCurrentImageSequenceBlock = null;
        sCurrentAdBlock = null;

        // With exact measurements off, the factor is 1.0, which getScaledIntegerFromString treats
        // as a plain integer read. Otherwise coordinates are multiplied by scaleFactor and
        // rounded.
        sScaleFactor = (useExactMeasurements == false) ? 1.0f : scaleFactor;

        sMibPath = mibPath;

        // filePath must contain a '/'. sVerticalPath becomes the text before the last one; for
        // example "/issue/verticals/v7/vertical7.xml" gives "/issue/verticals/v7". It is set
        // before the parse because handleVerticalAttributes and every asset lookup read it.
        final int index = filePath.lastIndexOf('/');
        sVerticalPath = filePath.substring(0, index);

        sIssueGuid = issueGuid;

        // Parse main elements
        RootElement root = new RootElement(VERTICAL);
        final Vertical vertical = new Vertical();

        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                handleVerticalAttributes(vertical, attributes);
                // sAtNx is computed as soon as the root starts, before any child image element,
                // because createImageBlock and createPdfBlock pass it to
                // MIBUtils.getCorrectImagePath. It depends on the device and mib-version values
                // read just above.
                sAtNx = MIBUtils.getAtX(vertical.getDevice(),
                        vertical.getMibVersion());
            }
        });

        FileInputStream is = null;
        try {

            is = new FileInputStream(filePath);

            // Filled by the popup and media end handlers: block id to popup block, and media id to
            // the block holding that media. Both layouts share these maps, so a repeated id later
            // in the document replaces the earlier entry.
            final HashMap<String, Block> clickableReferences = new HashMap<String, Block>();
            final HashMap<String, Block> mediaReferences = new HashMap<String, Block>();

            // isDualLayout reads the file separately from the stream opened above. The orientation
            // is only stored; both layouts of a dual file are parsed whatever its value.
            vertical.setDualLayout(isDualLayout(filePath));
            vertical.setLayoutOrientation(orientation);

            // layoutCounter tells the block and slide end handlers where to store results. 0
            // (single layout) and 1 (vertical_v) go to the main tower and deck; 2 (vertical_h)
            // goes to the alternate tower and deck.
            int layoutCounter = 0;

            Element element = root;
            Element elementAlt = null;

            if (vertical.isDualLayout()) {
                LogUtils.d(LOG_TAG, "Vertical is dual layout");

                element = root.getChild(VERTICAL_V);
                elementAlt = root.getChild(VERTICAL_H);

                layoutCounter = 1;
            }

            // Listeners must be attached before Xml.parse runs, since android.sax reports only
            // elements on registered paths.
            prepareVertical(vertical, element, clickableReferences, mediaReferences,
                    layoutCounter);

            if (elementAlt != null) {
                layoutCounter++;
                prepareVertical(vertical, elementAlt, clickableReferences, mediaReferences,
                        layoutCounter);
            }

            // One pass over the file fires the listeners for both layouts, in document order.
            Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());

            vertical.setClickReferenceHashMap(clickableReferences);
            vertical.setMediaReferenceHashMap(mediaReferences);

        } catch (IOException e) {
            // IOException ignored
            return null;
        } finally {
            MIBUtils.close(is);
        }

        // Cleared after a completed pass. The IOException path returns before reaching this line.
        sAtNx = null;

        // A tower or deck is set on the returned Vertical only when at least one of its blocks or
        // slides ended during the pass.
        return vertical;
    }

    /**
     * Fills the fields of the vertical object based on the attributes of the vertical XML element.
     *
     * @param v vertical object to be filled.
     * @param attributes attributes extracted from vertical XML file
     */
    public static void handleVerticalAttributes(Vertical v, Attributes attributes) {

        // Called from the root start listener in both preParseVertical and parse. Attributes
        // missing from the element come back null, which the Boolean.valueOf reads turn into
        // false.
        v.setVerticalId(attributes.getValue(VERTICAL_ID));
        v.setArticleId(attributes.getValue(ARTICLE_ID));
        v.setArticlePart(attributes.getValue(ARTICLE_PART));
        v.setIncludedInIssuePreview(Boolean.valueOf(attributes.getValue(INCLUDE_ISSUE_PREVIEW)));

        v.setMibVersion(attributes.getValue(MIB_VERSION));
        v.setPluginVersion(attributes.getValue(PLUGIN_VERSION));
        v.setBookmarkDisabled(Boolean.valueOf(attributes.getValue(BOOKMARK_DISABLED)));

        // overlay
        v.setOverlay(Boolean.valueOf(attributes.getValue(OVERLAY)));

        // orientation: 0 auto, 1 portrait, 2 landscape
        String orientationString = attributes.getValue(ORIENTATION);
        // A value other than auto, landscape or portrait leaves the orientation setter uncalled.
        // Only a missing attribute defaults to 0.
        if (orientationString != null) {
            if (orientationString.equalsIgnoreCase("auto")) {
                v.setOrientation(0);
            } else if (orientationString.equalsIgnoreCase("landscape")) {
                v.setOrientation(2);
            } else if (orientationString.equalsIgnoreCase("portrait")) {
                v.setOrientation(1);
            }
        } else {
            v.setOrientation(0);
        }

        // sharing enabled/disabled and url
        v.setSharingEnabled(Boolean.valueOf(attributes.getValue(SHARING)));

        // An absolute URL is stored directly. A bare name such as "share.html" has no protocol, so
        // new URL throws, and the catch handles it as a file in the vertical's assets folder.
        try {
            v.setSharingURL(new URL(attributes.getValue(SHARING_URL)));
        } catch (MalformedURLException me) {

            // With sharing on, the raw value is kept as the custom sharing URL. Its full path is
            // also kept when that file exists under sVerticalPath plus "/assets/". With sharing
            // off, the sharing URL is set to null.
            if (Boolean.valueOf(attributes.getValue(SHARING))) {
                if (!TextUtils.isEmpty(attributes.getValue(SHARING_URL))) {
                    if (attributes.getValue(SHARING_URL).length() > 0) {
                        v.setCustomSharingURL(attributes.getValue(SHARING_URL));

                        StringBuilder sb = new StringBuilder();
                        sb.append("file://").append(sVerticalPath).append(ASSETS_SEPARATOR)
                                .append(attributes.getValue(SHARING_URL));

                        Uri uri = Uri.parse(sb.toString());
                        File file = new File(uri.getPath());
                        if (file.exists()) {
                            v.setVerticalCustomSharingURL(file.toString());
                        }

                    }
                }
            } else {
                v.setSharingURL(null);
            }
        }

        // Table of contents
        v.setTOC(Boolean.valueOf(attributes.getValue(TOC)));

        // device
        v.setDevice(attributes.getValue(DEVICE));

        // tower and deck
        v.setDoubleTapEnabled(!getBooleanFromString(attributes.getValue(TOWER_AND_DECK)));

        // tower follows deck
        v.setTowerFollowsDeck(getBooleanFromString(attributes.getValue(TOWER_FOLLOWS_DECK)));

        // background color
        String rgbBackgroundColor = attributes.getValue(BACKGROUND_COLOR);
        // Double tap, set above, is enabled only when tower-and-deck is not true. The background
        // value goes to MIBUtils.parseRGBColor even when the attribute is absent, and so does the
        // knockback color below.
        int backgroundColor = MIBUtils.parseRGBColor(rgbBackgroundColor);
        v.setBackgroundColor(backgroundColor);

        // Knock-Back color and alpha
        String rgbKnockBackColor = attributes.getValue(KNOCKBACK_COLOR);
        int knockBackColor = MIBUtils.parseRGBColor(rgbKnockBackColor);
        v.setKnockbackColor(knockBackColor);

        String knockBackAlpha = attributes.getValue(KNOCKBACK_ALPHA);
        // A missing knockback-alpha gives 0. A value that is not a number makes Float.parseFloat
        // throw NumberFormatException, which leaves this method and ends the parse.
        float knockBackAlphaPercentage = (knockBackAlpha != null) ? Float.parseFloat(knockBackAlpha)
                : 0.0f;
        v.setKnockbackAlpha(knockBackAlphaPercentage);

        // Knockback is on only when both the color and the alpha attributes are present, whatever
        // their values.
        boolean hasKnockBack = (knockBackAlpha != null && rgbKnockBackColor != null) ? true : false;
        v.setHasKnockBack(hasKnockBack);

        // mib1
        if (mHasVerticalOverlays != null && CheckHelpMibStateSingleton.Instance().getState() == 0) {
            // Records the raw overlay flag per vertical id in the map for the current help state.
            // That map must already have been created by preParseVertical; otherwise nothing is
            // recorded.
            mHasVerticalOverlays.put(attributes.getValue(VERTICAL_ID), Boolean.valueOf(attributes.getValue(OVERLAY)));
        } else if (mHasHelpVerticalOverlays != null && CheckHelpMibStateSingleton.Instance().getState() == 1) {
            mHasHelpVerticalOverlays.put(attributes.getValue(VERTICAL_ID), Boolean.valueOf(attributes.getValue(OVERLAY)));
        }

    }

    /**
     * Attaches listeners under one layout root: tower blocks, tower transitions, deck slides, deck
     * blocks, the item children of each block path, and one nested level of slideshow blocks. The
     * same listener objects are reused on every path. They communicate only through the static
     * current-element fields, so an item end handler attaches to whatever block sCurrentBlock
     * holds at that moment. parse calls this once per layout, with layoutCounter 0, 1 or 2.
     */
    public static void prepareVertical(final Vertical vertical, Element element,
            final HashMap<String, Block> clickableReferences,
            final HashMap<String, Block> mediaReferences, final int layoutCounter) {

        // image listener

        ElementListener imageElementListener = new ElementListener() {
            // 1 when the current image element is a PDF page, 0 otherwise
            public int itemKind = 0;

            @Override
            public void start(Attributes attributes) {
                Uri uri = Uri.parse(MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC),
                        sAtNx));
                // The choice rests on the corrected path containing ".pdf" anywhere. itemKind
                // carries the choice to end. One listener object serves every image path, so
                // itemKind holds the kind of the last image started.
                if (uri.toString().contains(".pdf")) {
                    this.itemKind = 1;
                    sCurrentPdfBlock = createPdfBlock(vertical, attributes);
                } else {
                    this.itemKind = 0;
                    sCurrentImageBlock = createImageBlock(vertical, attributes);
                }

            }

            @Override
            public void end() {
                // If the current block already holds a slideshow item, as when an img follows a
                // slideshow in the same block, the image is wrapped in a placeholder sized by
                // getActualBlockSize. That placeholder goes to the slideshow, and the block's own
                // item list is left unchanged. Only the first slideshow in the list receives it.
                for (AbstractBlockItem item : sCurrentBlock.getBlockItemList()) {
                    if (SlideShowBlock.class.isInstance(item)) {
                        SlideShowBlock slideShowBlock = (SlideShowBlock) item;
                        // block contains placeholder link
                        Block placeholderBlock = new Block();
                        placeholderBlock.getBlockItemList().add(sCurrentImageBlock);

                        // set the size of place holder to be the size of the slide show parent.
                        Pair<Integer, Integer> res = getActualBlockSize();
                        placeholderBlock.setWidth(res.first);
                        placeholderBlock.setHeight(res.second);

                        slideShowBlock.addBlock(placeholderBlock);
                        return;
                    }
                }

                // Otherwise the item built at start is appended to the current block, in document
                // order.
                if (itemKind == 1) {
                    sCurrentBlock.getBlockItemList().add(sCurrentPdfBlock);
                } else {
                    sCurrentBlock.getBlockItemList().add(sCurrentImageBlock);
                }

            }
        };

        // clickable listener + url & html-window-url
        ElementListener clickableAreaElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                sCurrentClickableAreaInfo = createClickableAreaBlock(vertical, attributes);
            }

            @Override
            public void end() {
                // The clickable area is only appended; unlike media, it is not entered in a
                // reference map.
                sCurrentBlock.getBlockItemList().add(sCurrentClickableAreaInfo);
            }
        };

        // media listener
        ElementListener mediaElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                sCurrentMediaBlock = createMediaBlock(vertical, attributes);
            }

            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentMediaBlock);

                // The key is the media id, which is null when the mediaid attribute is absent. The
                // value is the enclosing block, not the media item.
                mediaReferences.put(sCurrentMediaBlock.getId(), sCurrentBlock);
            }
        };

        // html element listener
        ElementListener htmlBlockElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                sCurrentHtmlBlock = createHtmlBlock(vertical, attributes);
            }

            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentHtmlBlock);
            }
        };

        // popup listener
        ElementListener popupElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                sCurrentPopupInfo = createPopupInfo(sCurrentBlock, attributes);
            }

            @Override
            public void end() {
                // Popup settings go on the enclosing block. That block, keyed by its id, is then
                // registered as a clickable reference target.
                sCurrentBlock.setPopupInfo(sCurrentPopupInfo);

                clickableReferences.put(sCurrentBlock.getId(), sCurrentBlock);

                // get the image path
                for (AbstractBlockItem item : sCurrentBlock.getBlockItemList()) {
                    // Only images appended before the popup ended are seen. With several, the last
                    // one's URI wins, because the loop keeps overwriting the path.
                    if (item instanceof ImageBlock) {
                        sCurrentPopupInfo.setPath(item.getUri().toString());
                    }
                }
            }
        };

        // slide show listener
        ElementListener slideShowElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                sCurrentSlideShowBlock = createSlideShowBlock(attributes);
            }

            @Override
            public void end() {
                // move image object into the block object.
                ArrayList<AbstractBlockItem> imageBlockList = new ArrayList<AbstractBlockItem>();
                // The images collected here are img siblings that ended before this slideshow
                // ended, since img elements inside the slideshow have no listener. Nested
                // slideshow blocks were already added to the slideshow by their own listener.
                for (AbstractBlockItem item : sCurrentBlock.getBlockItemList()) {
                    if (ImageBlock.class.isInstance(item)) {
                        imageBlockList.add(item);
                    }
                }

                // Each image becomes the only item of a new placeholder block sized from the
                // current block, and these pages come after any slideshow blocks already added.
                // Example: width 600, PINNING_LEFT and a left margin of 40 give placeholders 560
                // wide.
                for (int i = 0; i < imageBlockList.size(); ++i) {
                    // block contains placeholder link
                    Block placeholderBlock = new Block();
                    placeholderBlock.getBlockItemList().add(imageBlockList.get(i));

                    // set the size of place holder to be the size of the slide show parent.
                    Pair<Integer, Integer> res = getActualBlockSize();
                    placeholderBlock.setWidth(res.first);
                    placeholderBlock.setHeight(res.second);

                    // add item to slide show block
                    sCurrentSlideShowBlock.addBlock(placeholderBlock);
                }

                // remove string based image object since it is added to block item list.
                sCurrentBlock.getBlockItemList().removeAll(imageBlockList);

                // The slideshow item is appended after the images are removed, so it takes their
                // place in the block.
                sCurrentBlock.getBlockItemList().add(sCurrentSlideShowBlock);
            }
        };

        ElementListener panoramaElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                sCurrentPanoramaBlock = createPanoramaBlock(attributes);
            }

            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentPanoramaBlock);
            }
        };

        ElementListener panoramaImageElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Each image under a panorama adds one path to the panorama started by the
                // enclosing element. null is passed instead of sAtNx, so no device adjustment
                // applies. Relative paths become local asset URIs; anything with a scheme is kept
                // as it is.
                Uri uri = Uri.parse(MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC), null));

                // check if the uri is link
                if (uri.getScheme() == null) {
                    // construct local file uri if the uri is not link.
                    boolean shared_assets = getBooleanFromString(attributes.getValue(IMG_SHARED_ASSET));
                    uri = getLocalAssetUri(uri, shared_assets);
                }
                sCurrentPanoramaBlock.addImagePath(uri.toString());
            }

            @Override
            public void end() {
                // do nothing
            }
        };

        // html text listener
        ElementListener htmlTextElementListener = new ElementListener() {

            @Override
            public void start(Attributes attributes) {
                sCurrentHtmlTextBlock = createHtmlTextBlock(attributes);
            }

            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentHtmlTextBlock);
            }
        };

        ElementListener sequenceImageElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                sCurrentImageSequenceBlock = createImageSequenceBlock(attributes);
            }

            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentImageSequenceBlock);
            }
        };

        ElementListener sequenceImagePathElementListener = new ElementListener() {// image
            // sequence
            @Override
            public void start(Attributes attributes) {
                // Same path handling as panorama images, feeding the image sequence started by the
                // enclosing element. Paths are kept in document order.
                Uri uri = Uri.parse(MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC), null));

                // check if the uri is link
                if (uri.getScheme() == null) {
                    // construct local file uri if the uri is not link.
                    boolean shared_assets = getBooleanFromString(attributes.getValue(IMG_SHARED_ASSET));
                    uri = getLocalAssetUri(uri, shared_assets);
                }
                sCurrentImageSequenceBlock.addImagePath(uri.toString());
            }

            @Override
            public void end() {
                // do nothing
            }
        };

        ElementListener adElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                sCurrentAdBlock = createAdBlock(attributes);
            }

            @Override
            public void end() {
                sCurrentBlock.getBlockItemList().add(sCurrentAdBlock);
            }
        };

        // Get all the interesting elements
        Element tower = element.getChild(TOWER);
        // Only direct block and transition children of tower are handled; android.sax ignores
        // other tower children.
        final Element block = tower.getChild(BLOCK);
        Element transition = tower.getChild(TRANSITION);

        ElementListener blockElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Each tower block replaces sCurrentBlock at start, and item end handlers attach
                // to it until the block ends.
                sCurrentBlock = createBlock(vertical, attributes);
            }

            @Override
            public void end() {
                Tower tower = null;

                // The tower is created when the first block of that layout ends, so a layout with
                // no tower blocks leaves its tower unset.
                if (vertical.isDualLayout()) {
                    if (layoutCounter == 2) {
                        tower = vertical.getAltTower();

                        if (tower == null) {
                            tower = new Tower();
                            vertical.setAltTower(tower);
                        }
                    } else {
                        tower = vertical.getTower();

                        if (tower == null) {
                            tower = new Tower();
                            vertical.setTower(tower);
                        }
                    }
                } else {
                    tower = vertical.getTower();

                    if (tower == null) {
                        tower = new Tower();
                        vertical.setTower(tower);
                    }
                }

                // check if transition exist here. if it is from no transition block, then ignore it.
                if (sTransitionFound == true) {
                    // ignore no transition block
                    if (sCurrentBlock.getHangOffset() == -1) {
                        // add transition to any other block.
                        sCurrentBlock.setTransition(sCurrentTransition);

                        // reset flag.
                        sTransitionFound = false; // reset flag.
                    }
                }

                // Blocks are appended in the order their end tags close. The pending transition
                // checked above attaches only to a block whose hang offset reads -1. createBlock
                // sets the offset only when a hang attribute exists, so hanging blocks leave the
                // flag set for the next block.
                List<Block> blocks = tower.getBlockList();
                blocks.add(sCurrentBlock);
            }
        };
        block.setElementListener(blockElementListener);

        ElementListener slideshowBlockElementListener = new ElementListener() {
            // Holds the outer block while a slideshow's inner block is built. During that time
            // sCurrentBlock points at the inner block, and item listeners attach there.
            public Block savedBlock;

            @Override
            public void start(Attributes attributes) {
                savedBlock = sCurrentBlock;
                sCurrentBlock = createBlock(vertical, attributes);
            }

            @Override
            public void end() {
                // The inner block goes to the slideshow started in the outer block. The outer
                // block is then restored for any later siblings of the slideshow.
                sCurrentSlideShowBlock.addBlock(sCurrentBlock);
                sCurrentBlock = savedBlock;
            }
        };

        // tower
        Element img = block.getChild(BLOCK_IMAGE);
        Element clickableArea = block.getChild(BLOCK_CLICK_AREA);
        Element media = block.getChild(BLOCK_MEDIA);
        Element html = block.getChild(BLOCK_HTML);
        Element popup = block.getChild(BLOCK_POPUP);
        Element slideShow = block.getChild(BLOCK_SLIDESHOW);
        Element htmlText = block.getChild(BLOCK_HTMLTEXT);
        Element panorama = block.getChild(BLOCK_PANORAMA);
        Element imageSequence = block.getChild(BLOCK_IMAGESEQUENCE);
        Element adItem = block.getChild(BLOCK_AD);

        img.setElementListener(imageElementListener);
        clickableArea.setElementListener(clickableAreaElementListener);
        media.setElementListener(mediaElementListener);
        html.setElementListener(htmlBlockElementListener);
        popup.setElementListener(popupElementListener);
        slideShow.setElementListener(slideShowElementListener);
        htmlText.setElementListener(htmlTextElementListener);
        panorama.setElementListener(panoramaElementListener);
        imageSequence.setElementListener(sequenceImageElementListener);
        adItem.setElementListener(adElementListener);

        // Slideshow children are registered one level deep only. A slideshow inside a slideshow
        // block has no listener and is skipped.
        Element slideShowBlock = slideShow.getChild(BLOCK);

        slideShowBlock.setElementListener(slideshowBlockElementListener);
        panorama.getChild(BLOCK_IMAGE).setElementListener(panoramaImageElementListener);
        imageSequence.getChild(BLOCK_IMAGE).setElementListener(sequenceImagePathElementListener);

        // Nested slideshow blocks get the same item listeners as tower blocks, except slideshow.
        // Panorama and image-sequence images are not registered at this depth, so those items get
        // no paths here.
        Element imgS = slideShowBlock.getChild(BLOCK_IMAGE);
        Element clickableAreaS = slideShowBlock.getChild(BLOCK_CLICK_AREA);
        Element mediaS = slideShowBlock.getChild(BLOCK_MEDIA);
        Element htmlS = slideShowBlock.getChild(BLOCK_HTML);
        Element popupS = slideShowBlock.getChild(BLOCK_POPUP);
        Element htmlTextS = slideShowBlock.getChild(BLOCK_HTMLTEXT);
        Element panoramaS = slideShowBlock.getChild(BLOCK_PANORAMA);
        Element imageSequenceS = slideShowBlock.getChild(BLOCK_IMAGESEQUENCE);
        Element adBlockS = slideShowBlock.getChild(BLOCK_AD);

        imgS.setElementListener(imageElementListener);
        clickableAreaS.setElementListener(clickableAreaElementListener);
        mediaS.setElementListener(mediaElementListener);
        htmlS.setElementListener(htmlBlockElementListener);
        popupS.setElementListener(popupElementListener);
        htmlTextS.setElementListener(htmlTextElementListener);
        panoramaS.setElementListener(panoramaElementListener);
        imageSequenceS.setElementListener(sequenceImageElementListener);
        adBlockS.setElementListener(adElementListener);

        // transition listener
        transition.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                // A transition comes before the block it applies to. The flag stays set until a
                // non-hanging tower block ends and takes it. A second transition before that
                // replaces the first.
                sCurrentTransition = createTransition(attributes);
                sTransitionFound = true;

            }
        });

        // deck

        Element deck = element.getChild(DECK);
        final Element slide = deck.getChild(SLIDE);

        ElementListener slideElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Each slide replaces sCurrentSlide, and deck block end handlers append to it
                // until the slide ends.
                sCurrentSlide = createSlideBlock(attributes);
            }

            @Override
            public void end() {
                Deck deck = null;

                // The deck follows the same layoutCounter rule as the tower: 2 goes to the
                // alternate deck, any other value to the main deck, each created on first use.
                if (vertical.isDualLayout()) {
                    if (layoutCounter == 2) {
                        deck = vertical.getAltDeck();

                        if (deck == null) {
                            deck = new Deck();
                            vertical.setAltDeck(deck);
                        }
                    } else {
                        deck = vertical.getDeck();

                        if (deck == null) {
                            deck = new Deck();
                            vertical.setDeck(deck);
                        }
                    }
                } else {
                    deck = vertical.getDeck();

                    if (deck == null) {
                        deck = new Deck();
                        vertical.setDeck(deck);
                    }
                }

                List<Slide> slideBlocks = deck.getSlideList();
                slideBlocks.add(sCurrentSlide);
            }
        };

        slide.setElementListener(slideElementListener);

        ElementListener deckBlockElementListener = new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Unlike tower blocks, deck blocks are also recorded per vertical id through
                // addBlocksToVertical. That call needs mVerticalBlocks, which preParseVertical
                // must have created beforehand. The id comes from the root attributes, which are
                // already read when a block starts.
                sCurrentBlock = createBlock(vertical, attributes);

                addBlocksToVertical(vertical.getVerticalId(), sCurrentBlock);
            }

            @Override
            public void end() {
                // Appended to the slide when the block ends, after its items are attached.
                sCurrentSlide.getBlockList().add(sCurrentBlock);
            }

        };
        Element deckBlock = slide.getChild(BLOCK);
        deckBlock.setElementListener(deckBlockElementListener);

        Element imgDeck = deckBlock.getChild(BLOCK_IMAGE);
        Element clickableAreaDeck = deckBlock.getChild(BLOCK_CLICK_AREA);
        Element mediaDeck = deckBlock.getChild(BLOCK_MEDIA);
        Element htmlDeck = deckBlock.getChild(BLOCK_HTML);
        Element popupDeck = deckBlock.getChild(BLOCK_POPUP);
        Element slideShowDeck = deckBlock.getChild(BLOCK_SLIDESHOW);
        Element htmlTextDeck = deckBlock.getChild(BLOCK_HTMLTEXT);
        Element panoramaDeck = deckBlock.getChild(BLOCK_PANORAMA);
        Element imageSequenceDeck = deckBlock.getChild(BLOCK_IMAGESEQUENCE);
        Element adItemDeck = deckBlock.getChild(BLOCK_AD);

        imgDeck.setElementListener(imageElementListener);
        clickableAreaDeck.setElementListener(clickableAreaElementListener);
        mediaDeck.setElementListener(mediaElementListener);
        htmlDeck.setElementListener(htmlBlockElementListener);
        popupDeck.setElementListener(popupElementListener);
        slideShowDeck.setElementListener(slideShowElementListener);
        htmlTextDeck.setElementListener(htmlTextElementListener);
        panoramaDeck.setElementListener(panoramaElementListener);
        imageSequenceDeck.setElementListener(sequenceImageElementListener);
        adItemDeck.setElementListener(adElementListener);

        // The deck paths mirror the tower registration: items on the deck block, one level of
        // slideshow blocks, and panorama and image-sequence images directly under the deck block.
        Element deckSlideShowBlock = slideShowDeck.getChild(BLOCK);
        deckSlideShowBlock.setElementListener(slideshowBlockElementListener);
        panoramaDeck.getChild(BLOCK_IMAGE).setElementListener(panoramaImageElementListener);
        imageSequenceDeck.getChild(BLOCK_IMAGE)
                .setElementListener(sequenceImagePathElementListener);

        Element imgDeckS = deckSlideShowBlock.getChild(BLOCK_IMAGE);
        Element clickableAreaDeckS = deckSlideShowBlock.getChild(BLOCK_CLICK_AREA);
        Element mediaDeckS = deckSlideShowBlock.getChild(BLOCK_MEDIA);
        Element htmlDeckS = deckSlideShowBlock.getChild(BLOCK_HTML);
        Element popupDeckS = deckSlideShowBlock.getChild(BLOCK_POPUP);
        Element htmlTextDeckS = deckSlideShowBlock.getChild(BLOCK_HTMLTEXT);
        Element panoramaDeckS = deckSlideShowBlock.getChild(BLOCK_PANORAMA);
        Element imageSequenceDeckS = deckSlideShowBlock.getChild(BLOCK_IMAGESEQUENCE);
        Element adItemDeckS = deckSlideShowBlock.getChild(BLOCK_AD);

        imgDeckS.setElementListener(imageElementListener);
        clickableAreaDeckS.setElementListener(clickableAreaElementListener);
        mediaDeckS.setElementListener(mediaElementListener);
        htmlDeckS.setElementListener(htmlBlockElementListener);
        popupDeckS.setElementListener(popupElementListener);
        htmlTextDeckS.setElementListener(htmlTextElementListener);
        panoramaDeckS.setElementListener(panoramaElementListener);
        imageSequenceDeckS.setElementListener(sequenceImageElementListener);
        adItemDeckS.setElementListener(adElementListener);
    }

    /*
     * Creates an AdBlock from Ad item definition in vertical XML block element
     *
     * @param attributes the attributes of the Ad tag extracted from vertical XML
     */
    public static AdBlock createAdBlock(Attributes attributes) {

        // Missing attributes are stored as null.
        AdBlock adItem = new AdBlock();

        adItem.setType(attributes.getValue(AD_TYPE));
        adItem.setAdKey(attributes.getValue(AD_KEY));
        adItem.setParameters(attributes.getValue(AD_PARAMETERS));

        return adItem;
    }

    /*
     * Creates an PanormaBlock from panorama item definition in vertical XML block element
     *
     * @param attributes the attributes of panorama tag in vertical XML
     */
    public static PanoramaBlock createPanoramaBlock(Attributes attributes) {

        PanoramaBlock panoramaBlock = new PanoramaBlock();
        // Every numeric field is parsed by getIntegerFromString, so missing or non-integer values
        // become 0. full-screen is also read as an integer, so a word such as "true" gives 0.
        panoramaBlock.setNumOfAssets(getIntegerFromString(attributes.getValue(PANORAMA_NUM_ASSETS)));
        panoramaBlock.setInitialFovPercentage(getIntegerFromString(attributes
                .getValue(PANORAMA_INITIAL_FOV)));
        panoramaBlock.setMinimumFovPercentage(getIntegerFromString(attributes
                .getValue(PANORAMA_MIN_FOV)));
        panoramaBlock.setMaximumFovPercentage(getIntegerFromString(attributes
                .getValue(PANORAMA_MAX_FOV)));
        panoramaBlock.setRotateX(getIntegerFromString(attributes.getValue(PANORAMA_ROTATE_X)));
        panoramaBlock.setRotateY(getIntegerFromString(attributes.getValue(PANORAMA_ROTATE_Y)));

        panoramaBlock
                .setDownLimit(getIntegerFromString(attributes.getValue(PANORAMA_DOWN_LIMIT)));
        panoramaBlock.setUpLimit(getIntegerFromString(attributes.getValue(PANORAMA_UP_LIMIT)));
        panoramaBlock
                .setLeftLimit(getIntegerFromString(attributes.getValue(PANORAMA_LEFT_LIMIT)));
        panoramaBlock.setRightLimit(getIntegerFromString(attributes.getValue(PANORAMA_RIGHT_LIMIT)));

        panoramaBlock.setPanormaType(getIntegerFromString(attributes.getValue(PANORAMA_FULLSCREEN)));
        panoramaBlock.setTapToActivateInline(getBooleanFromString(attributes
                .getValue(PANORAMA_TAP_TO_ACTIVITATE)));
        panoramaBlock.setUseGyro(getBooleanFromString(attributes.getValue(PANORAMA_USE_GYRO)));

        return panoramaBlock;
    }

    /*
     * Creates an HtmlTextBlock from htmltext item definition in vertical XML block element
     *
     * @param attributes the attributes of htmltext tag in vertical XML
     */
    public static HtmlTextBlock createHtmlTextBlock(Attributes attributes) {

        HtmlTextBlock htmlTextBlock = new HtmlTextBlock();

        boolean shared_assets = getBooleanFromString(attributes.getValue(HTMLTEXT_SHARED_ASSET));
        String uriStr = attributes.getValue(HTMLTEXT_SRC);

        Uri localAssetUri = getLocalAssetUri(uriStr, shared_assets);
        htmlTextBlock.setUri(localAssetUri);

        return htmlTextBlock;
    }

    /*
     * Creates an ImageSequenceBlock from imagesequence item definition in vertical XML block
     * element
     *
     * @param attributes the attributes of imagesequence tag in vertical XML
     */
    public static ImageSequenceBlock createImageSequenceBlock(Attributes attributes) {

        // Missing or non-integer counts, delays and rates become 0, and missing flags become
        // false.
        ImageSequenceBlock imageSequenceBlock = new ImageSequenceBlock();
        imageSequenceBlock.setNumOfAssets(getIntegerFromString(attributes
                .getValue(IMAGESEQUENCE_NUM_ASSETS)));
        imageSequenceBlock.setTapEnabled(getBooleanFromString(attributes
                .getValue(IMAGESEQUENCE_TAP_ENABLED)));
        imageSequenceBlock.setSwipeEnabled(getBooleanFromString(attributes
                .getValue(IMAGESEQUENCE_SWIPE_ENABLED)));
        imageSequenceBlock.setSwipeStopAtFirstLastImage(getBooleanFromString(attributes
                .getValue(IMAGESEQUENCE_SWIPE_STOP_AT_FIRST_LAST)));
        imageSequenceBlock.setAutoplay(getBooleanFromString(attributes
                .getValue(IMAGESEQUENCE_AUTO_PLAY)));
        imageSequenceBlock.setAutoplayDelay(getIntegerFromString(attributes
                .getValue(IMAGESEQUENCE_AUTO_PLAY_DELAY)));
        imageSequenceBlock.setAutoplayStopAtLast(getBooleanFromString(attributes
                .getValue(IMAGESEQUENCE_AUTO_PLAY_STOP_AT_LAST)));
        imageSequenceBlock.setFps(getIntegerFromString(attributes.getValue(IMAGESEQUENCE_FPS)));
        imageSequenceBlock.setLoopCount(getIntegerFromString(attributes
                .getValue(IMAGESEQUENCE_LOOP_COUNT)));
        imageSequenceBlock.setReverseImageOrder(getBooleanFromString(attributes
                .getValue(IMAGESEQUENCE_REVERSE_IMAGE_ORDER)));
        imageSequenceBlock.setLoopEnabled(getBooleanFromString(attributes
                .getValue(IMAGESEQUENCE_LOOP_ENABLED)));

        return imageSequenceBlock;
    }

    /*
     * Creates a SlideShowBlock from slideshow item definition in vertical XML block element
     *
     * @param attributes the attributes of slideshow tag in vertical XML
     */
    public static SlideShowBlock createSlideShowBlock(Attributes attributes) {
        SlideShowBlock slideShowBlock = new SlideShowBlock();
        slideShowBlock.setShowPageIndicator(getBooleanFromString(attributes
                .getValue(SLIDESHOW_SHOW_PAGE_INDICATOR)));
        slideShowBlock.setUserScrollable(getBooleanFromString(attributes
                .getValue(SLIDESHOW_USER_SCROLLABLE)));
        slideShowBlock.setAutoPlay(getBooleanFromString(attributes.getValue(SLIDESHOW_AUTOPLAY)));
        slideShowBlock.setAutoPlayInterval(getIntegerFromString(attributes
                .getValue(SLIDESHOW_AUTOPLAY_INTERVAL)));
        slideShowBlock.setTransitionType(SlideShowBlock.getTransitionTypeFromString(attributes
                .getValue(SLIDESHOW_TRANSITION)));
        slideShowBlock.setLooping(getBooleanFromString(
                attributes.getValue(SLIDESHOW_LOOPING)));
        slideShowBlock.setTransitionDuration(getIntegerFromString(
                attributes.getValue(SLIDESHOW_TRANSITION_DURATION)));

        String indicatorAlpha = attributes.getValue(SLIDESHOW_INDICATOR_ALPHA);
        String indicatorColorRGB = attributes.getValue(SLIDESHOW_INDICATOR_COLOR_RGB);
        // An indicator color is set only when both the alpha and the RGB value are non-empty; with
        // either missing, the slideshow keeps its own default. The current-page indicator below
        // follows the same rule.
        if (!TextUtils.isEmpty(indicatorAlpha) && !TextUtils.isEmpty(indicatorColorRGB)) {
            int indicatorColor = MIBUtils.parseARGBColor(indicatorAlpha, indicatorColorRGB);
            slideShowBlock.setIndicatorColor(indicatorColor);
        }

        String currentIndicatorAlpha = attributes.getValue(SLIDESHOW_CURRENT_INDICATOR_ALPHA);
        String currentIndicatorColorRGB = attributes.getValue(SLIDESHOW_CURRENT_INDICATOR_COLOR_RGB);
        if (!TextUtils.isEmpty(currentIndicatorAlpha) && !TextUtils.isEmpty(currentIndicatorColorRGB)) {
            int currentIndicatorColor = MIBUtils.parseARGBColor(currentIndicatorAlpha, currentIndicatorColorRGB);
            slideShowBlock.setCurrentIndicatorColor(currentIndicatorColor);
        }

        return slideShowBlock;
    }

    /*
     * Creates a PopupInfo from popup item definition in vertical XML block element
     *
     * @param block the parent block of the popup.
     *
     * @param attributes the attributes of popup tag in vertical XML
     */
    public static PopupInfo createPopupInfo(Block block, Attributes attributes) {

        // Type and transition strings go through PopupInfo's converters. Flags default to false,
        // and the radio group is null when absent.
        PopupInfo popupInfo = new PopupInfo();

        // popup type
        popupInfo.setPopupType(PopupInfo.getPopupTypeFromString(attributes
                .getValue(POPUP_TYPE)));

        // popup transition
        popupInfo.setPopupTransitionType(PopupInfo.getPopupTransitionTypeFromString(attributes
                .getValue(POPUP_TRANSITION)));

        // centered
        popupInfo.setCentered(getBooleanFromString(attributes.getValue(POPUP_CENTER)));

        // close box
        popupInfo.setCloseBoxEnabled(getBooleanFromString(attributes.getValue(POPUP_CLOSEBOX)));

        // initially visible
        popupInfo.setInitiallyVisible(getBooleanFromString(attributes
                .getValue(POPUP_INITIALLY_VISIBLE)));

        // radio group
        popupInfo.setRadioGroup(attributes.getValue(POPUP_RADIO_GROUP));

        return popupInfo;
    }

    /*
     * Creates an HtmlBlock from HTML item definition in vertical XML block element
     *
     * @param attributes the attributes of HTML tag in vertical XML
     */
    public static HtmlBlock createHtmlBlock(Vertical vertical, Attributes attributes) {

        HtmlBlock htmlBlock = new HtmlBlock();

        // get html source path
        Uri sourceUri = null;
        String htmlPathStr = attributes.getValue(HTML_SRC);
        Uri shareUri = Uri.parse(htmlPathStr);

        String scheme = shareUri.getScheme();
        // check if it is shared html link
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            boolean shared_assets = getBooleanFromString(attributes.getValue(HTML_SHARED_ASSET));
            sourceUri = getLocalAssetUri(htmlPathStr, shared_assets);
        } else {
            // it is shared html by other vertical
            sourceUri = shareUri;
        }

        htmlBlock.setUri(sourceUri);

        htmlBlock.setResizeOnRotate(getBooleanFromString(attributes.getValue(HTML_RESIZE)));
        htmlBlock.setScalePageToFit(getBooleanFromString(attributes.getValue(HTML_SCALE)));
        // transparent and allow-additional-parameters are read as integers, so "1" gives 1 and
        // "true" gives 0.
        htmlBlock.setTransparencyFlag(getIntegerFromString(attributes.getValue(HTML_TRANSPARENT)));
        htmlBlock.setAllowAdditionalParameters(getIntegerFromString(attributes
                .getValue(HTML_ALLOW_ADDITIONAL_PARAMETERS)));

        return htmlBlock;
    }

    /*
     * Creates a MediaBlock from Media item definition in vertical XML block element
     *
     * @param attributes the attributes of media tag in vertical XML
     */
    public static MediaBlock createMediaBlock(Vertical vertical, Attributes attributes) {

        Uri sourceUri;
        String mediaPathStr = attributes.getValue(MEDIA_SRC);
        Uri shareUri = Uri.parse(mediaPathStr);

        // check if it is shared media link
        String scheme = shareUri.getScheme();
        // Same source rule as createHtmlBlock, but it uses the Uri overload of getLocalAssetUri.
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            boolean shared_assets = getBooleanFromString(attributes
                    .getValue(MEDIA_SHARED_ASSET));
            sourceUri = getLocalAssetUri(shareUri, shared_assets);
        } else {
            // it is shared media by other vertical
            sourceUri = shareUri;
        }
        MediaBlock mediaBlock = new MediaBlock();
        mediaBlock.setUri(sourceUri);
        // media type
        mediaBlock.setMediaType(MediaBlock.getMediaTypeFromString(attributes
                .getValue(MEDIA_TYPE)));

        // Once the media element ends, this id also keys mediaReferences.
        mediaBlock.setId(attributes.getValue(MEDIA_ID));

        // auto-start
        mediaBlock.setAutoStart(getIntegerFromString(attributes
                .getValue(MEDIA_AUTO_START)));

        // hide media at end
        mediaBlock.setHideMediaAtEnd(getBooleanFromString(attributes
                .getValue(MEDIA_HIDE_AT_END)));
        // repeat media at end
        mediaBlock.setRepeatMediaAtEnd(getBooleanFromString(attributes
                .getValue(MEDIA_REPEAT_AT_END)));
        // add to playlist
        mediaBlock.setAddToPlayList(getBooleanFromString(attributes
                .getValue(MEDIA_ADD_TO_PLAYLIST)));
        // restart on toggle
        mediaBlock.setRestartOnToggle(getBooleanFromString(attributes
                .getValue(MEDIA_RESTART_ON_TOGGLE)));

        // x, y, height and width
        mediaBlock.setX(getScaledIntegerFromString(attributes.getValue(MEDIA_X)));
        // Position and size are scaled. auto-start, above, is kept as an integer rather than a
        // boolean.
        mediaBlock.setY(getScaledIntegerFromString(attributes.getValue(MEDIA_Y)));
        mediaBlock.setWidth(getScaledIntegerFromString(attributes.getValue(MEDIA_WIDTH)));
        mediaBlock.setHeight(getScaledIntegerFromString(attributes.getValue(MEDIA_HEIGHT)));
        mediaBlock.setIssueGuid(sIssueGuid);
        mediaBlock.setVerticalId(vertical.getVerticalId());
        return mediaBlock;
    }

    /*
     * Creates an AbstractBlockItem from clickable area item definition in vertical XML block element
     *
     * @param attributes the attributes of clickable area tag in vertical XML
     *
     * @return ClickableAreaBlock instance
     */
    public static ClickableAreaBlock createClickableAreaBlock(Vertical vertical,
            Attributes attributes) {

        ClickableAreaBlock clickableAreaItem = new ClickableAreaBlock();

        // x,y position
        clickableAreaItem.setX(getScaledIntegerFromString(attributes.getValue(CA_X)));
        // Both forms are stored: scaled values for layout and the raw XML numbers beside them.
        // Example: sScaleFactor 1.5 and x="101" give 152 scaled and 101 unscaled.
        clickableAreaItem.setY(getScaledIntegerFromString(attributes.getValue(CA_Y)));
        clickableAreaItem.setXWithoutScaling(getIntegerFromString(attributes.getValue(CA_X)));
        clickableAreaItem.setYWithoutScaling(getIntegerFromString(attributes.getValue(CA_Y)));

        // width / height
        clickableAreaItem.setHeight(getScaledIntegerFromString(attributes.getValue(CA_HEIGHT)));
        clickableAreaItem.setWidth(getScaledIntegerFromString(attributes.getValue(CA_WIDTH)));
        clickableAreaItem.setHeightWithoutScaling(getIntegerFromString(attributes.getValue(CA_HEIGHT)));
        clickableAreaItem.setWidthWithoutScaling(getIntegerFromString(attributes.getValue(CA_WIDTH)));

        clickableAreaItem.setIssueGuid(sIssueGuid);

        clickableAreaItem.setVerticalId(vertical.getVerticalId());

        // sMibPath and sVerticalPath hold the values set by parse for this pass.
        clickableAreaItem.setMibPath(sMibPath);

        // preview
        clickableAreaItem.setPreview(getBooleanFromString(attributes.getValue(CA_PREVIEW)));

        // share url for a block
        clickableAreaItem.setShareUrl(attributes.getValue(CA_SHARE_URL));

        // share assets path
        clickableAreaItem.setPathToVerticalAssets(sVerticalPath + ASSETS_SEPARATOR);

        // share html file
        String shareHtmlFile = attributes.getValue(CA_SHARE_FILE);
        clickableAreaItem.setShareFile(shareHtmlFile);

        //share url for a vertical
        if (vertical.getSharingURL() != null && vertical.getSharingURL().toString().length() > 0) {
            // The vertical's absolute sharing URL takes priority. Otherwise a custom sharing file
            // is used only when it exists under the vertical's assets folder. With neither, the
            // custom share path stays unset.
            clickableAreaItem.setCustomSharePath(vertical.getSharingURL().toString());
        } else if (!TextUtils.isEmpty(vertical.getCustomSharingURL())) {
            if (vertical.getCustomSharingURL().length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("file://").append(sVerticalPath).append(ASSETS_SEPARATOR).append(vertical.getCustomSharingURL());

                Uri uri = Uri.parse(sb.toString());
                File file = new File(uri.getPath());
                if (file.exists()) {
                    clickableAreaItem.setCustomSharePath(file.toString());
                }
            }
        }

        //url
        Uri uri = null;
        // The url attribute wins. html-window-url is read only when url is absent, and is skipped
        // when it is missing or empty.
        String caString = attributes.getValue(CA_URL);
        if (caString != null) {
            uri = Uri.parse(caString);
            clickableAreaItem.setUri(uri);
        } else {
            //url for html file
            String htmlWindowUrl = attributes.getValue(CA_HTML_WINDOW_URL);
            if (htmlWindowUrl != null && htmlWindowUrl.length() > 0) {
                String delims = "/";
                // Only the last path segment of html-window-url is searched for. Example:
                // "docs/help/info.html" gives the token "info.html".
                String[] tokens = htmlWindowUrl.split(delims);
                int tokensLength = tokens.length;
                int lastTokenIndex = tokensLength - 1;

                StringBuilder sb = new StringBuilder();
                sb.append("file://").append(sVerticalPath).append(ASSETS_SEPARATOR);

                uri = Uri.parse(sb.toString());
                //get the path to assets folder to search for the html file in its directories
                File assetsFile = new File(uri.getPath());

                // The search covers each direct subfolder of the assets folder, one level deep.
                // Files lying directly in assets, and deeper folders, are not checked. If the
                // assets folder is missing, nothing is searched and the URI stays unset.
                if (assetsFile.exists()) {
                    File[] files = assetsFile.listFiles();
                    int filesLength = files.length;

                    //iterate through assets folder to get the sub-folder in which the html file was found
                    for (int i = 0; i < filesLength; i++) {

                        String htmlFilePath = files[i].toString();

                        File dir = new File(htmlFilePath);

                        if (dir.isDirectory()) {
                            final File sf = new File(dir.toString());
                            if (sf.exists()) {
                                File[] filesList = sf.listFiles();
                                final int sfLength = filesList.length;

                                //iterate through sub-folder to get the html file
                                for (int j = 0; j < sfLength; j++) {

                                    String htmlFullPath = filesList[j].toString();
                                    // A match is any full path that contains the token as a
                                    // substring. The first match sets the URI, and moving i and j
                                    // to their bounds ends both loops. File.listFiles gives no
                                    // ordering guarantee, so which match comes first is not fixed.
                                    if (htmlFullPath.contains(tokens[lastTokenIndex])) {
                                        clickableAreaItem.setUri(Uri.parse(htmlFullPath));
                                        i = filesLength;
                                        j = sfLength;
                                    }

                                }
                            }
                        }
                    }
                }

            }

        }

        // allow external browser
        clickableAreaItem.setAllowExternalBrowser(getBooleanFromString(attributes.getValue(CA_ALLOW_EXT)));

        // clickable area type
        clickableAreaItem.setClickableAreaType(ClickableAreaBlock.getClickableAreaTypeFromString(attributes.getValue(CA_TYPE)));

        // trigger
        ClickableAreaBlock.ClickableAreaTrigger clickableAreaTrigger = ClickableAreaBlock.getClickableAreaTriggerFromString(attributes.getValue(CA_TRIGGER));
        // When the converter returns null, the trigger is set to Tap.
        if (clickableAreaTrigger == null) {
            clickableAreaTrigger = ClickableAreaBlock.ClickableAreaTrigger.Tap;
        }

        clickableAreaItem.setTrigger(clickableAreaTrigger);

        // id
        clickableAreaItem.setId(attributes.getValue(CA_ID));

        // highlight color
        String highlightColorRGB = attributes.getValue(CA_HIGHLIGHT_COLOR_RGB);
        String highlightAlpha = attributes.getValue(CA_HIGHLIGHT_ALPHA);
        // RGB plus alpha gives an ARGB color, and RGB alone gives an RGB color. Alpha alone is
        // ignored, and no highlight color is set.
        if ((highlightColorRGB != null) && (highlightAlpha != null)) {
            int theColor = MIBUtils.parseARGBColor(highlightAlpha, highlightColorRGB);
            clickableAreaItem.setHighlightColor(theColor);
        } else if (highlightColorRGB != null) {
            int highlightColor = MIBUtils.parseRGBColor(highlightColorRGB);
            clickableAreaItem.setHighlightColor(highlightColor);
        }

        return clickableAreaItem;
    }

    /**
     * Creates an ImageBlock from Image item definition in vertical XML block element
     *
     * @param attributes the attributes of image tag in vertical XML
     */
    public static ImageBlock createImageBlock(Vertical vertical, Attributes attributes) {
        ImageBlock imageBlock = new ImageBlock();

        // sAtNx lets MIBUtils adjust the image path for the device before the URI is built.
        String imgSrcString = MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC), sAtNx);
        Uri uri = Uri.parse(imgSrcString);

        // Only scheme-less paths are turned into local files and checked for existence; a URI with
        // any scheme is used as given.
        if (uri.getScheme() == null) {
            boolean shared_assets = getBooleanFromString(attributes.getValue(IMG_SHARED_ASSET));
            uri = getLocalAssetUri(uri, shared_assets);
            // Fall back to a thumbnail when the asset file does not exist.
            if (!new File(uri.getPath()).exists()) {
                String thumbNailName = MIBUtils.thumbnailValidate(uri.getPath(), 4);
                uri = Uri.parse("file://" + thumbNailName);
            }
        }

        imageBlock.setUri(uri);

        // image type
        imageBlock.setType(ImageBlock.getTypeFromString(attributes.getValue(IMG_TYPE)));

        imageBlock.setAnimationCount(getIntegerFromString(attributes.getValue(IMG_ANIMATION_COUNT)));

        imageBlock.setX(getScaledIntegerFromString(attributes.getValue(IMG_X)));
        imageBlock.setY(getScaledIntegerFromString(attributes.getValue(IMG_Y)));
        imageBlock.setHeight(getScaledIntegerFromString(attributes.getValue(IMG_HEIGHT)));
        imageBlock.setWidth(getScaledIntegerFromString(attributes.getValue(IMG_WIDTH)));

        return imageBlock;
    }
    /**
     * Builds the PDF counterpart of createImageBlock, with the same path and thumbnail rules, plus
     * a page number, the shared-asset flag and the vertical id. A missing page number gives 0. A
     * page number that is not an integer throws NumberFormatException, unlike the other integer
     * reads here, which fall back to 0.
     */
    public static PdfBlock createPdfBlock(Vertical vertical, Attributes attributes) {
        PdfBlock imageBlock = new PdfBlock();

        String imgSrcString = MIBUtils.getCorrectImagePath(attributes.getValue(IMG_SRC), sAtNx);
        Uri uri = Uri.parse(imgSrcString);
        int pdfpage_number = (attributes.getValue(PDF_PAGE_NUMBER) != null) ? Integer.parseInt(attributes.getValue(PDF_PAGE_NUMBER)) : 0;

        if (uri.getScheme() == null) {
            boolean shared_assets = getBooleanFromString(attributes.getValue(IMG_SHARED_ASSET));
            uri = getLocalAssetUri(uri, shared_assets);
            // Fall back to a thumbnail when the asset file does not exist.
            if (!new File(uri.getPath()).exists()) {
                String thumbNailName = MIBUtils.thumbnailValidate(uri.getPath(), 4);
                uri = Uri.parse("file://" + thumbNailName);
            }
        }

        imageBlock.setUri(uri);
        imageBlock.setPageNumber(pdfpage_number);
        // image type
        imageBlock.setType(PdfBlock.getTypeFromString(attributes.getValue(IMG_TYPE)));

        imageBlock.setAnimationCount(getIntegerFromString(attributes.getValue(IMG_ANIMATION_COUNT)));

        imageBlock.setX(getScaledIntegerFromString(attributes.getValue(IMG_X)));
        imageBlock.setY(getScaledIntegerFromString(attributes.getValue(IMG_Y)));
        imageBlock.setHeight(getScaledIntegerFromString(attributes.getValue(IMG_HEIGHT)));
        imageBlock.setWidth(getScaledIntegerFromString(attributes.getValue(IMG_WIDTH)));

        imageBlock.setSharedAssetVerticalId(vertical.getVerticalId());
        imageBlock.setSharedAsset(getBooleanFromString(attributes.getValue(IMG_SHARED_ASSET)));

        return imageBlock;
    }

    /*
     * Creates an Slide instance from slide definition with block element in deck
     *
     * @param attributes the attributes of slide tag in vertical XML
     */
    public static Slide createSlideBlock(Attributes attributes) {
        Slide currentSlide;
        currentSlide = new Slide();
        currentSlide.setId(attributes.getValue(SLIDE_ID));
        // Slide height is scaled like block sizes.
        currentSlide.setHeight(getScaledIntegerFromString(attributes.getValue(SLIDE_HEIGHT)));

        // background
        String slideBackgroundAlpha = attributes.getValue(SLIDE_BACKGROUND_ALPHA);
        String slideBackgroundColor = attributes.getValue(SLIDE_BACKGROUND_COLOR);
        // Alpha and color together give ARGB. Otherwise the color alone, possibly null, goes to
        // MIBUtils.parseRGBColor, and any alpha without a color is dropped.
        if (slideBackgroundColor != null && slideBackgroundAlpha != null) {
            int bgColor = MIBUtils.parseARGBColor(slideBackgroundAlpha, slideBackgroundColor);
            currentSlide.setBackgroundColor(bgColor);
        } else {
            currentSlide.setBackgroundColor(MIBUtils.parseRGBColor(slideBackgroundColor));
        }

        // sync-slide-id
        currentSlide.setSyncSlideId(attributes.getValue(SLIDE_SYNC_ID));
        return currentSlide;
    }

    /*
     * Creates an instance of Transition from transition item definition
     *
     * @param attributes the attributes of transition tag in vertical XML
     */
    public static Transition createTransition(Attributes attributes) {
        Transition transition = new Transition();

        // Effect and easing go through Transition's converters. The target slide id is stored as a
        // raw string, null when absent.
        transition.setEffect(Transition.getEffectFromString(attributes
                .getValue(TRANSITION_EFFECT)));

        transition.setEasing(Transition.getEasingFromString(attributes
                .getValue(TRANSITION_EASING)));

        transition.setTarget(attributes.getValue(TRANSITION_TO_SLIDE));

        return transition;
    }

    /*
     * Creates an instance of Block element from block XML element in vertical XML description
     *
     * @param attributes the attributes of block tag in vertical XML
     */
    public static Block createBlock(Vertical v, Attributes attributes) {
        Block currentBlock;
        // An id that is missing or empty is replaced by a generated random id, so blocks without
        // an id still get one for the reference maps.
        final boolean blockIdAttr = ((attributes.getValue(BLOCK_ID) != null) && (!attributes.getValue(BLOCK_ID).equals("")));

        currentBlock = new Block();

        currentBlock.setId(blockIdAttr ? attributes.getValue(BLOCK_ID) : ViewIdGenerator.randomIdGenerator());
        currentBlock.setType(Block.getBlockTypeFromString(attributes
                .getValue(BLOCK_TYPE)));

        int blockHeight = getScaledIntegerFromString(attributes.getValue(BLOCK_HEIGHT));
        currentBlock.setHeight(blockHeight);

        int blockWidth = getScaledIntegerFromString(attributes.getValue(BLOCK_WIDTH));
        currentBlock.setWidth(blockWidth);

        // Without a hang attribute, the offset keeps Block's own default. The tower block handler
        // compares the offset with -1 to decide whether a pending transition attaches.
        if (attributes.getValue(BLOCK_HANG) != null) {
            currentBlock.setHangOffset(getScaledIntegerFromString(attributes.getValue(BLOCK_HANG)));
        }

        // margins
        int leftMargin = getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_LEFT));
        int topMargin = getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_TOP));
        int rightMargin = getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_RIGHT));
        int bottomMargin = getScaledIntegerFromString(attributes.getValue(BLOCK_MARGIN_BOTTOM));
        // All four margins are scaled, and later steps subtract them from the block size.
        currentBlock.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        // snap,
        currentBlock.setSnapType(Block.getSnapTypeFromString(attributes
                .getValue(BLOCK_SNAP)));
        // pin-to
        currentBlock.setPinning(Block.getPinningFromString(attributes
                .getValue(BLOCK_PIN_TO)));
        // vpin-to
        currentBlock.setVerticalPinning(Block.getPinningFromString(attributes
                .getValue(BLOCK_VPIN_TO)));
        // pinning-edge,
        currentBlock.setPinningEdge(Block.getPinningEdgeFromString(attributes
                .getValue(BLOCK_PINNING_EDGE)));
        // vpinning-edge
        currentBlock.setVerticalPinningEdge(Block
                .getPinningEdgeFromString(attributes
                        .getValue(BLOCK_VPINNING_EDGE)));
        // background color
        String backgroundColorString = attributes
                .getValue(BLOCK_BACKGROUND_COLOR);
        int bgColor = MIBUtils.parseRGBColor(backgroundColorString);
        currentBlock.setBackgroundColor(bgColor);

        // max zoom
        String maxZoomString = attributes.getValue(BLOCK_MAX_ZOOM);
        // A missing max-zoom means 1.0, which keeps the initial size at the content defaults
        // below. A non-numeric value throws NumberFormatException.
        float maxZoom = (maxZoomString != null) ? Float.parseFloat(maxZoomString) : 1.0f;
        currentBlock.setMaxZoom(maxZoom);

        // paged-content
        currentBlock.setPagedContent(getBooleanFromString(attributes
                .getValue(BLOCK_PAGED_CONTENT)));

        // content width
        int defaultContentWidth = blockWidth - leftMargin - rightMargin;
        String strContentWidth = attributes.getValue(BLOCK_CONTENT_WIDTH);
        // The default content size is the block size minus its margins, all scaled. Example: width
        // 1024 with left and right margins of 32 gives 960, unless content-width is given.
        int contentWidth = (strContentWidth != null) ? getScaledIntegerFromString(strContentWidth) : defaultContentWidth;
        currentBlock.setContentWidth(contentWidth);

        // content height
        int defaultContentHeight = blockHeight - topMargin - bottomMargin;
        String strContentHeight = attributes.getValue(BLOCK_CONTENT_HEIGHT);
        int contentHeight = (strContentHeight != null) ? getScaledIntegerFromString(strContentHeight) : defaultContentHeight;
        currentBlock.setContentHeight(contentHeight);

        // initial coordinates
        int initialX = getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_X));
        int initialY = getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_Y));
        currentBlock.setInitialX(initialX);
        currentBlock.setInitialY(initialY);

        // initial dimensions
        int initWidth = defaultContentWidth;
        int initHeight = defaultContentHeight;
        // The initial width and height attributes are read only when max-zoom exceeds 1; a
        // zoomable block missing them gets 0.
        if (maxZoom > 1.0f) {
            initWidth = getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_WIDTH));
            initHeight = getScaledIntegerFromString(attributes.getValue(BLOCK_INITIAL_HEIGHT));
        }
        currentBlock.setInitialWidth(initWidth);
        currentBlock.setInitialHeight(initHeight);

        // TODO: should these be set based on type?

        String backgroundAlpha = attributes.getValue(BLOCK_BACKGROUND_ALPHA);
        // BACKGROUND_COLOR and BLOCK_BACKGROUND_COLOR name the same attribute, so this step
        // replaces the color set earlier. With an alpha the color becomes ARGB; without one, the
        // same RGB parse runs again.
        String bgColorString = attributes.getValue(BACKGROUND_COLOR);
        if (bgColorString != null && backgroundAlpha != null) {
            int bgColorARGB = MIBUtils.parseARGBColor(backgroundAlpha, bgColorString);
            currentBlock.setBackgroundColor(bgColorARGB);
        } else {
            currentBlock.setBackgroundColor(MIBUtils.parseRGBColor(bgColorString));
        }

        // these properties are for blocks in slideshow

        if (attributes.getValue(BLOCK_SLIDESHOW_OFFSET_X) != null) {
            currentBlock.setSlideShowOffsetX(getScaledIntegerFromString(attributes
                    .getValue(BLOCK_SLIDESHOW_OFFSET_X)));
        }

        if (attributes.getValue(BLOCK_SLIDESHOW_OFFSET_Y) != null) {
            currentBlock.setSlideShowOffsetY(getScaledIntegerFromString(attributes
                    .getValue(BLOCK_SLIDESHOW_OFFSET_Y)));
        }

        // The slide index is kept as a raw string. The offsets above are set only when present,
        // and they are scaled.
        currentBlock.setSlideIndex(attributes.getValue(BLOCK_SLIDESHOW_SLIDE_INDEX));
        currentBlock.setHideScrollbar(getBooleanFromString(attributes.getValue(BLOCK_HIDE_SCROLLBAR)));

        return currentBlock;
    }

    public static boolean getBooleanFromString(String booleanString) {
        // Case is ignored for "true" and "false". null and "0" give false, and every other string
        // gives true, for example "1", "yes" or "2".
        if ("true".equalsIgnoreCase(booleanString))
            return true;

        if ("false".equalsIgnoreCase(booleanString))
            return false;

        // maybe the string is not present, but default value For boolean is false.
        if (booleanString == null)
            return false;

        // Converting the string to int for comparison
        return !"0".equalsIgnoreCase(booleanString);
    }

    /*
     * Returns the scaled value of the specified @param value using the global scale factor
     * @param value the value to be scaled using the global scale factor
     */
    public static int getScaledInteger(int value) {
        // Math.round on a float rounds halves up. With factor 1.5, 101 becomes 152 and 3 becomes
        // 5.
        return Math.round(sScaleFactor * value);
    }

    /*
     * Converts the string @param value and scales the scales with the global scale factor the string
     * should contain a valid integer format
     */
    public static int getScaledIntegerFromString(String value) {
        // With the factor exactly 1, the integer is returned directly. That matches what
        // getScaledInteger would give, without the float step.
        if (sScaleFactor == 1) {
            return getIntegerFromString(value);
        }
        return getScaledInteger(getIntegerFromString(value));
    }

    /*
     * Converts the string @param value into an integer format and returns it value of the integer
     */
    public static int getIntegerFromString(String value) {
        // Missing or non-integer text gives 0, for example "12.5", " 7" with a space, or "abc". A
        // returned 0 therefore cannot be told apart from a bad value.
        if (value != null) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException NFE) {
                // we gonna return 0;
            }

        }
        return 0;
    }

    /*
     * Returns the path to the local asset with the file name set in the @param string with @param flag
     * true the path will be pointing to the shared assets folder under mibkit folder else it will b e
     * point to assets on the current vertical
     *
     * @param string name of the file to use
     *
     * @param flag a boolean value if true indicates the file is a shared asset (2+ verticals)
     */
    public static Uri getLocalAssetUri(String string, boolean flag) {
        if (flag) {
            StringBuilder sb = new StringBuilder();
            sb.append("file://").append(sMibPath).append(SHEARED_ASSETS_SEPARATOR).append(string);

            return Uri.parse(sb.toString());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("file://").append(sVerticalPath).append(ASSETS_SEPARATOR).append(string);

        return Uri.parse(sb.toString());
    }

    /**
     * Same as the String version, but the URI's text is appended, so a relative path keeps the
     * form it was parsed from.
     */
    public static Uri getLocalAssetUri(Uri uri, boolean shared) {
        if (shared) {
            final StringBuilder sb = new StringBuilder();
            sb.append("file://").append(sMibPath).append(SHEARED_ASSETS_SEPARATOR).append(uri);

            return Uri.parse(sb.toString());
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("file://").append(sVerticalPath).append(ASSETS_SEPARATOR).append(uri);

        return Uri.parse(sb.toString());
    }

    /*
     * Returns the width and height of the current block reduced by the margin on its pinned side.
     * Horizontal PINNING_NONE uses the full width; PINNING_LEFT and PINNING_OUTER_LEFT subtract the
     * left margin, PINNING_RIGHT the right margin. Vertical PINNING_NONE uses the full height;
     * PINNING_TOP and PINNING_OUTER_TOP subtract the top margin, PINNING_BOTTOM the bottom margin.
     */
    public static Pair<Integer, Integer> getActualBlockSize() {
        int width = 0;
        int height = 0;

        // Pinning values not named in the switch leave the width at 0, and the same holds for the
        // height below. Example: width 500, left margin 20 and PINNING_LEFT give 480. It reads
        // sCurrentBlock, so a block must be current; all values are already scaled.
        switch (sCurrentBlock.getPinning()) {
            case Block.PINNING_NONE:
                width = sCurrentBlock.getWidth();
                break;
            case Block.PINNING_LEFT:
                width = sCurrentBlock.getWidth() - sCurrentBlock.getMarginLeft();
                break;
            case Block.PINNING_OUTER_LEFT:
                width =  sCurrentBlock.getWidth() - sCurrentBlock.getMarginLeft();
                break;
            case Block.PINNING_RIGHT:
                width =  sCurrentBlock.getWidth() - sCurrentBlock.getMarginRight();
                break;
            default:
                break;
        }

        switch (sCurrentBlock.getVerticalPinning()) {
            case Block.PINNING_NONE:
                height = sCurrentBlock.getHeight();
                break;
            case Block.PINNING_TOP:
                height = sCurrentBlock.getHeight() - sCurrentBlock.getMarginTop();
                break;
            case Block.PINNING_OUTER_TOP:
                height =  sCurrentBlock.getHeight() - sCurrentBlock.getMarginTop();
                break;
            case Block.PINNING_BOTTOM:
                height =  sCurrentBlock.getHeight() - sCurrentBlock.getMarginBottom();
                break;
            default:
                break;
        }

        return new Pair<Integer, Integer>(width, height);
    }

    /*
     * Returns true if sax parser is parsing dual layout vertical
     * @param filePath the path to the vertical XML document
     */
    public static boolean isDualLayout(String filePath) {
        BufferedInputStream reader = null;
        StringBuffer contents;
        int indexvH = -1;
        int indexvV = -1;

        try {
            // The whole file is read into memory as text before searching, and finally closes the
            // stream.
            reader = new BufferedInputStream(new FileInputStream(filePath));
            contents = new StringBuffer();

            byte[] buffer = new byte[8192];

            while (reader.read(buffer) != -1) {
                contents.append(new String(buffer));
            }

            indexvV = contents.indexOf(VERTICAL_V);
            indexvH = contents.indexOf(VERTICAL_H);

        } catch (IOException IO) {
            IO.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Both names must occur in the file text after its first character. The text counts
        // wherever it appears, even inside an attribute value. On an IOException both indexes stay
        // -1 and the result is false.
        return ((indexvV > 0) && (indexvH > 0)) ? true : false;
    }

    // overlay: true when the first entry for the vertical has its overlay flag unset
    public static boolean isMainVerticalHasOverlay(String mainVerticalId) {

        boolean mainVerticalHasOverlay = false;

        // Checks the map for the current help state, which must already exist; any other state
        // returns false. Keys are unique, so at most one entry matches. A present id with a false
        // flag gives true; an absent id or a true flag gives false.
        if (CheckHelpMibStateSingleton.Instance().getState() == 0) {
            for (Map.Entry<String, Boolean> item : mHasVerticalOverlays.entrySet()) {
                String verticalId = item.getKey();
                boolean hasOverlay = item.getValue();

                if (mainVerticalId.equals(verticalId) == true) {
                    if (hasOverlay == false) {
                        mainVerticalHasOverlay = true;
                    }
                    break;
                }
            }
        } else if (CheckHelpMibStateSingleton.Instance().getState() == 1) {
            for (Map.Entry<String, Boolean> item : mHasHelpVerticalOverlays.entrySet()) {
                String verticalId = item.getKey();
                boolean hasOverlay = item.getValue();

                if (mainVerticalId.equals(verticalId) == true) {
                    if (hasOverlay == false) {
                        mainVerticalHasOverlay = true;
                    }
                    break;
                }
            }
        }
        return mainVerticalHasOverlay;
    }

    /**
     * Parse state shared by every listener and factory: each listener's start stores its new
     * object here, and its end reads it back. Because these fields are static, one parse must
     * finish before another starts.
     */
    public static Block sCurrentBlock;
    public static ImageBlock sCurrentImageBlock;
    public static PdfBlock sCurrentPdfBlock;
    public static ClickableAreaBlock sCurrentClickableAreaInfo;
    public static MediaBlock sCurrentMediaBlock;
    public static HtmlBlock sCurrentHtmlBlock;
    public static PopupInfo sCurrentPopupInfo;
    public static Slide sCurrentSlide;
    public static SlideShowBlock sCurrentSlideShowBlock;
    public static Transition sCurrentTransition;
    public static PanoramaBlock sCurrentPanoramaBlock;
    public static HtmlTextBlock sCurrentHtmlTextBlock;
    public static ImageSequenceBlock sCurrentImageSequenceBlock;
    public static AdBlock sCurrentAdBlock;
    /**
     * Set at root start during parse and cleared after a completed pass. It is passed to
     * MIBUtils.getCorrectImagePath for img elements.
     */
    public static String sAtNx;
    public static String sMibPath;
    /**
     * Set when a transition starts, and cleared when a non-hanging tower block takes the
     * transition.
     */
    public static boolean sTransitionFound = false;
}
