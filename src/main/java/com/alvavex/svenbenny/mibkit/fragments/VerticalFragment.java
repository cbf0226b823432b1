/*
 * Shows one vertical of an issue: onCreateView parses its vertical.xml into a Vertical model and
 * builds a swipeable deck of slides plus a scrolling tower of blocks, and the fragment then drives
 * the media, HTML, slideshow, ad and panorama blocks inside them through the fragment lifecycle.
 * Selection arrives as a sticky VerticalSelectedEvent on the EventBus: the fragment whose position
 * and issue match runs onVerticalSelected to start the current slide's blocks, and every other
 * registered fragment that was selected runs onVerticalUnselected to pause them. Slide swipes go
 * through mOnSlideChanged, which unselects the previous slide before selecting the new one. Audio
 * and sound-effect player state moves between the live players, mAudioPlayerState,
 * mSoundEffectPlayerStates and the saved-instance bundle across pause, resume and recreation.
 * Other bus events scroll, transition, pop up or trigger content, each filtered by vertical
 * position or by selection.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.DeckAdapter;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.events.InlineVideoEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.MediaVideoEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent;
import com.alvavex.svenbenny.mibkit.events.SlideShowObjectStateEvent;
import com.alvavex.svenbenny.mibkit.events.SlideShowVisibilityEvent;
import com.alvavex.svenbenny.mibkit.events.TransitionEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.AdBlock;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.ConfigPrefs;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences;
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.DeckViewSlideIndicator;
import com.alvavex.svenbenny.mibkit.views.HighlightBlockLayout;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;
import com.alvavex.svenbenny.mibkit.views.VerticalView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.xml.sax.SAXException;

/**
 * Implements TowerScrollListener only to fade the deck while the tower scrolls; onCreateView
 * registers this fragment as the listener only when the vertical has a knockback, so
 * onScrollChanged runs only in that case.
 */
public class VerticalFragment extends Fragment implements TowerScrollView.TowerScrollListener {
	/**
	 * The string constants below are keys: newInstance writes most of them into the arguments
	 * bundle, and onSaveInstanceState writes others into the saved state. RETURN_FROM_EXT_MEDIA is
	 * read from the arguments in onCreate but is written only to the saved state.
	 */
	public static final String LOG_TAG = VerticalFragment.class.getSimpleName();
	public static final String PATH = "path";
	public static final String ISSUE_GUID = "issueGuid";
	public static final String ISSUE_SIZE = "Issue size";
	public static final String MIB_PATH = "mibPath";
	public static final String HOTZONE_MARGIN = "hotzoneMargin";
	public static final String VERTICAL_NAME = "verticalName";
	public static final String POSITION = "pos";
	public static final String COMPACT_VERTICAL = "compactVertical";
	public static final String CHECK_PREVIEW = "check_preview";
	public static final String DECKVIEW_SLIDE_INDICATORS_DISABLED = "deckViewSlideIndicatorsDisabled";
	public static final String ENABLE_BOOKMARK = "enableBookmark";
	public static final String TOWER_SCROLL_POSITION = "towerPosition";
	public static final String SELECTION_TRIGGERED = "selectionTriggered";
	public static final String WAS_SELECTED = "wasSelected";
	public static final String SELECTED_SLIDE = "selectedSlide";
	public static final String SELECTED_SLIDE_ID = "selectedSlideId";
	public static final String TOWER_VISIBILITY = "towerVisibility";
	public static final String RETURN_FROM_EXT_MEDIA = "return from external media";
	public static final String IS_SELECTED = "isSelected";
	public static final String MEDIA_PLAYED_ISSUE_LIST = "media has played once issue list";
	public static final String MEDIA_PLAYED_VERTICAL_LIST = "media has played once vertical list";
	public static final String MIB_VERSION = "mibVersion";
	public static final String MIB_ORIENTATION = "mib_orientation";
	public static final String VERTICAL_KEY = "vertical";
	public static final String ORIENTATION = "orientation";
	public static final String HIDE_IF_INVALID_ORIENTATION = "hide_if_invalid_orientation";
	public static final String MIB_ISSUE = "mib_issue";

	public static final String PORTRAIT_VERTICAL = "portrait vertical";
	public static final String LANDSCAPE_VERTICAL = "landscape vertical";
	
	public static final String PREFERENCE_FILE = "com.alvavex.svenbenny.mibkit.VerticalFragment";
	/**
	 * Static, so one value is shared by every instance; deleteSharePath sets it (ignoring null),
	 * and each onResume deletes the directory part of this path if the file still exists.
	 */
	public static String mDeleteSharePath = null;

	public Vertical mVertical;
	public Time mStoredArticleViewTime;
	public String mCurrentSlideId;
	public String mVerticalPath;
	public String mIssueGuid;
	public String mMibPath;
	/**
	 * Passed to the deck pager, the tower and MIBUtils.getHotZone, so all three use the same
	 * margin when mapping a tap to a hot zone.
	 */
	public float mHotZoneMargin;
	public String mVerticalName;
	public IssueSize mIssueSize;
	/**
	 * Computed once in onCreate from the display metrics and the issue size, then used to scale
	 * the issue size, to parse the vertical and to scale the coordinates in scrollToSearchedBlock.
	 */
	public float mScaleFactor;
	public int mPosition;
	public boolean mCompact;
	/**
	 * Guards fullscreen media so that only one fullscreen block auto-starts: whichever path starts
	 * one sets this to true, onResume clears it, and the tower's blockVisibilityCheck receives it
	 * and returns its new value.
	 */
	public boolean mReturningFromFullscreen = false;
	/**
	 * Set by onVerticalSelected and kept across recreation; onViewCreated uses it to decide
	 * whether saved audio state should be restored or parked in mAudioPlayerState.
	 */
	public boolean mVerticalWasSelected = false;
	/**
	 * Once true, onResume no longer calls onVerticalSelected, so the selection analytics and the
	 * slide start run once per selection rather than on every resume.
	 */
	public boolean mVerticalSelectionTriggered = false;
	/**
	 * True when the parsed vertical has a non-zero orientation that differs from the device's;
	 * while true the vertical cannot become selected and its audio state is not saved from the
	 * live player.
	 */
	public boolean mInvalidOrientation = false;
	public boolean mHideOnOrientationInvalid = false;
	/**
	 * Static and overwritten by every newInstance call and by setFavoriteCallbacks, so all
	 * instances use whichever callbacks were set last.
	 */
	public static FavoriteCallbacks mFavoriteCallbacks;
	public boolean mEnableBookmark;
	public String mMibVersion;
	/**
	 * Zero means the issue demands no orientation; onViewCreated shows the turn overlay only when
	 * a non-zero value differs from the device orientation.
	 */
	public int mMibOrientation = 0;
	public DeckViewPager mDeckViewPager;
	public VerticalView mVerticalView;
	public FrameLayout mOverlayVerticalView;
	public TextView mOverlayVerticalViewText;
	public TowerScrollView mTowerScrollView;
	public TowerContentView mTowerContentView;
	public HighlightBlockLayout mHighlightBlockLayout;
	/**
	 * Keyed by MediaBlock id. Saved as "<id>_playing" booleans in onSaveInstanceState and read
	 * back with the same key scheme in restoreVideoStatesForBlock.
	 */
	public Map<String, VideoState> mVideoStates = new HashMap<>();
	/**
	 * Changed only by the VerticalSelectedEvent handler; the popup, media and trigger handlers and
	 * onResume act only while it is true.
	 */
	public boolean mVerticalIsSelected;
	public boolean mdeckviewSlideIndicatorsDisabled;
	public MIBIssue mMibIssue;
	/**
	 * Read from the saved state in onCreate, but onSaveInstanceState always stores 0 for it.
	 */
	public int mCheckPreview = 0;

	/**
	 * Ids of media blocks that have already auto-started; an autoStart of 4 checks this list. It
	 * is always restored from the saved state, so entries persist across recreation.
	 */
	public ArrayList<String> mHasPlayedOnceIssueList = new ArrayList<>();
	/**
	 * Same as the issue list but checked for an autoStart of 3, and restored in onViewCreated only
	 * when the orientation changed; any other recreation starts with it empty.
	 */
	public ArrayList<String> mHasPlayedOnceVerticalList = new ArrayList<>();

	public AlvavexMediaPlayer mAudioPlayer;
	/**
	 * Parked audio player state: filled in onPause and when a recreated fragment was selected but
	 * is not selected now, and consumed and set back to null by onResume once the vertical is
	 * selected.
	 */
	public Bundle mAudioPlayerState;

	/**
	 * Live sound-effect players; createSoundEffectPlayer adds to it, the completion listener
	 * removes a finished one, and onPause and onVerticalUnselected destroy and empty it.
	 */
	public ArrayList<AlvavexMediaPlayer> mSoundEffectPlayers = new ArrayList<>();
	/**
	 * States saved by onPause for the sound-effect players; onResume rebuilds players from them
	 * only if the vertical is selected, then clears it.
	 */
	public ArrayList<Bundle> mSoundEffectPlayerStates = new ArrayList<>();
	public View mBookmarkIcon;

	/**
	 * Set only when the vertical has a knockback; 1 - mKnockbackAlpha is the lowest alpha the deck
	 * fades to in onScrollChanged and the double-tap handler.
	 */
	public float mKnockbackAlpha;

	/**
	 * Built in onCreate from the scaled issue size and the display; its width and height are added
	 * as margins to the bookmark, indicator, tower and highlight so content sits inside the
	 * border.
	 */
	public IssueBorder mIssueBorder;

	public LoginPreferences mLoginPreferences;

	public GestureDetector mOverlayGestureDetector;

	/**
	 * Holds whether an inline video was playing when it was last left, so it can be restarted when
	 * its slide or slideshow item is shown again.
	 */
	public class VideoState {
		public boolean playing;

		public VideoState() {
			super();
			playing = false;
		}
	}

	/**
	 * Handles touches on the turn overlay that onViewCreated shows when the orientation does not
	 * fit: a long press posts a LongPressEvent and a confirmed single tap posts a HotZoneEvent.
	 */
	public class OverlayGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public void onLongPress(MotionEvent e) {
			EventBus.getDefault().post(new LongPressEvent());
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The real display metrics, the hot-zone margin, the border and the compact flag are
			// passed to getHotZone with the "overlay" tag, and the zone it returns is posted as
			// is.
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

			int zone = MIBUtils.getHotZone(e, dm, mHotZoneMargin, mIssueBorder, mCompact, "overlay");

            HotZoneEvent hotZoneEvent = new HotZoneEvent();
            hotZoneEvent.mZone = zone;
            EventBus.getDefault().post(hotZoneEvent);

			return true;
		}
	}

    /**
     * Sizes and places the search highlight: the width is x1 - x, the height is y1 and the top
     * margin is y. The layout is then added to the tower content and faded from the search colour.
     */
    private void addHighlightBlock(int x, int x1, int y, int y1) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = x1 - x;
        // Moves the highlight right by the border width only when its right edge x + width (that
        // is, x1) is still left of the screen edge; for example, with x = 100, x1 = 500 and a
        // screen 1080 pixels wide, left becomes 100 plus the border width.
        int left = x + width < dm.widthPixels ? x + mIssueBorder.mBorderWidth : x;
        // When onCreateView built no tower, these views are null and no highlight is shown.
        if (mTowerScrollView == null || mTowerContentView == null || mHighlightBlockLayout == null) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mHighlightBlockLayout
                .getLayoutParams();
        layoutParams.height = y1;
        layoutParams.width = width;
        layoutParams.setMargins(left, y, 0, 0);
        mHighlightBlockLayout.setLayoutParams(layoutParams);
        mTowerScrollView.setVisibility(View.VISIBLE);
        mHighlightBlockLayout.setVisibility(View.VISIBLE);
        // highlightBlock calls removeHighlightedBlock first, because ViewGroup.addView throws an
        // IllegalStateException for a view that still has a parent.
        mTowerContentView.addView(mHighlightBlockLayout);

        int highlightColor = getResources().getColor(R.color.searched_block_bg_color);
        // Animates the background from the highlight colour to 0 (fully transparent), passing the
        // integer resource as the duration or delay argument.
        MIBUtils.animateBetweenColors(mHighlightBlockLayout, highlightColor, 0, getResources()
                .getInteger(R.integer.searched_block_bg_fade_delay));
    }

	/**
	 * Null is ignored, so a null path never clears an earlier one.
	 */
	public static void deleteSharePath(String path) {
		if (path != null) {
			mDeleteSharePath = path;
		}
	}

	/**
	 * Same as the full factory with hide_if_invalid_orientation set to false, so a vertical in the
	 * wrong orientation still gets its view.
	 */
	public static VerticalFragment newInstance(int position, String path, FavoriteCallbacks callbacks,
			String issueGuid, String mibPath, float hotzoneMargin, String verticalName, IssueSize issueSize,
			boolean deckViewSlideIndicatorsDisabled, boolean compactVertical, boolean enableBookmark,
			String mibVersion, int mib_orientation, MIBIssue mibIssue) {

		return newInstance(position, path, callbacks, issueGuid, mibPath, hotzoneMargin, verticalName,
				issueSize, deckViewSlideIndicatorsDisabled, compactVertical, enableBookmark, mibVersion,
				mib_orientation, false, mibIssue);
	}

	/**
	 * Every setting goes into the arguments bundle so that it survives recreation, and onCreate
	 * reads it back; the callbacks cannot go into a Bundle and are stored in the static field
	 * instead.
	 */
	public static VerticalFragment newInstance(int position, String path, FavoriteCallbacks callbacks,
			String issueGuid, String mibPath, float hotzoneMargin, String verticalName, IssueSize issueSize,
			boolean deckViewSlideIndicatorsDisabled, boolean compactVertical, boolean enableBookmark,
			String mibVersion, int mib_orientation, boolean hide_if_invalid_orientation, MIBIssue mibIssue) {

		VerticalFragment fragment = new VerticalFragment();

		Bundle args = new Bundle();
		args.putInt(POSITION, position);
		args.putString(PATH, path);
		args.putString(ISSUE_GUID, issueGuid);
		args.putString(MIB_PATH, mibPath);
		args.putFloat(HOTZONE_MARGIN, hotzoneMargin);
		args.putString(VERTICAL_NAME, verticalName);
		args.putParcelable(ISSUE_SIZE, issueSize);
		args.putBoolean(DECKVIEW_SLIDE_INDICATORS_DISABLED, deckViewSlideIndicatorsDisabled);
		args.putBoolean(COMPACT_VERTICAL, compactVertical);
		args.putBoolean(ENABLE_BOOKMARK, enableBookmark);
		args.putString(MIB_VERSION, mibVersion);
		args.putInt(MIB_ORIENTATION, mib_orientation);
		args.putBoolean(HIDE_IF_INVALID_ORIENTATION, hide_if_invalid_orientation);
		args.putParcelable(MIB_ISSUE, mibIssue);

		fragment.setArguments(args);
		mFavoriteCallbacks = callbacks;

		return fragment;
	}

	public void setFavoriteCallbacks(FavoriteCallbacks callbacks) {
		mFavoriteCallbacks = callbacks;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IssueSize issueSize = null;

		Bundle args = getArguments();
        if (args != null) {
            mPosition = args.getInt(POSITION);
            mVerticalPath = args.getString(PATH);
            mIssueGuid = args.getString(ISSUE_GUID);
            mMibPath = args.getString(MIB_PATH);
            mHotZoneMargin = args.getFloat(HOTZONE_MARGIN);
            mVerticalName = args.getString(VERTICAL_NAME);
            issueSize = args.getParcelable(ISSUE_SIZE);
            mCompact = args.getBoolean(COMPACT_VERTICAL);
            mdeckviewSlideIndicatorsDisabled = args.getBoolean(DECKVIEW_SLIDE_INDICATORS_DISABLED);
            mEnableBookmark = args.getBoolean(ENABLE_BOOKMARK);
            // The factory never writes this key, so it is false from the arguments unless
            // something else puts it there.
            mReturningFromFullscreen = args.getBoolean(RETURN_FROM_EXT_MEDIA);
            mMibVersion = args.getString(MIB_VERSION);
            mMibOrientation = args.getInt(MIB_ORIENTATION);
            mHideOnOrientationInvalid = args.getBoolean(HIDE_IF_INVALID_ORIENTATION);
            mMibIssue = args.getParcelable(MIB_ISSUE);
        }

        // Only the selection flags and the preview value come back here; the played-once lists and
        // the media states are restored later in onViewCreated.
        if (savedInstanceState != null) {
            mVerticalWasSelected = savedInstanceState.getBoolean(WAS_SELECTED, false);
            mVerticalSelectionTriggered = savedInstanceState.getBoolean(SELECTION_TRIGGERED, false);
            mCheckPreview = savedInstanceState.getInt(CHECK_PREVIEW, 0);
        }

		mOverlayGestureDetector = new GestureDetector(getActivity(), new OverlayGestureListener());
		// The audio player is tied to this vertical's position; copyInstanceState and
		// restoreInstanceState elsewhere also use mPosition to pick this player's entries.
		mAudioPlayer = new AlvavexMediaPlayer(getActivity(), mPosition);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        DisplayMetrics adaptedDm = getResources().getDisplayMetrics();
        int orientation = getResources().getConfiguration().orientation;
        // The factor comes from the resource display metrics and the unscaled issue size; both
        // dimensions are then multiplied by it and truncated by the int cast, so with a factor of
        // 1.5 a 1024-pixel height becomes 1536, and with 1.333 a 1000-pixel width becomes 1333.
        mScaleFactor = RenderUtils.calcScaleFactor(adaptedDm, issueSize);
        // scale according to device resolution
        issueSize = new IssueSize((int) (issueSize.mIssueHeight * mScaleFactor),
                (int) (issueSize.mIssueWidth * mScaleFactor));
        mIssueSize = issueSize;
        // The border uses the real window metrics (dm) and the scaled size, while the scale factor
        // used the resource metrics.
        this.mIssueBorder = new IssueBorder(dm, orientation, mIssueSize.mIssueHeight,
                mIssueSize.mIssueWidth);

        ReviewerPreferences.getInstance(getActivity().getApplicationContext());
        mLoginPreferences = new LoginPreferences(getActivity().getApplicationContext());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without a container nothing is parsed or inflated, so mVertical stays null.
		if (container == null) {

			LogUtils.d(LOG_TAG, "No container for view, no view created");
			return null;
		}

		LogUtils.d("VerticalFragment", "Creating view for " + mVerticalPath);
		Vertical v = null;
		mVertical = null;

		if (mVerticalPath != null) {
			// The file is always mVerticalPath + "/vertical.xml", parsed for the current
			// configuration orientation with the scale factor, MIB path and issue guid.
			try {
				v = VerticalParser.parse(mVerticalPath + "/" + VERTICAL_KEY + ".xml", getResources()
						.getConfiguration().orientation, true, mScaleFactor, mMibPath, mIssueGuid);
			} catch (SAXException e) {
				e.printStackTrace();
			}

			// A parse error is only printed, leaves v null and ends here with no view.
			if (v == null) {
				LogUtils.d(LOG_TAG, "No vertical.xml for vertical, no view created");
				return null;
			}

			mVertical = v;
		}

		// A vertical orientation of 0 fits any device orientation; otherwise it must equal the
		// configuration orientation exactly.
		mInvalidOrientation = v.getOrientation() != 0
				&& v.getOrientation() != getResources().getConfiguration().orientation;

        mVerticalView = (VerticalView) inflater.inflate(R.layout.vertical, container, false);

        // The hidden view is returned before the deck, tower and bookmark are set up, so those
        // fields stay null for this fragment.
        if (mInvalidOrientation && mHideOnOrientationInvalid) {
            mVerticalView.setVisibility(View.GONE);
            return mVerticalView;
        }

		if (mEnableBookmark) {

			mBookmarkIcon = mVerticalView.findViewById(R.id.bookmarkIcon);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBookmarkIcon.getLayoutParams();
			params.topMargin += this.mIssueBorder.mBorderHeight;
			if (!mCompact)
				params.rightMargin += this.mIssueBorder.mBorderWidth;
			mBookmarkIcon.setLayoutParams(params);
			mBookmarkIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The icon's alpha doubles as the favourite state: 1 means bookmarked and 0
					// not. It is flipped before the callbacks are checked, so it changes even when
					// no callbacks are set.
					float currentAlpha = v.getAlpha();
					v.setAlpha(currentAlpha > 0 ? 0 : 1);

					if (mFavoriteCallbacks != null) {
						if (currentAlpha > 0) {
							// Removal is reported to the callbacks and recorded as a "Remove
							// bookmark" row; the add branch goes through addToFavorites, which
							// sets alpha 1 again and records its own row.
							mFavoriteCallbacks.onFavoriteRemoved(mMibPath, mVertical.getVerticalId());

							VerticalEvents verticalEvents = new VerticalEvents();
							verticalEvents.setAnalytics_event_id(new AlvaVexAnalyticsEvents()
									.getEventId("Remove bookmark"));
							verticalEvents.setVertical_id(getVerticalId());
							verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(mMibPath));
							PushEventInDB.getInstance().insertInDB(getActivity(), verticalEvents);
						} else {
							addToFavorites();
						}
					}
				}
			});

			// The initial alpha mirrors the stored favourite state; with no callbacks the icon
			// keeps its layout alpha.
			if (mFavoriteCallbacks != null) {
				boolean isFavorite = mFavoriteCallbacks.isVerticalFavorite(mMibPath, mVertical.getVerticalId());
				mBookmarkIcon.setAlpha(isFavorite ? 1 : 0);
			}
		}

		// DeckView
		Deck deck = mVertical.getActiveDeck();
		mDeckViewPager = (DeckViewPager) mVerticalView.findViewById(R.id.deckViewPager);

		// With no active deck the pager is hidden, and mDeckViewPager stays set but empty.
		if (deck != null) {
			mDeckViewPager.setVerticalPosition(mPosition);
			mDeckViewPager.setHotZoneMargin(mHotZoneMargin);
			mDeckViewPager.setIssueBorder(mIssueBorder);
			mDeckViewPager.setCompact(mCompact);
			mDeckViewPager.setAdapter(new DeckAdapter(deck.getSlideList(), getActivity(), mIssueSize,
					mScaleFactor));

			DeckViewSlideIndicator indicatorView = null;

			// The slide listener goes on the indicator, which receives the pager's page changes
			// through setDeckViewPager.
			if (!mdeckviewSlideIndicatorsDisabled) {
				indicatorView = (DeckViewSlideIndicator) mVerticalView.findViewById(R.id.deckViewIndicator);
				indicatorView.setDeckViewPager(mDeckViewPager);
				indicatorView.setOnPageChangedListener(mOnSlideChanged);

				// Only in non-compact portrait is the indicator pushed right by the border width,
				// keeping it inside the issue area.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
						&& !mCompact) {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indicatorView.getLayoutParams();
					lp.leftMargin = lp.leftMargin + mIssueBorder.mBorderWidth;
					indicatorView.setLayoutParams(lp);

				}
			} else {
				// Without the indicator the slide listener goes on the pager itself, so slide
				// changes still start and pause the slides' media.
				mVerticalView.findViewById(R.id.deckViewIndicator).setVisibility(View.GONE);
				mDeckViewPager.setOnPageChangeListener(mOnSlideChanged);
			}

			// One slide needs no indicator; zero slides also get a black background. indicatorView
			// is non-null here only because this check runs only when indicators are enabled.
			if (mDeckViewPager.getCount() <= 1) {
				if (!mdeckviewSlideIndicatorsDisabled) {
					indicatorView.setVisibility(View.GONE);
				}
				if (mDeckViewPager.getCount() == 0)
					mDeckViewPager.setBackgroundColor(Color.BLACK);
			}
		} else {
			mDeckViewPager.setVisibility(View.GONE);
		}

		// TowerView
		Tower tower = mVertical.getActiveTower();
		mTowerScrollView = (TowerScrollView) mVerticalView.findViewById(R.id.TowerView);

		// The tower gets the adapter, size and parent, and its content view is inflated into it.
		// Without a tower it is hidden.
		if (tower != null) {
			TowerScrollAdapter adapter = new TowerScrollAdapter(getActivity(), mScaleFactor, null, mVertical.getActiveTower()
					.getBlockList(), mIssueBorder, mMibVersion);

			mTowerScrollView.setVerticalPosition(mPosition);
			mTowerScrollView.init(mIssueSize, mCompact, mIssueGuid, mHotZoneMargin);
			mTowerScrollView.setParentFragment(this);
			mTowerScrollView.setCompact(mCompact);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mTowerScrollView.getLayoutParams();
			layout.topMargin += mIssueBorder.mBorderHeight;
			// The tower is never taller than the screen: for example, an issue height of 2400 on a
			// 1920-pixel screen gives 1920.
			layout.height = Math.min(metrics.heightPixels, mIssueSize.mIssueHeight);
			mTowerScrollView.setLayoutParams(layout);

			// Inflated with attachToRoot false and added explicitly below, so the scroll view has
			// exactly this one child, which scrollToBlock later reads as getChildAt(0).
			mTowerContentView = (TowerContentView) inflater.inflate(R.layout.tower, mTowerScrollView, false);

			// Inflated but not attached; addHighlightBlock adds it only when a search result is
			// highlighted.
			mHighlightBlockLayout = (HighlightBlockLayout) inflater.inflate(R.layout.block_highlighter,
					mTowerContentView, false);

			mTowerContentView.setTowerModel(tower);
			// The minimum height comes from the adapter's computed tower height, so the content
			// can scroll the full tower even before its blocks are laid out.
			mTowerContentView.setMinimumHeight(adapter.getTowerHeight());
			mTowerScrollView.addView(mTowerContentView);

			mTowerScrollView.setAdapter(adapter);

			// The frame behind gets the full knockback colour, and onScrollChanged and the
			// double-tap handler then lower the deck's alpha so that colour shows through.
			if (mVertical.hasKnockback()) {
				// Add the color to the lower view, but apply the alpha when
				// fading the top.
				mVerticalView.findViewById(R.id.verticalFrame).setBackgroundColor(
						mVertical.getKnockbackColor());
				mKnockbackAlpha = mVertical.getKnockbackAlpha();

				mTowerScrollView.setTowerScrollListener(this);
			}
		} else {
			if (mTowerScrollView != null) {
				mTowerScrollView.setVisibility(View.GONE);
			}
		}

		// Compact issue
		if (mCompact && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// In compact portrait, the deck and tower are widened by the border and shifted left
			// by the same amount, cancelling the border inset; their height is capped at the
			// screen height.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((mIssueSize.mIssueWidth + this.mIssueBorder.mBorderWidth), mIssueSize.mIssueHeight);
			params.leftMargin = -this.mIssueBorder.mBorderWidth;
			params.height = Math.min(metrics.heightPixels, mIssueSize.mIssueHeight);
			mDeckViewPager.setLayoutParams(params);
			// The same LayoutParams object is set on both views, so a later change to one view's
			// params changes the other's.
			mTowerScrollView.setLayoutParams(params);
		}

		mOverlayVerticalView = (FrameLayout) mVerticalView.findViewById(R.id.overlayVerticalView);
		mOverlayVerticalViewText = (TextView) mVerticalView.findViewById(R.id.overlayVerticalViewText);
		// The overlay text is stretched to the full window width.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mOverlayVerticalViewText.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		lp.width = dm.widthPixels;
		mOverlayVerticalViewText.setLayoutParams(lp);

        // Gives each HTML block the activity and its assets folder under the vertical path, and
        // records this position once in the singleton's block position list; both branches add it
        // only if absent.
        mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem blockItem) {

                if (HtmlBlock.class.isInstance(blockItem)) {
                    HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                    htmlBlock.setActivity(getActivity());
                    htmlBlock.setMibAssetsPath(mVerticalPath + "/assets");
                    // Position check
                    if (!AlvaVexSingletonManager.getInstance().getBlockPositionList().isEmpty()) {
                        if (!AlvaVexSingletonManager.getInstance().getBlockPositionList().contains(mPosition))
                            AlvaVexSingletonManager.getInstance().addToBlockPositionList(mPosition);

                    } else {
                        AlvaVexSingletonManager.getInstance().addToBlockPositionList(mPosition);
                    }
                }

            }
        });

		return mVerticalView;
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // registerSticky delivers any pending sticky VerticalSelectedEvent or ScrollToBlockEvent
        // at once, so the handlers can run here before the rest of this method.
        EventBus.getDefault().registerSticky(this);

        boolean orientationChanged = false;

        // restore the played-once lists from the saved state
        if (savedInstanceState != null) {
            int currentOrientation = getResources().getConfiguration().orientation;
            // The saved value is the vertical's layout orientation, compared with the current
            // configuration orientation; it defaults to the current one, so a missing key counts
            // as no change.
            int savedOrientation = savedInstanceState.getInt(ORIENTATION, currentOrientation);

            orientationChanged = (savedOrientation != currentOrientation);

            if (orientationChanged) {
                // The vertical-level list is restored only on an orientation change, so other
                // recreations allow autoStart 3 media to play again.
                mHasPlayedOnceVerticalList = savedInstanceState.getStringArrayList(MEDIA_PLAYED_VERTICAL_LIST);
            }
            mHasPlayedOnceIssueList = savedInstanceState.getStringArrayList(MEDIA_PLAYED_ISSUE_LIST);
        }


        // For dual-layout verticals, the slide saved by its sync id is re-selected in the new
        // layout; this needs a slide whose id equals that sync id, otherwise scrollToSlide finds
        // nothing.
        if (orientationChanged && mVertical != null && mVertical.isDualLayout()) {

            String slideToScrollTo = savedInstanceState.getString(SELECTED_SLIDE_ID, null);
            if (slideToScrollTo != null) {
                scrollToSlide(slideToScrollTo);
            }
        }

        if (mVertical != null && savedInstanceState != null) {
            // Restore the audio player now, or keep its state until the vertical gets selected
            if (!mInvalidOrientation && mVerticalWasSelected && mVerticalIsSelected) {
                // registerSticky above may already have set mVerticalIsSelected, so a vertical
                // that was and still is selected restores its player now; one that was selected
                // but is not yet has the state copied into mAudioPlayerState for onResume.
                mAudioPlayer.restoreInstanceState(savedInstanceState);
            } else if (mVerticalWasSelected) {

                if (mAudioPlayerState == null) {
                    mAudioPlayerState = new Bundle();
                }

                AlvavexMediaPlayer.copyInstanceState(savedInstanceState, mAudioPlayerState, mPosition);
            }

            // Each media block in the deck and tower gets a VideoState entry from the bundle, so
            // onSlideSelected can restart the videos that were playing.
            if (mVertical.getActiveDeck() != null) {
                for (Slide slide : mVertical.getActiveDeck().getSlideList()) {
                    for (Block block : slide.getBlockList()) {
                        restoreVideoStatesForBlock(block, savedInstanceState);
                    }
                }
            }

            if (mVertical.getActiveTower() != null) {
                for (Block block : mVertical.getActiveTower().getBlockList()) {
                    restoreVideoStatesForBlock(block, savedInstanceState);
                }
            }
        }


        // A hidden vertical, or one that was not built, needs no turn overlay.
        if (mVertical == null || mHideOnOrientationInvalid)
            return;

        // With neither the vertical nor the issue requiring an orientation, there is never an
        // overlay.
        if (mVertical.getOrientation() == 0 && mMibOrientation == 0)
            return;

        View pdf_overlay = view.findViewById(R.id.turn_overlay);
        int deviceOrientation = getResources().getConfiguration().orientation;

        // No overlay only when both requirements fit: each must be 0 or equal to the device
        // orientation. For example, a vertical with 0 and an issue requiring portrait on a
        // landscape device falls through and shows the overlay.
        if (deviceOrientation == mVertical.getOrientation() || mVertical.getOrientation() == 0) {
            if (deviceOrientation == mMibOrientation || mMibOrientation == 0) {
                return;
            }
        }

        // The overlay consumes every touch and feeds it to the gesture detector, so the content
        // below does not react while it is shown.
        pdf_overlay.setVisibility(View.VISIBLE);
        pdf_overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mOverlayGestureDetector.onTouchEvent(motionEvent);

                return true;
            }
        });
    }

    /**
     * Restores the saved playing state of the media blocks of the given block.
     * @param block The block that is currently being checked for its state in the bundle.
     * @param bundle The bundle containing saved media block states.
     */
	public void restoreVideoStatesForBlock(Block block, Bundle bundle) {
		// Every media block gets an entry, false when the bundle has no "<id>_playing" key,
		// replacing any earlier state for that id.
		for (AbstractBlockItem blockItem : block.getBlockItemList()) {
			if (MediaBlock.class.isInstance(blockItem)) {
				MediaBlock mBlock = (MediaBlock) blockItem;
				VideoState video = new VideoState();
				video.playing = bundle.getBoolean(mBlock.getId() + "_playing", false);

				mVideoStates.put(mBlock.getId(), video);
			}
		}
	}

	/**
	 * Only the selected vertical reacts to slide changes. The view is looked up again through
	 * getView, and the slide found for mCurrentSlideId is unselected before the new one is
	 * selected.
	 */
	public ViewPager.OnPageChangeListener mOnSlideChanged = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Unselected verticals ignore swipes; their slide is started later by
			// onVerticalSelected.
			if (!mVerticalIsSelected
					|| mVertical.getActiveDeck() == null) {
				return;
			}
			LogUtils.d(LOG_TAG, "Slide is now: " + position);

			DeckViewPager deckViewPager = (DeckViewPager) getView().findViewById(R.id.deckViewPager);
			Slide slide = deckViewPager.getCurrentSlide();

			// Only the slide recorded as current before this change is unselected.
			// onSlideSelected then updates mCurrentSlideId.
			for (Slide oldSlide : mVertical.getActiveDeck().getSlideList()) {
				if (oldSlide.getId().equals(mCurrentSlideId)) {
					onSlideUnselected(oldSlide);
				}
			}

			onSlideSelected(slide);
		}
	};

	/**
	 * Starts the content of a newly shown slide: first the slide's own blocks (when the parser
	 * reports an overlay for this vertical), then the blocks of the issue-level overlay named for
	 * this vertical.
	 */
	private void onSlideSelected(Slide slide) {

		// Recorded first, so that the next page change can find this slide and unselect it.
		mCurrentSlideId = slide.getId();

        String overlaySlide = null;
        // Finds this vertical in the issue's vertical list and takes its overlay name; the loop
        // stops at the first matching id, and overlaySlide stays null when there is none.
        for (int i = 0; i < mMibIssue.getVerticalList().size(); i++) {
            if (mVertical.getVerticalId().equals(mMibIssue.getVerticalList().get(i).getId())) {
                if (mMibIssue.getVerticalList().get(i).getOverlay() != null)
                    overlaySlide = mMibIssue.getVerticalList().get(i).getOverlay();
                break;
            }
        }

        ArrayList<Block> blocks = VerticalParser.getOverlayBlocks(overlaySlide);
        boolean isMainVerticalHasOverlay = VerticalParser.isMainVerticalHasOverlay(mVertical.getVerticalId());

        // The slide's own blocks are processed only when VerticalParser.isMainVerticalHasOverlay
        // returns true for this vertical's id; otherwise only the overlay blocks below are
        // started.
        if (isMainVerticalHasOverlay) {
            for (int j = 0; j < slide.getBlockList().size(); j++) {
                // Blocks that belong to a popup that is not initially visible are skipped; they
                // start only when the popup opens.
                if (slide.getBlockList().get(j).getPopupInfo() != null
                        && !slide.getBlockList().get(j).getPopupInfo().isInitiallyVisible()) {
                    continue;
                }
                for (AbstractBlockItem blockItem : slide.getBlockList().get(j).getBlockItemList()) {
                    if (MediaBlock.class.isInstance(blockItem)) {
                        MediaBlock mBlock = (MediaBlock) blockItem;

                        // A non-zero autoStart makes the block play now, subject to the checks
                        // below; a zero value only resumes an inline video that was playing when
                        // its slide was left.
                        if (mBlock.getAutoStart() != 0) {
                            // Each sound effect gets its own tracked player from
                            // createSoundEffectPlayer, so effects can overlap with the main audio
                            // and with each other.
                            if (mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_SOUNDEFFECT) {
                                VerticalActionHandler.handleMediaAction(getActivity(), getView(), createSoundEffectPlayer(), mBlock,
                                        "play", mVertical.getVerticalId(), mIssueGuid);
                                continue;
                            }
                            // The first fullscreen block sets the flag and plays; later ones are
                            // skipped until onResume clears the flag.
                            if (mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_FULLSCREEN) {
                                if (mReturningFromFullscreen)
                                    continue;
                                mReturningFromFullscreen = true;
                            }
                            // An autoStart of 4 plays a block only if its id is not yet in the
                            // issue-level list, then records it, so the block is skipped on every
                            // later selection.
                            if (mBlock.getAutoStart() == 4) {
                                if (mHasPlayedOnceIssueList.contains(mBlock.getId()))
                                    continue;
                                else
                                    mHasPlayedOnceIssueList.add(mBlock.getId());
                            }
                            // An autoStart of 3 uses the vertical-level list the same way; that
                            // list is reset on recreation without an orientation change.
                            if (mBlock.getAutoStart() == 3) {
                                if (mHasPlayedOnceVerticalList.contains(mBlock.getId()))
                                    continue;
                                else
                                    mHasPlayedOnceVerticalList.add(mBlock.getId());
                            }

                            // Everything else plays through the single shared audio player of this
                            // vertical.
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mBlock,
                                    "play", mVertical.getVerticalId(), mIssueGuid);

                        } else {
                            // The video view is found by the block's view id; a missing view or a
                            // missing or false state leaves it alone.
                            AlvaVexVideoView v = (AlvaVexVideoView) getView().findViewById(
                                    mBlock.getViewId());

                            if (v != null) {
                                VideoState video = mVideoStates.get(mBlock.getId());
                                if (video != null && video.playing && !v.isPlaying()) {
                                    v.start();
                                }
                            }
                        }
                    } else if (HtmlBlock.class.isInstance(blockItem)) {
                        HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                        // Tells the HTML block that it is now in view and records this position in
                        // the singleton.
                        htmlBlock.notifyInView(true);
                        AlvaVexSingletonManager.getInstance().setPosition(mPosition);

                    }else if (ClickableAreaBlock.class.isInstance(blockItem)) {
						ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
						// Clickable areas with the Visible trigger fire each time their slide is
						// shown.
						if (clickableAreaBlock.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
							clickableAreaBlock.trigger(getActivity());
						}
					} else if (SlideShowBlock.class.isInstance(blockItem)) {

                        SlideShowBlock sBlock = (SlideShowBlock) blockItem;

						if (sBlock.isAutoPlay()) {
							sBlock.start();
						}

						// The slideshow visibility handler is called directly rather than posted,
						// so its current item starts at once.
						onEventMainThread(new SlideShowVisibilityEvent(sBlock, sBlock.getCurrentSlide(),
                                getView()));
                    } else if (ImageSequenceBlock.class.isInstance(blockItem)) {
                        ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock) blockItem;
                        // Image sequences are started through the bus with a delay-start event
                        // rather than started here.
                        EventBus.getDefault().post(new ImageSequenceDelayStartEvent(imageSequenceBlock));
                    }
                }
            }
        }

        // The overlay blocks are handled like the slide's blocks, with two differences: null
        // entries are skipped, and inline media also post a MediaVideoEvent.
        if (blocks.size() > 0) {
            for (int k = 0; k < blocks.size(); k++) {
                if(blocks.get(k) == null
                        || (blocks.get(k).getPopupInfo() != null
                        && !blocks.get(k).getPopupInfo().isInitiallyVisible())) {
                    continue;
                }
                for (AbstractBlockItem blockItem : blocks.get(k).getBlockItemList()) {
                    if (MediaBlock.class.isInstance(blockItem)) {
                        MediaBlock mBlock = (MediaBlock) blockItem;

                        if (mBlock.getAutoStart() != 0) {
                            if (mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_SOUNDEFFECT) {
                                VerticalActionHandler.handleMediaAction(getActivity(), getView(), createSoundEffectPlayer(), mBlock,
                                        "play", mVertical.getVerticalId(), mIssueGuid);
                                continue;
                            }
                            if (mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_FULLSCREEN) {
                                if (mReturningFromFullscreen)
                                    continue;
                                mReturningFromFullscreen = true;
                            }
                            if (mBlock.getAutoStart() == 4) {
                                if (mHasPlayedOnceIssueList.contains(mBlock.getId()))
                                    continue;
                                else
                                    mHasPlayedOnceIssueList.add(mBlock.getId());
                            }
                            if (mBlock.getAutoStart() == 3) {
                                if (mHasPlayedOnceVerticalList.contains(mBlock.getId()))
                                    continue;
                                else
                                    mHasPlayedOnceVerticalList.add(mBlock.getId());
                            }

                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mBlock,
                                    "play", mVertical.getVerticalId(), mIssueGuid);
                            // Inline media post a MediaVideoEvent with 1 here, while
                            // onSlideUnselected posts one with 2.
                            if(mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_INLINE) {
                                EventBus.getDefault().post(new MediaVideoEvent(1));
                            }
                        } else {
                            AlvaVexVideoView v = (AlvaVexVideoView) getView().findViewById(
                                    mBlock.getViewId());

                            if (v != null) {
                                VideoState video = mVideoStates.get(mBlock.getId());
                                if (video != null && video.playing && !v.isPlaying()) {
                                    v.start();
                                }
                            }
                        }
                    }
                    else if (HtmlBlock.class.isInstance(blockItem)) {
                        HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                        htmlBlock.notifyInView(true);
                        AlvaVexSingletonManager.getInstance().setPosition(mPosition);

                    }
                    else if (ClickableAreaBlock.class.isInstance(blockItem)) {
                        ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
                        if (clickableAreaBlock.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                            clickableAreaBlock.trigger(getActivity());
                        }
                    }
                    else if (SlideShowBlock.class.isInstance(blockItem)) {

                        SlideShowBlock sBlock = (SlideShowBlock) blockItem;

                        if (sBlock.isAutoPlay()) {
                            sBlock.start();
                        }

                        onEventMainThread(new SlideShowVisibilityEvent(sBlock, sBlock.getCurrentSlide(),
                                getView()));
                    }
                    else if (ImageSequenceBlock.class.isInstance(blockItem)) {
                        ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock) blockItem;

                        EventBus.getDefault().post(new ImageSequenceDelayStartEvent(imageSequenceBlock));
                    }
                }
            }
        }
    }


	/**
	 * Pauses the content of a slide that is no longer shown and records which inline videos were
	 * playing, so onSlideSelected can restart them.
	 */
	private void onSlideUnselected(Slide slide) {

        String overlaySlide = null;
        for (int i = 0; i < mMibIssue.getVerticalList().size(); i++) {
            if (mVertical.getVerticalId().equals(mMibIssue.getVerticalList().get(i).getId())) {
                if (mMibIssue.getVerticalList().get(i).getOverlay() != null)
                    overlaySlide = mMibIssue.getVerticalList().get(i).getOverlay();
                break;
            }
        }

        ArrayList<Block> blocks = VerticalParser.getOverlayBlocks(overlaySlide);
        boolean isMainVerticalHasOverlay = VerticalParser.isMainVerticalHasOverlay(mVertical.getVerticalId());
        // Uses the same overlay check as onSlideSelected, but without the popup filter: blocks in
        // hidden popups are paused too.
        if (isMainVerticalHasOverlay) {
            for (Block block : slide.getBlockList()) {
                for (AbstractBlockItem blockItem : block.getBlockItemList()) {
                    if (MediaBlock.class.isInstance(blockItem)) {
                        MediaBlock mBlock = (MediaBlock) blockItem;

                        // Only inline media are paused here; other audio keeps playing across
                        // slide changes, and onVerticalUnselected pauses it when the vertical
                        // loses selection.
                        if (mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_INLINE) {
                            AlvaVexVideoView v = (AlvaVexVideoView) getView().findViewById(
                                    mBlock.getViewId());

                            if (v != null) {
                                VideoState video = new VideoState();
                                video.playing = v.isPlaying();
                                mVideoStates.put(mBlock.getId(), video);
                            }

                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mBlock,
                                    "pause", mVertical.getVerticalId(), mIssueGuid);
                        }
                    } else if (HtmlBlock.class.isInstance(blockItem)) {
                        HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                        htmlBlock.notifyInView(false);

                    }else if (ClickableAreaBlock.class.isInstance(blockItem)) {
						ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
						// Hidden triggers fire only when the vertical is unselected: within a
						// swipe the vertical is selected, so they do not fire, but the
						// VerticalSelectedEvent handler clears the flag before
						// onVerticalUnselected, so they do fire there.
						if (clickableAreaBlock.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Hidden && !isSelected()) {
							clickableAreaBlock.trigger(getActivity());
						}
					} else if (SlideShowBlock.class.isInstance(blockItem)) {
						SlideShowBlock sBlock = (SlideShowBlock) blockItem;
						if (sBlock.isAutoPlay()) {
							sBlock.stop();
						}

						// NB: On an unselected Vertical, there is no highlighted block, so hence the -1
						onEventMainThread(new SlideShowVisibilityEvent(sBlock, -1, getView()));
					}
                }
            }
        }

        // The overlay blocks are paused in the same way, skipping only null entries.
        if (blocks.size() > 0) {
            for (int l = 0; l < blocks.size(); l++) {
                if(blocks.get(l) == null) {
                    continue;
                }
                for (AbstractBlockItem blockItem : blocks.get(l).getBlockItemList()) {
                    if (MediaBlock.class.isInstance(blockItem)) {
                        MediaBlock mBlock = (MediaBlock) blockItem;

                        if (mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_INLINE) {
                            AlvaVexVideoView v = (AlvaVexVideoView) getView().findViewById(
                                    mBlock.getViewId());

                            if (v != null) {
                                VideoState video = new VideoState();
                                video.playing = v.isPlaying();
                                mVideoStates.put(mBlock.getId(), video);
                            }
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mBlock,
                                    "pause", mVertical.getVerticalId(), mIssueGuid);
                            // This check repeats the enclosing one, so every paused inline overlay
                            // video posts a MediaVideoEvent with 2.
                            if(mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_INLINE) {
                                EventBus.getDefault().post(new MediaVideoEvent(2));
                            }
                        }
                    } else if (HtmlBlock.class.isInstance(blockItem)) {
                        HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                        htmlBlock.notifyInView(false);

                    }else if (ClickableAreaBlock.class.isInstance(blockItem)) {
                        ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
                        if (clickableAreaBlock.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Hidden && !isSelected()) {
                            clickableAreaBlock.trigger(getActivity());
                        }
                    } else if (SlideShowBlock.class.isInstance(blockItem)) {
                        SlideShowBlock sBlock = (SlideShowBlock) blockItem;
                        if (sBlock.isAutoPlay()) {
                            sBlock.stop();
                        }

                        // NB: On an unselected Vertical, there is no highlighted block, so hence the -1
                        onEventMainThread(new SlideShowVisibilityEvent(sBlock, -1, getView()));
                    }
                }
            }
        }
    }

	/**
	 * Runs when this vertical becomes the selected one: starts the current slide, rechecks the
	 * tower blocks, stores the entry time and records the view. The flags set at the end stop
	 * onResume from repeating it.
	 */
	private void onVerticalSelected() {

		LogUtils.d(LOG_TAG, "onVerticalSelected " + mPosition);

		DeckViewPager deckViewPager = mDeckViewPager;
		Slide slide = deckViewPager.getCurrentSlide();
		// The current slide starts only if the pager has been laid out; otherwise its content is
		// not started here.
		if (slide != null && deckViewPager.hasLayout()) {
			onSlideSelected(slide);
		}

		if (mTowerScrollView != null) {
			// The tower starts its visible blocks and hands back the fullscreen guard, which may
			// now be set.
			mReturningFromFullscreen = mTowerScrollView
					.blockVisibilityCheck(mReturningFromFullscreen);
		}

		// The start time is later read by onVerticalUnselected for the "duration" parameter.
		mStoredArticleViewTime = new Time();
		mStoredArticleViewTime.setToNow();

		// One analytics event is posted on the bus, and a separate "View vertical" row goes into
		// the local event database.
		AnalyticsEvent event = new AnalyticsEvent();
		event.mEventDescription = "Article Entered";
		event.mParameters.put("issue", mIssueGuid);
		event.mParameters.put("article", mVertical.getVerticalId());
		EventBus.getDefault().post(event);

		VerticalEvents verticalEvents = new VerticalEvents();
		verticalEvents.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("View vertical"));
		verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(mMibPath));
		verticalEvents.setVertical_id(getVerticalId());
		PushEventInDB.getInstance().insertInDB(getActivity(), verticalEvents);

		mVerticalSelectionTriggered = true;
		mVerticalWasSelected = true;
	}

	/**
	 * Runs when another vertical becomes selected: pauses stand-alone audio, unselects the current
	 * slide, rechecks the tower, stops sound effects and posts an "Article Viewed" analytics
	 * event.
	 */
	private void onVerticalUnselected() {
        mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem blockItem) {

                if (MediaBlock.class.isInstance(blockItem)) {
                    MediaBlock mBlock = (MediaBlock) blockItem;
                    // Audio blocks marked for the playlist are not paused here, so they keep
                    // playing after leaving the vertical.
                    if (mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_AUDIO && !mBlock.isAddToPlayList()) {
                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mBlock,
                                "pause", mVertical.getVerticalId(), mIssueGuid);
                    }
                }
            }
        });

		LogUtils.d(LOG_TAG, "onVerticalUnselected " + mPosition);

		// This runs after mVerticalIsSelected was cleared, so the slide's Hidden clickable
		// triggers fire here.
		if (mDeckViewPager != null) {
			Slide slide = mDeckViewPager.getCurrentSlide();
			if (slide != null) {
				onSlideUnselected(slide);
			}
		}

		if (mTowerScrollView != null) {
			mTowerScrollView.blockVisibilityCheck();
		}

		// The main player is only paused, but the sound-effect players are destroyed and
		// forgotten; their state is not kept.
		mAudioPlayer.pause();
		for (AlvavexMediaPlayer soundEffectPlayer : mSoundEffectPlayers) {
			soundEffectPlayer.destroy();
		}
		mSoundEffectPlayers.clear();

		// The article id is added only when the vertical was parsed; the duration is added only
		// when a start time was stored by onVerticalSelected.
		AnalyticsEvent event = new AnalyticsEvent();
		event.mEventDescription = "Article Viewed";
		if (mVertical != null) {
			event.mParameters.put("article", mVertical.getVerticalId());
		}
		event.mParameters.put("issue", mIssueGuid);

		if (mStoredArticleViewTime != null) {
			Time timeNow = new Time();
			timeNow.setToNow();
			int duration = Time.compare(timeNow, mStoredArticleViewTime);
			event.mParameters.put("duration", String.valueOf(duration));
		}

		EventBus.getDefault().post(event);
	}

	/**
	 * Reports the bookmark to the callbacks with the user role from the login preferences, shows
	 * the icon fully and records an "Add bookmark" row. It does nothing without callbacks or a
	 * view.
	 */
	public void addToFavorites() {
		View view = getView();
		if (mFavoriteCallbacks == null || view == null) {
			return;
		}

		mFavoriteCallbacks.onFavoriteAdded(mMibPath, mVertical.getVerticalId(), mVerticalName,
				mPosition, 2, "vertical", true, false,
				mLoginPreferences.getOauthUserRole());

		final View bookmarkIcon = view.findViewById(R.id.bookmarkIcon);
		bookmarkIcon.setAlpha(1f);

		VerticalEvents verticalEvents = new VerticalEvents();
		verticalEvents
				.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("Add bookmark"));
		verticalEvents.setVertical_id(getVerticalId());
		verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(mMibPath));
		PushEventInDB.getInstance().insertInDB(getActivity(), verticalEvents);

	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (mDeckViewPager == null) {
			return;
		}

		// For example, with H = 1600 and W = 1000, startFadeAt is 600 and endFadeAt 1000; at t =
		// 800 the alpha is 1 - 200/1000 = 0.8, and at t = 300 it stays 1.
		int startFadeAt = mIssueSize.mIssueHeight - mIssueSize.mIssueWidth;
		int endFadeAt = mIssueSize.mIssueHeight - startFadeAt;

		float alpha = 1.0f - mKnockbackAlpha;
		if (t < startFadeAt) {
			alpha = 1;
		} else if (t > startFadeAt) {
			alpha = (1 - (float) (t - startFadeAt) / endFadeAt);
		}

		// The fade never goes below 1 - mKnockbackAlpha: with a knockback alpha of 0.6, the deck
		// stops at 0.4 however far the tower scrolls.
		if (alpha < 1 - mKnockbackAlpha) {
			alpha = 1 - mKnockbackAlpha;
		}
		mDeckViewPager.setAlpha(alpha);
	}

	public TowerScrollView getTowerScrollView() {
		return mTowerScrollView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		File pdfDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/temp_pdf/");

		if (pdfDir.exists() && pdfDir.isDirectory()) {
			try {
				FileUtils.deleteDirectory(pdfDir);
			} catch (IOException e) {
				e.printStackTrace();
				LogUtils.e("VerticalFragment", e.getMessage());
			}
		}
	}

	@Override
	public void onDestroyView() {

		if (mVertical != null) {
            // Clean up the blocks before the view is destroyed
            mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
                @Override
                public void visit(AbstractBlockItem blockItem) {

                    if (PanoramaBlock.class.isInstance(blockItem)) {
                        PanoramaBlock panoramaBlock = (PanoramaBlock) blockItem;
                        panoramaBlock.onDestroy();

                    } else if (AdBlock.class.isInstance(blockItem)) {

                        AdBlock adBlock = (AdBlock) blockItem;

                        // Both ad types get the same onDestroy call; ads of any other type are
                        // left untouched.
                        if (adBlock.getType().equals("admarvel")) {
                            adBlock.onDestroy();
                        } else if (adBlock.getType().equals("googleadmob")) {
                            adBlock.onDestroy();
                        }
                    }

                }
            });
            if (ConfigPrefs.getInstance(getContext().getApplicationContext()).isPlayBackgroundVideoEnabled()) {
                VideoViewServiceHandler.handle(getActivity(), "stop_foreground_action");
            }
            // These are the singleton's lists, which every instance's onCreateView fills, so
            // destroying one vertical's view empties them for all.
            if (!AlvaVexSingletonManager.getInstance().getBlockIdList().isEmpty())
                AlvaVexSingletonManager.getInstance().getBlockIdList().clear();
            if (!AlvaVexSingletonManager.getInstance().getBlockPositionList().isEmpty())
                AlvaVexSingletonManager.getInstance().getBlockPositionList().clear();

		}

		super.onDestroyView();

		LogUtils.d("VerticalFragment", "Destroying view for " + mVerticalPath);

        // Matches registerSticky in onViewCreated, so a fragment without a view receives no bus
        // events.
        EventBus.getDefault().unregister(this);

	}

	@Override
	public void onPause() {
        super.onPause();

		// An uninitialized player has nothing to save, so mAudioPlayerState keeps whatever it held
		// before.
		if (mAudioPlayer.isInitialized()) {
			if (mAudioPlayerState == null)
				mAudioPlayerState = new Bundle();

			mAudioPlayer.saveInstanceState(mAudioPlayerState);
			mAudioPlayer.destroy();
		}

		// States are appended, and onResume consumes them only when the vertical is selected;
		// otherwise they accumulate across several pauses.
		for (AlvavexMediaPlayer soundEffectPlayer : mSoundEffectPlayers) {
			Bundle state = new Bundle();

			soundEffectPlayer.saveInstanceState(state);
			soundEffectPlayer.destroy();

			mSoundEffectPlayerStates.add(state);
		}
		mSoundEffectPlayers.clear();

		if (mVertical == null) {
			return;
		}

        // Only HTML, panorama and the two ad types are told to pause; other block types are not
        // touched here.
        mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem blockItem) {

				if (HtmlBlock.class.isInstance(blockItem)) {
					HtmlBlock aHtmlBlock = (HtmlBlock) blockItem;
					aHtmlBlock.onPause();

				} else if (PanoramaBlock.class.isInstance(blockItem)) {

					PanoramaBlock panoramaBlock = (PanoramaBlock) blockItem;
					panoramaBlock.onPause();

				} else if (AdBlock.class.isInstance(blockItem)) {
					AdBlock adBlock = (AdBlock) blockItem;
					if (adBlock.getType().equals("admarvel")) {
						adBlock.onPause();
					} else if (adBlock.getType().equals("googleadmob")) {
						adBlock.onPause();
					}
				}

			}
        });
	}

	@Override
	public void onResume() {
        // restore the media players when the fragment is selected
		if (mVerticalIsSelected) {
			// Restored once, then nulled, so a later resume without a new pause does not restore
			// stale state.
			if (mAudioPlayerState != null) {
				mAudioPlayer.restoreInstanceState(mAudioPlayerState);
				mAudioPlayerState = null;
			}

			// Restored players are built directly, not through createSoundEffectPlayer, so they
			// get no completion listener; they stay in the list until onPause or
			// onVerticalUnselected destroys them.
			for (Bundle soundEffectPlayerBundle : mSoundEffectPlayerStates) {
				AlvavexMediaPlayer soundEffectPlayer = new AlvavexMediaPlayer(getActivity(),
						AlvavexMediaPlayer.NO_ID);

				soundEffectPlayer.restoreInstanceState(soundEffectPlayerBundle);
				mSoundEffectPlayers.add(soundEffectPlayer);
			}
			mSoundEffectPlayerStates.clear();

			// Covers a vertical that became selected before it resumed, such as after recreation,
			// without running onVerticalSelected twice.
			if (!mVerticalSelectionTriggered) {
				onVerticalSelected();
			}
		}

		// Cleared on every resume, so returning from fullscreen media allows one fullscreen block
		// to auto-start again.
		mReturningFromFullscreen = false;
		super.onResume();

		if (mVertical != null) {
	        mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
	            @Override
	            public void visit(AbstractBlockItem blockItem) {

	                if (HtmlBlock.class.isInstance(blockItem)) {
	                    HtmlBlock aHtmlBlock = (HtmlBlock) blockItem;
	                    aHtmlBlock.onResume();

	                } else if (PanoramaBlock.class.isInstance(blockItem)) {

	                    PanoramaBlock panoramaBlock = (PanoramaBlock) blockItem;
	                    panoramaBlock.onResume();

	                } else if (AdBlock.class.isInstance(blockItem)) {
	                    AdBlock adBlock = (AdBlock) blockItem;
	                    if (adBlock.getType().equals("admarvel")) {
	                        adBlock.onResume();
	                    } else if (adBlock.getType().equals("googleadmob")) {
	                        adBlock.onResume();
	                    }
	                }

	            }
	        });
		}
        // delete the shared vertical's folder
		if (mDeleteSharePath != null) {
			File file = new File(mDeleteSharePath);
			if (file.exists()) {
				String path = FilenameUtils.getPath(file.getPath());
				final File downloadsDir = new File(path);
				if (downloadsDir.exists()) {
					try {
						FileUtils.deleteDirectory(downloadsDir);
					} catch (IOException e) {
						e.printStackTrace();
						LogUtils.e("VerticalFragment", e.getMessage());
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mVertical == null) {
			return;
		}

		mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
			@Override
			public void visit(AbstractBlockItem blockItem) {

				if (MediaBlock.class.isInstance(blockItem)) {
					MediaBlock mBlock = (MediaBlock) blockItem;
					// Relies on the view still existing at onStop, which holds because
					// onDestroyView comes later.
					AlvaVexVideoView v = (AlvaVexVideoView) getView().findViewById(mBlock.getViewId());
					if (v != null && v.isPlaying() && !ConfigPrefs.getInstance(getContext()
							.getApplicationContext()).isPlayBackgroundVideoEnabled()) {
						v.pause();
					}
					if (mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_AUDIO && !mBlock.isAddToPlayList()) {
						VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mBlock,
								"pause", mVertical.getVerticalId(), mIssueGuid);
					}
				}
			}
		});
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mVertical == null) {
            return;
        }

        outState.putBoolean(SELECTION_TRIGGERED, mVerticalSelectionTriggered);
        outState.putBoolean(WAS_SELECTED, mVerticalWasSelected);
        outState.putBoolean(RETURN_FROM_EXT_MEDIA, mReturningFromFullscreen);
        // The layout orientation saved here is compared in onViewCreated with the new
        // configuration orientation to detect a rotation.
        outState.putInt(ORIENTATION, mVertical.getLayoutOrientation());
        outState.putInt(CHECK_PREVIEW, 0);

        // The slide's sync id is saved rather than its id, so the other layout can select its
        // matching slide by that id after rotation.
        if (mVertical.isDualLayout() && mDeckViewPager != null && mDeckViewPager.getCurrentSlide() != null) {
            outState.putString(SELECTED_SLIDE_ID, mDeckViewPager.getCurrentSlide().getSyncSlideId());
        }

        outState.putStringArrayList(MEDIA_PLAYED_ISSUE_LIST, mHasPlayedOnceIssueList);
        outState.putStringArrayList(MEDIA_PLAYED_VERTICAL_LIST, mHasPlayedOnceVerticalList);

        // The live player is saved when the orientation is valid and the player was set up;
        // otherwise any parked state is copied so that it is not lost over recreation.
        if (!mInvalidOrientation && mAudioPlayer.isInitialized()) {
            mAudioPlayer.saveInstanceState(outState);

        } else if (mAudioPlayerState != null) {
            AlvavexMediaPlayer.copyInstanceState(mAudioPlayerState, outState, mPosition);
        }

        for (Map.Entry<String, VideoState> videoState : mVideoStates.entrySet()) {
            outState.putBoolean(videoState.getKey() + "_playing", videoState.getValue().playing);
        }
    }

	/**
	 * Only the vertical at the event's position reacts, and removes the sticky event so that it is
	 * not delivered again on a later registration.
	 */
	public void onEventMainThread(ScrollToBlockEvent event) {
		if (mPosition != event.mPosition) {
			return;
		}
		EventBus.getDefault().removeStickyEvent(event);
		scrollToBlock(event.mBlockID, event.mAction);
	}

	/**
	 * Each HTML block of this vertical is refreshed when the search page is shown; hiding it does
	 * nothing.
	 */
	public void onEventMainThread(final SearchPageEvent event) {

		if(event.show && mVertical != null) {
					mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
						@Override
						public void visit(AbstractBlockItem blockItem) {

						if (HtmlBlock.class.isInstance(blockItem)) {
							HtmlBlock htmlBlock = (HtmlBlock) blockItem;
							htmlBlock.refreshView();
						}
					}
				});
		}
	}


	/**
	 * Scrolls to the slide with given id
	 * @param slideId slideId for the target id. May also be one of
	 *            <li> $slide-first
	 *            <li> $slide-last
	 *            <li> $slide-next
	 *            <li> $slide-previous
	 * @return true if slide with given slideId was found. False otherwise
	 */
	public boolean scrollToSlide(String slideId) {
		// Returns false without a parsed vertical, an active deck or a pager.
		if (mVertical == null || mVertical.getActiveDeck() == null || mDeckViewPager == null) {
			return false;
		}

		// The four special names always return true, even when the pager cannot move further;
		// whether an out-of-range index such as -1 or count is clamped depends on
		// DeckViewPager.setCurrentItem.
		if ("$slide-first".equals(slideId)) {
			mDeckViewPager.setCurrentItem(0);
			return true;
		} else if ("$slide-last".equals(slideId)) {
			mDeckViewPager.setCurrentItem(mDeckViewPager.getCount() - 1);
			return true;
		} else if ("$slide-next".equals(slideId)) {
			mDeckViewPager.setCurrentItem(mDeckViewPager.getCurrentItem() + 1);
			return true;
		} else if ("$slide-previous".equals(slideId)) {
			mDeckViewPager.setCurrentItem(mDeckViewPager.getCurrentItem() - 1);
			return true;
		}

		// A linear search; the first slide whose id matches exactly is selected.
		ArrayList<Slide> thelist = mVertical.getActiveDeck().getSlideList();
		for (int i = 0; i < thelist.size(); i++) {
			Slide s = thelist.get(i);

			if (s.getId().equals(slideId)) {
				mDeckViewPager.setCurrentItem(i);
				return true;
			}
		}

		return false;
	}

	/**
	 * Scrolls to the slide at the given index
	 * @return true if the deck has a slide at the given index. False otherwise
	 */
	public boolean scrollToSlide(@IntRange(from = 0) int index) {
		// Only an index below the pager's count is accepted; the IntRange annotation documents
		// that negative values are not expected.
		if (mVertical != null && mVertical.getActiveDeck() != null && mDeckViewPager != null
				&& mDeckViewPager.getCount() > index) {
			mDeckViewPager.setCurrentItem(index);
			return true;
		}
		return false;
	}

	/**
	 * Scrolls the given scrollTo value in the tower
	 */
	public void scrollToTowerBlock(String scrollTo) {
		// Scrolls by whole tower heights: the value is read as a 1-based page number times the
		// tower view's bottom edge, so "3" with a bottom of 1200 scrolls to 2400. A non-numeric
		// value throws NumberFormatException from Integer.parseInt.
		View view= getView();
		TowerScrollView towerView = (TowerScrollView) view.findViewById(R.id.TowerView);
		if (towerView != null) {
			int towerToPx = towerView.getBottom();
			int scrollPosition = (Integer.parseInt(scrollTo) - 1) * towerToPx;
			towerView.scrollTo(0, scrollPosition);
		}
	}

	public void scrollToBlock(String blockId) {
		scrollToBlock(blockId, null);
	}

	/**
	 * Scrolls to the block with given id. Jumps to the position of the block on the deck view or in the tower
	 * @param blockId any block ID or one of "$top" or "$bottom"
	 * @param action The click action
	 */
	public void scrollToBlock(String blockId, String action) {
		// Requires a created view, and for "$bottom" an existing tower; the deck pager is used
		// without a null check.
		TowerScrollView towerView = (TowerScrollView) getView().findViewById(R.id.TowerView);

		if (blockId.equals("$top")) {
			mDeckViewPager.setCurrentItem(0);

			if (towerView != null) {
				View child = towerView.getChildAt(0);
				// A content child with zero height has not been laid out yet, so a pending scroll
				// is recorded and applied by the tower later, in addition to the direct scroll.
				if (child != null && child.getHeight() == 0) {
					towerView.setPendingScroll(0);
				}

				towerView.scrollTo(0, 0);
			}
		} else if (blockId.equals("$bottom")) {
			mDeckViewPager.setCurrentItem(mDeckViewPager.getCount() - 1);
			// Selects the last slide and scrolls the tower to its end.
			towerView.fullScroll(View.FOCUS_DOWN);
		}
		else {
            // A block in the click reference map opens its popup first, then the deck and tower
            // are still searched for the same id.
            Block block = mVertical.getClickReferenceHashMap().get(blockId);

            if (block != null) {
                handlePopupEvent(blockId, action);
            }

			// Search through the slides for the blockId
			ArrayList<Slide> thelist = mVertical.getActiveDeck() != null
					? mVertical.getActiveDeck().getSlideList() : new ArrayList<Slide>();
			// The first slide that holds a block with this id is selected, its jump action runs,
			// and the tower is not searched.
			boolean foundInSlide = false;
			for (int k = 0; k < thelist.size(); k++) {
				Slide slide = thelist.get(k);

				for (Block b_ : slide.getBlockList()) {
					if (b_.getId() != null && b_.getId().equals(blockId)) {
						mDeckViewPager.setCurrentItem(k);
						foundInSlide = true;
						VerticalActionHandler.handleJumpLinkAction(b_, action);
						break;
					}
				}

				if (foundInSlide) break;
			}

            // if not found in slide, search in tower and scroll to (and trigger) the tower block
			if (!foundInSlide && mVertical.getActiveTower() != null) {
                ArrayList<Block> blocks = mVertical.getActiveTower().getBlockList();

				for (Block b_ : blocks) {
					if (b_.getId() != null && b_.getId().equals(blockId)) {
                        // The tower target is the block's computed top minus the border height;
                        // for example, a top of 2500 with a border of 40 gives 2460.
                        int scrollPosition = b_.getCalculatedTopMargin() - mIssueBorder.mBorderHeight;
						View child = towerView.getChildAt(0);
						// If the target lies beyond the content's current height, it cannot be
						// scrolled to yet, so it becomes a pending scroll; with content 2000 high,
						// 2460 is stored as pending.
						if (child != null && scrollPosition > towerView.getChildAt(0).getHeight()) {
						        towerView.setPendingScroll(scrollPosition);
                        } else {
							towerView.scrollTo(0, scrollPosition);
						}
                        VerticalActionHandler.handleJumpLinkAction(b_, action);
						break;
					}
				}
			}
		}
	}

	/**
	 * Scrolls the tower to a searched block and highlights it if enabled. Doesn't allow popups to open.
	 */
	public void scrollToSearchedBlock(int x, int y, int x1, int y1, int height) {

		// Search coordinates come in issue units and are scaled to pixels with the same factor as
		// the layout; for example, 200 at a factor of 1.5 becomes 300.
		int scaledX = Math.round(x * mScaleFactor);
		int scaledY = Math.round(y * mScaleFactor);
		int scaledX1 = Math.round(x1 * mScaleFactor);
		int scaledY1 = Math.round(y1 * mScaleFactor);
		int scaledHeight = Math.round(height * mScaleFactor);
		// The scroll target is the scaled x1 minus the scaled y1; with 900 and 300 it is 600.
		int scrollPosition = scaledX1 - scaledY1;

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceHeight = metrics.heightPixels;

        // A target smaller than the screen height keeps the tower at the top; larger targets
        // scroll there, plus the border height when the deck has more than one slide.
        if (deviceHeight > scrollPosition) {
            if (mTowerScrollView != null) mTowerScrollView.scrollTo(0, 0);
        }
		else if (mTowerScrollView != null) {

            // On Both Deck and Tower View
            if (mDeckViewPager != null && mDeckViewPager.getCount() > 1) {
                scrollPosition += mIssueBorder.mBorderHeight;
				mTowerScrollView.scrollTo(0, scrollPosition);
			}
            // On only Tower View
            else {
				mTowerScrollView.scrollTo(0, scrollPosition);
			}
		}

        ConfigPrefs prefs = ConfigPrefs.getInstance(getContext().getApplicationContext());
        // The highlight is drawn only when the configuration enables it, using the scaled x and y,
        // the scroll target and the scaled height.
        if (prefs.isHighlightSearchBlockEnabled()) highlightBlock(scaledX, scaledY, scrollPosition, scaledHeight);
    }

	/**
	 * The arguments pass straight through in order, so addHighlightBlock receives y as its x1 and
	 * x1 as its y: the layout's width becomes y - x, its top margin x1 and its height the given
	 * height.
	 */
	public void highlightBlock(int x, int y, int x1, int height) {
		removeHighlightedBlock();
        addHighlightBlock(x, y, x1, height);
    }

	/**
	 * Hides the layout and detaches it from the tower content; it is safe to call when nothing is
	 * highlighted.
	 */
	public void removeHighlightedBlock() {
		if (mTowerContentView != null && mHighlightBlockLayout != null) {
            mHighlightBlockLayout.setVisibility(View.GONE);
            mTowerContentView.removeView(mHighlightBlockLayout);
        }
	}

	/**
	 * On double tap at this position, toggles the tower's visibility when the vertical allows
	 * double tap and has a deck, then resets the deck's alpha to match the new state.
	 */
	public void onEventMainThread(DoubleTapEvent event) {
		if (mPosition != event.mPosition) {
			return;
		}

		if (!mVertical.isDoubleTapEnabled() || mVertical.getActiveDeck() == null) {
			return;
		}

		if (mTowerScrollView == null) {
			return;
		}

		// Read before the toggle, so true means the tower is about to be hidden.
		boolean isVisible = mTowerScrollView.getVisibility() != ScrollView.INVISIBLE;

		// While a search highlight is showing, the tower is not toggled, but the alpha below is
		// still updated.
		if (mHighlightBlockLayout == null || mHighlightBlockLayout.getVisibility() != View.VISIBLE) {
            mTowerScrollView.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        }

		if (!mVertical.hasKnockback() || mDeckViewPager == null) {
			return;
		}

		float alpha;
		// For example, scrollY = 400 and height 1600 give 0.5; a knockback alpha of 0.6 then gives
		// 0.3, which the clamp raises to 0.4.
		alpha = ((2 * mTowerScrollView.getScrollY()) / ((float) mIssueSize.mIssueHeight));
		float knockbackAlpha = mKnockbackAlpha * (1.0f - alpha);
		if (knockbackAlpha < 1 - mKnockbackAlpha) {
			knockbackAlpha = 1 - mKnockbackAlpha;
		}
		// A hidden tower leaves the deck fully opaque; a shown tower gets the knockback-based
		// alpha.
		mDeckViewPager.setAlpha(isVisible ? 1.0f : knockbackAlpha);
	}

	/**
	 * Moves the deck at this position for a transition: a null transition returns to the first
	 * slide, otherwise the deck goes to the slide named as the target.
	 */
	public void onEventMainThread(TransitionEvent transitionEvent) {
		if (mPosition != transitionEvent.mPosition) {
			return;
		}

		LogUtils.d("VerticalFragment", "TransitionEvent received!");

		if (transitionEvent.mTransition == null) {
			LogUtils.d("VerticalFragment", "Empty TransitionEvent!");

			// The pager is reset to slide 0 with a default Transition if it is not there or is
			// still moving.
			if (mDeckViewPager.getCurrentItem() != 0 || mDeckViewPager.isTransitioning()) {
				LogUtils.d("VerticalFragment", "Changing to view 0!");
				mDeckViewPager.setCurrentItem(0, new Transition());
			}

		} else {
			Deck d = mVertical.getActiveDeck();

			if (d != null) {
				ArrayList<Slide> thelist = d.getSlideList();
				int pos = 0;
				// The last slide whose id matches the target, ignoring case, wins; with no match,
				// pos stays 0 and the first slide is used.
				for (int i = 0; i < thelist.size(); i++) {
					Slide s = thelist.get(i);

					if (s.getId().equalsIgnoreCase(transitionEvent.mTransition.getTarget())) {
						pos = i;
					}
				}
				LogUtils.d("VerticalFragment", "not empty, changing to position " + pos);
				mDeckViewPager.setCurrentItem(pos, transitionEvent.mTransition);
			}
		}
	}

	/**
	 * False when no vertical was parsed.
	 */
	public boolean isDualLayout() {
		return mVertical != null ? mVertical.isDualLayout() : false;
	}

	/**
	 * Every registered vertical sees this sticky event: the matching one, by position and issue
	 * guid, becomes selected, and the others run onVerticalUnselected only if they were selected.
	 */
	public void onEventMainThread(VerticalSelectedEvent event) {
		if (event.mPosition != mPosition
				|| !this.mIssueGuid.equals(event.mIssueGUID)) {
			if (mVerticalIsSelected) {
				mVerticalIsSelected = false;
				onVerticalUnselected();
			}

		} else {
			// Only the matching vertical removes the sticky event, so verticals that register
			// later still receive it and learn they are not selected.
			EventBus.getDefault().removeStickyEvent(event);
			// onVerticalSelected runs only on the change from unselected to selected; an invalid
			// orientation never becomes selected.
			boolean gotSelected = !mInvalidOrientation && !mVerticalIsSelected;
			mVerticalIsSelected = !mInvalidOrientation;
			if (gotSelected)
				onVerticalSelected();
			// For reviewer users this position is saved, and the overlay is hidden if any saved
			// position equals it; otherwise it stays visible.
			if (mLoginPreferences.getUserRole() != null && mLoginPreferences.isNotAlvaVexUser()) {
				ReviewerPreferences.saveVerticalIds(String.valueOf(mPosition));
				if (mOverlayVerticalView != null && !ReviewerPreferences.getVerticalPositions().isEmpty()) {
					// The loop sets VISIBLE for each non-matching entry and stops at the first
					// match with GONE, so the result depends only on whether any entry matches.
					for (String verticalPosition : ReviewerPreferences.getVerticalPositions()) {
						if (Integer.parseInt(verticalPosition) == mPosition) {
							mOverlayVerticalView.setVisibility(View.GONE);
							break;
						} else {
							mOverlayVerticalView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
        // remove highlighted block
        removeHighlightedBlock();
    }

	/**
	 * Starts the visible item of a slideshow and pauses the others. It is called directly from the
	 * slide methods and also through the bus, so every vertical may receive each event.
	 */
	public void onEventMainThread(SlideShowVisibilityEvent event) {

        // Only handle slide shows that belong to this vertical
        boolean isThisVertical[] = { false };
        // Compares block identity across all blocks, so only the vertical that owns this slideshow
        // acts; the one-element array lets the anonymous visitor set the flag.
        mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem blockItem) {
                if (blockItem == event.getSlideShowBlock())
                    isThisVertical[0] = true;
            }
        });

        if (!isThisVertical[0])
            return;

		View container = event.getContainer();
		// Without a container view, neither starting nor pausing happens.
		if (container == null) {
			return;
		}

		List<Block> blocks = event.getSlideShowBlock().getBlocks();

		// Start the new slide and pause the others
		Block visibleBlock = null;
		// An index outside the block list, such as the -1 sent from onSlideUnselected, selects no
		// block, so every item is paused below.
		if (event.getVisibleItem() >= 0 && event.getVisibleItem() < blocks.size()) {
			visibleBlock = blocks.get(event.getVisibleItem());

			// The visible item's clickable areas, media and HTML blocks are started with the same
			// rules as onSlideSelected, including the played-once lists and the fullscreen guard.
			for (AbstractBlockItem blockItem : visibleBlock.getBlockItemList()) {
				if (ClickableAreaBlock.class.isInstance(blockItem)) {
					ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
					if (clickableAreaBlock.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
						clickableAreaBlock.trigger(getActivity());
					}
				}
                else if (MediaBlock.class.isInstance(blockItem)) {

                    MediaBlock mediaBlock = (MediaBlock) blockItem;

                    if (mediaBlock.getAutoStart() != 0) {
                        if (mediaBlock.getMediaType() == MediaBlock.MEDIA_TYPE_SOUNDEFFECT) {
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), createSoundEffectPlayer(), mediaBlock,
                                    "play", mVertical.getVerticalId(), mIssueGuid);
                            continue;
                        }
                        if (mediaBlock.getMediaType() == MediaBlock.MEDIA_TYPE_FULLSCREEN) {
                            if (mReturningFromFullscreen)
                                continue;
                            mReturningFromFullscreen = true;
                        }
                        if (mediaBlock.getAutoStart() == 4) {
                            if (mHasPlayedOnceIssueList.contains(mediaBlock.getId()))
                                continue;
                            else
                                mHasPlayedOnceIssueList.add(mediaBlock.getId());
                        }
                        if (mediaBlock.getAutoStart() == 3) {
                            if (mHasPlayedOnceVerticalList.contains(mediaBlock.getId()))
                                continue;
                            else
                                mHasPlayedOnceVerticalList.add(mediaBlock.getId());
                        }

                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mediaBlock,
                                "play", mVertical.getVerticalId(), mIssueGuid);

                    }
                    else {
                        AlvaVexVideoView v = (AlvaVexVideoView) getView().findViewById(mediaBlock.getViewId());

                        if (v != null) {
                            VideoState video = mVideoStates.get(mediaBlock.getId());
                            if (video != null && video.playing && !v.isPlaying()) {
                                v.start();
                            }
                        }
                    }
                }
                else if (HtmlBlock.class.isInstance(blockItem)) {
                    HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                    htmlBlock.notifyInView(true);
                    AlvaVexSingletonManager.getInstance().setPosition(mPosition);

                }
			}
		}

		// Pause and reset the others
		for (Block block : blocks) {
			// The visible block is compared by identity and skipped; every other item's inline
			// videos record their playing state and are paused, and its HTML blocks are told they
			// are out of view.
			if (block == visibleBlock)
				continue;

			for (AbstractBlockItem blockItem : block.getBlockItemList()) {
				if (MediaBlock.class.isInstance(blockItem)) {
					MediaBlock mBlock = (MediaBlock) blockItem;

					if (mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_INLINE) {
						AlvaVexVideoView v = (AlvaVexVideoView) getView().findViewById(
								mBlock.getViewId());

						if (v != null) {
							VideoState video = new VideoState();
							video.playing = v.isPlaying();
							mVideoStates.put(mBlock.getId(), video);
						}
						// The pause uses the event's container view rather than getView.
						VerticalActionHandler.handleMediaAction(getActivity(), container, mAudioPlayer, mBlock,
								"pause", mVertical.getVerticalId(), mIssueGuid);
					}
				}
				else if (HtmlBlock.class.isInstance(blockItem)) {
                    HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                    htmlBlock.notifyInView(false);

                }
			}
		}
	}

    /**
     * Acts only on pause events: every playing inline video of this vertical is paused; events
     * without the pause flag are ignored.
     */
    public void onEventMainThread(final InlineVideoEvent event) {
		if (!event.mPause) {
			return;
		}

		if (mVertical == null) {
			return;
		}

        mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem blockItem) {

                if (MediaBlock.class.isInstance(blockItem)) {
                    MediaBlock mBlock = (MediaBlock) blockItem;
                    if (mBlock.getMediaType() == MediaBlock.MEDIA_TYPE_INLINE) {
                        AlvaVexVideoView v = (AlvaVexVideoView) getView().findViewById(mBlock.getViewId());
                        if (v != null && v.isPlaying()) {
                            v.pause();
                        }
                    }
                }
            }
        });
	}

	/**
	 * On show, the first vertical to handle the event while the handler has no vertical id claims
	 * it and starts its auto-play slideshows. After that, only the vertical whose id matches
	 * repeats the start.
	 */
	public void onEventMainThread(SlideShowObjectStateEvent event) {
		if (event.show) {
			if (mVertical == null) {
				return;
			}

			if (SlideShowObjectStateHandler.getInstance().getVerticalId() == null) {
				for (Slide slide : mVertical.getActiveDeck().getSlideList()) {
					for (Block block : slide.getBlockList()) {
						for (AbstractBlockItem blockItem : block.getBlockItemList()) {
							if (SlideShowBlock.class.isInstance(blockItem)) {
								SlideShowBlock sBlock = (SlideShowBlock) blockItem;
								if (sBlock.isAutoPlay()) {
									sBlock.start();
								}
							}

						}
					}
				}
				// Stored after the start, so another vertical handling the same event afterwards
				// takes the id-matching path only if its id is the same.
				SlideShowObjectStateHandler.getInstance().setVerticalId(mVertical.getVerticalId());
			} else if (mVertical.getVerticalId().equals(
					SlideShowObjectStateHandler.getInstance().getVerticalId())) {
				for (Slide slide : mVertical.getActiveDeck().getSlideList()) {
					for (Block block : slide.getBlockList()) {
						for (AbstractBlockItem blockItem : block.getBlockItemList()) {
							if (SlideShowBlock.class.isInstance(blockItem)) {
								SlideShowBlock sBlock = (SlideShowBlock) blockItem;
								if (sBlock.isAutoPlay()) {
									sBlock.start();
								}
							}

						}
					}
				}
			}
		}
	}

	public String getCurrentSlideId() {
		return mCurrentSlideId;
	}

	/**
	 * Passes a creator so that the popup handler can ask for tracked sound-effect players on
	 * demand, sharing the main audio player for other media.
	 */
	public void handlePopupEvent(String blockId, String action) {
		VerticalActionHandler.SoundEffectPlayerCreator soundEffectPlayerCreator = new VerticalActionHandler.SoundEffectPlayerCreator() {
			@Override
			public AlvavexMediaPlayer createPlayer() {
				return createSoundEffectPlayer();
			}
		};

		VerticalActionHandler.handlePopupAction(getActivity().getSupportFragmentManager(),
				getActivity(), mAudioPlayer, soundEffectPlayerCreator,
				getView(), mVertical, blockId, action, mIssueGuid);
	}

	/**
	 * Popup, media and trigger links (popup://, media://, trigger://) act on the selected vertical.
	 */
	public void onEventMainThread(PopupEvent event) {
		// Only the selected vertical with a view handles popup links, so the same event posted to
		// every registered fragment acts once.
		if (mVerticalIsSelected && mVertical != null && getView() != null && event.mPopup != null) {
			handlePopupEvent(event.mPopup, event.mAction);
		}
	}

	public void onEventMainThread(MediaEvent event) {
		// Same filter as popups: only the selected vertical with a view handles media links.
		if (mVerticalIsSelected && mVertical != null && getView() != null && event.mMediaId != null) {
			handleMediaEvent(event.mMediaId, event.mAction);
		}
	}

	public void onEventMainThread(TriggerEvent event) {
		// Unlike popups and media, triggers do not require a view.
		if (mVerticalIsSelected && mVertical != null && event.mTriggerId != null) {
			handleTriggerEvent(event.mTriggerId);
		}
	}

	/**
	 * Triggers the action defined in the given action block.
	 */
	public void handleTriggerEvent(String id) {
		VerticalActionHandler.handleTriggerAction(getActivity(), mVertical, id);
	}

    /**
     * Finds the block that holds the media id, then runs the action on the matching media block:
     * sound effects get a new tracked player, and all other types use the shared audio player.
     */
    public void handleMediaEvent(String id, String action) {
        LogUtils.d("VerticalFragment", "handleMediaEvent(" + id + ", " + action + ")");

        // An id that is not in the media reference map does nothing.
        Block block = mVertical.getMediaReferenceHashMap().get(id);
        if (block != null) {
            for (AbstractBlockItem blockItem : block.getBlockItemList()) {
                if (MediaBlock.class.isInstance(blockItem)) {
                    MediaBlock mediaBlock = (MediaBlock) blockItem;
                    if (mediaBlock.getId().equals(id)) {
                        if (mediaBlock.getMediaType() == MediaBlock.MEDIA_TYPE_SOUNDEFFECT) {
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), createSoundEffectPlayer(), mediaBlock,
                                    action, mVertical.getVerticalId(), mIssueGuid);
                        } else {
                            if (mediaBlock.getMediaType() == MediaBlock.MEDIA_TYPE_FULLSCREEN) {
                                // A second fullscreen request while the guard is set returns from
                                // the whole method, skipping any remaining items.
                                if (mReturningFromFullscreen)
                                    return;
                                mReturningFromFullscreen = true;
                            }
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mAudioPlayer, mediaBlock,
                                    action, mVertical.getVerticalId(), mIssueGuid);
                        }
                    }
                }
			}
		}
	}

	/**
	 * Adds without a duplicate check, so the same id can appear more than once; contains checks
	 * are unaffected.
	 */
	public void addItemHasPlayedOnceIssueList(String id) {
		mHasPlayedOnceIssueList.add(id);
	}

	public void addItemHasPlayedOnceVerticalList(String id) {
		mHasPlayedOnceVerticalList.add(id);
	}

	/**
	 * Returns the live list, so changes by the caller affect the autoStart 4 check directly.
	 */
	public ArrayList<String> getHasPlayedOnceIssueList() {
		return mHasPlayedOnceIssueList;
	}

	public ArrayList<String> getHasPlayedOnceVerticalList() {
		return mHasPlayedOnceVerticalList;
	}

	/**
	 * Each call creates a new player without a fixed position id and tracks it in
	 * mSoundEffectPlayers, so onPause can save it and onVerticalUnselected can destroy it.
	 */
	public AlvavexMediaPlayer createSoundEffectPlayer() {

		final AlvavexMediaPlayer soundEffectPlayer = new AlvavexMediaPlayer(getActivity(),
				AlvavexMediaPlayer.NO_ID);

		soundEffectPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				// A finished effect removes itself from the list, so it is neither saved nor
				// restored later.
				mSoundEffectPlayers.remove(soundEffectPlayer);
			}
		});

		mSoundEffectPlayers.add(soundEffectPlayer);
		return soundEffectPlayer;
	}

	public AlvavexMediaPlayer getAudioPlayer() {
		return mAudioPlayer;
	}

	public int getLayoutOrientation() {
		// Falls back to ORIENTATION_UNDEFINED when no vertical was parsed.
		return mVertical != null ? mVertical.getLayoutOrientation() : Configuration.ORIENTATION_UNDEFINED;
	}

	public String getVerticalName() {
		return mVerticalName;
	}

	public int getPosition() {
		return mPosition;
	}

	public String getVerticalId() {
		// Requires a parsed vertical; it is called from the bookmark, favourites and selection
		// paths, which run only after onCreateView set mVertical.
		return mVertical.getVerticalId();
	}

	/**
	 * Reflects mVerticalIsSelected, which only the VerticalSelectedEvent handler changes.
	 */
	public boolean isSelected() {
		return mVerticalIsSelected;
	}

}
