/*
 * Shows the issue's table-of-contents vertical in a dialog, with a deck pager and, if present, a
 * tower scroll view. The dialog size comes from the stored TOC size. If either stored dimension is
 * negative, it is measured instead: the vertical is parsed once, block and slide sizes are summed,
 * and the result is capped at 90% of the screen. The size is then multiplied by a scale factor
 * derived from the issue size and the display. The vertical is parsed a second time to build the
 * views. Between onStart and onStop the fragment is registered on EventBus, and any JumpEvent
 * dismisses it.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.DeckAdapter;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;
import com.alvavex.svenbenny.mibkit.views.VerticalView;

import de.greenrobot.event.EventBus;

import org.xml.sax.SAXException;

/**
 * Generates an issue table of contents from a given issue instance or path.
 */
public class TableOfContentFragment extends DialogFragment {
  /**
   * Largest share of the screen height and width the measured TOC may take before scaling.
   */
  public static final float DEFAULT_TOC_HEIGHT_PERCENTAGE = 0.9f;
  public static final float DEFAULT_TOC_WIDTH_PERCENTAGE = 0.9f;

  public static final String TOC_KEY = "toc";
  public static final String ISSUE_SIZE_KEY = "issue_size";
  public static final String GUID_KEY = "guid";
  public static final String PATH_KEY = "path";
  public static final String IS_COMPACT_KEY = "compact";
  public static final String VERSION_KEY = "version";
  public static final String TOC_SIZE_KEY = "toc_size";

  public static final String LOG_TAG = TableOfContentFragment.class.getSimpleName();


  /**
   * Generate a new instance of the TableOfContentsFragment class.
   *
   * @param issue
   *          an instance of the MIBIssue class
   *
   * @return a TableOfContentsFragment instance
   */
  public static TableOfContentFragment newInstance(MIBIssue issue) {
    TableOfContentFragment tableOfContentsFragment = new TableOfContentFragment();
    // The style is set at creation, before the dialog exists, so onCreateDialog builds it untitled
    // with the TOC style.
    tableOfContentsFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TOCDialogStyle);
    Bundle args = new Bundle();
    args.putParcelable(TOC_KEY, issue.getTOC());
    // The IssueSize constructor takes height first, then width.
    args.putParcelable(ISSUE_SIZE_KEY, new IssueSize(issue.getIssueHeight(), issue.getIssueWidth()));
    args.putParcelable(TOC_SIZE_KEY, new IssueSize(issue.getTocHeight(), issue.getTocWidth()));
    args.putString(GUID_KEY, issue.getIssueGUID());
    args.putString(PATH_KEY, issue.getMIBPath());
    args.putString(VERSION_KEY, issue.getVersion());
    args.putBoolean(IS_COMPACT_KEY, issue.isVerticalsCompact());
    tableOfContentsFragment.setArguments(args);
    return tableOfContentsFragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Sets the open and close animations, makes the window transparent so only the vertical shows,
    // and lets a touch outside close the dialog.
    dialog.getWindow().getAttributes().windowAnimations = R.style.TOCAnimationStyle;
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    final Bundle args = getArguments();
    final int deviceOrientation = getResources().getConfiguration().orientation;
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

    // The file-path
    final String path = args.getString(PATH_KEY);

    // The TOC element
    VerticalListElement tocElement = args.getParcelable(TOC_KEY);
    // A path to the vertical.xml file
    String tocPath = new StringBuilder().append(path).append("/verticals/")
        .append(tocElement.getLink())
        .append("/vertical.xml")
        .toString();
    // Holds the vertical
    Vertical tocVertical;

    // Calculate the scalefactor based on the issue size
    float scaleFactor = RenderUtils.calcScaleFactor(displayMetrics, (IssueSize) args.getParcelable(ISSUE_SIZE_KEY));

    // Calculate the tocSize
    IssueSize tocSize = args.getParcelable(TOC_SIZE_KEY);
    // A negative height or width means no TOC size was stored, so it is measured from the
    // vertical. Otherwise the stored values are used as they are and only scaled below.
    if (tocSize.mIssueHeight < 0 || tocSize.mIssueWidth < 0) {

      // Parse the vertical
      try {
        tocVertical = VerticalParser.parse(tocPath, deviceOrientation,
            false, scaleFactor, path,
            args.getString(GUID_KEY));
      } catch (SAXException e) {
        e.printStackTrace();
        tocVertical = null;
      }

      // Return if vertical is null
      if (tocVertical == null) {
        // Returning null from onCreateView leaves the dialog without a content view.
        return null;
      }

      int tocTowerHeight = 0;
      int maxWidth = 0;

      // Loop tower blocks only if there is an active tower
      if (tocVertical.getActiveTower() != null) {
        for (Block block : tocVertical.getActiveTower().getBlockList()) {

          // Check for overlay blocks before adding
          if (block.getHangOffset() == -1) {
            tocTowerHeight += block.getHeight();
          }

          // Save width
          int blockWidth = block.getWidth();
          if (maxWidth < blockWidth) {
            maxWidth = blockWidth;
          }
        }
      }

      int tocDeckHeight = 0;
      // If there is an active deck
      if (tocVertical.getActiveDeck() != null) {
        for (Slide slide : tocVertical.getActiveDeck().getSlideList()) {

          // The deck height is the sum of the heights of all its slides, and every block on every
          // slide is checked for width.
          tocDeckHeight += slide.getHeight();

          for (Block block : slide.getBlockList()) {
            // Save width
            int blockWidth = block.getWidth();
            if (maxWidth < blockWidth) {
              maxWidth = blockWidth;
            }
          }
        }
      }

      int screenWidth = displayMetrics.widthPixels;
      int screenHeight = displayMetrics.heightPixels;
      int maxHeight;

      // The deck height is used when there is one, and a tower can only lower it. Example: deck
      // 1200 and tower 800 give 800; deck 0 and tower 800 give 800; deck 1200 and tower 0 give
      // 1200.
      if (tocDeckHeight > 0) {
        maxHeight = tocDeckHeight;
      } else {
        maxHeight = tocTowerHeight;
      }
      // A tower limits the height as well
      if (tocTowerHeight > 0) {
        maxHeight = Math.min(tocTowerHeight, maxHeight);
      }

      // Constrain
      tocSize.mIssueHeight = (int) (screenHeight * DEFAULT_TOC_HEIGHT_PERCENTAGE);
      // Example: a 2000-pixel-high screen caps the height at 1800, so min(800, 1800) keeps 800. A
      // 1000-pixel-wide screen caps the width at 900, so a 1200-wide block is cut to 900.
      tocSize.mIssueHeight = Math.min(maxHeight, tocSize.mIssueHeight);
      tocSize.mIssueWidth = (int) (screenWidth * DEFAULT_TOC_WIDTH_PERCENTAGE);
      tocSize.mIssueWidth = Math.min(maxWidth, tocSize.mIssueWidth);
    }

    // Scale the calculated tocSize
    IssueSize unscaledTocSize = tocSize;
    // The scale factor is applied to both the measured and the stored size. Example: 800 by 900 at
    // factor 1.5 becomes 1200 by 1350. The old object is kept only for the log line.
    tocSize = new IssueSize((int) (tocSize.mIssueHeight * scaleFactor), (int) (tocSize.mIssueWidth * scaleFactor));
    LogUtils.d(LOG_TAG,
        new StringBuilder("tocSize[").append(tocSize.mIssueWidth).append(",").append(tocSize.mIssueHeight)
            .append("] scaled from [").append(unscaledTocSize.mIssueWidth).append(",")
            .append(unscaledTocSize.mIssueHeight).append("] using scaleFactor: ")
            .append(scaleFactor).toString());

    // Parse the vertical again for display
    try {
      // Parsed again with the third argument true to build the model that is shown; a parse
      // failure here also returns no view.
      tocVertical = VerticalParser.parse(tocPath, deviceOrientation,
          true, scaleFactor, path,
          args.getString(GUID_KEY));
    } catch (SAXException e) {
      e.printStackTrace();
      return null;
    }

    // Inflate the dialog
    View rootView = inflater.inflate(R.layout.toc_dialog, container, false);

    // Find the vertical view
    VerticalView verticalView = (VerticalView) rootView.findViewById(R.id.verticalFrame);

    // Setup border
    IssueBorder issueBorder = new IssueBorder(displayMetrics, deviceOrientation,
        tocSize.mIssueHeight, tocSize.mIssueWidth);
    // Remove the border size
    issueBorder.mBorderHeight = 0;
    // With the border zeroed, the tower's top margin below is unchanged and the tower adapter lays
    // out its blocks with no border offset.
    issueBorder.mBorderWidth = 0;

    // Setup pager
    DeckViewPager pager = (DeckViewPager) verticalView.findViewById(R.id.deckViewPager);
    // The pager is marked as the TOC's and is given an adapter only when the vertical has an
    // active deck.
    pager.setTOC(true);
    if (tocVertical.getActiveDeck() != null) {
      pager.setAdapter(new DeckAdapter(tocVertical.getActiveDeck().getSlideList(),
          getActivity(), tocSize, scaleFactor));
    }

    // Add tower scroll view to display the tower
    Tower tocTower = tocVertical.getActiveTower();

    TowerScrollView towerScrollView = (TowerScrollView) verticalView.findViewById(R.id.TowerView);
    // HACK start
    towerScrollView.setTOC(true);
    // init runs even when there is no tower, before the view may be hidden below.
    towerScrollView.init(tocSize, args.getBoolean(IS_COMPACT_KEY),
        args.getString(GUID_KEY), 0.0f);

    if (tocTower != null) {
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) towerScrollView.getLayoutParams();
      params.topMargin += issueBorder.mBorderHeight;

      // The tower's height is the scaled TOC height, but never taller than the display.
      params.height = Math.min(displayMetrics.heightPixels, tocSize.mIssueHeight);
      towerScrollView.setLayoutParams(params);

      // Setup and populate the blocks
      TowerScrollAdapter towerScrollAdapter = new TowerScrollAdapter(getActivity(), scaleFactor,
          null, tocTower.getBlockList(), issueBorder, args.getString(VERSION_KEY, ""));

      // Inflate the tower
      TowerContentView tower = (TowerContentView) inflater.inflate(R.layout.tower, towerScrollView, false);
      tower.setTowerModel(tocTower);
      // The minimum height is the adapter's total block height, so the scroll view can reach every
      // block.
      tower.setMinimumHeight(towerScrollAdapter.getTotalHeight());
      towerScrollView.addView(tower);
      // set adapter
      towerScrollView.setAdapter(towerScrollAdapter);
    } else {
      // No tower. Hide the towerScrollView
      towerScrollView.setVisibility(View.GONE);
    }
    // HACK end

    FrameLayout.LayoutParams verticalParams = (FrameLayout.LayoutParams) verticalView.getLayoutParams();
    // The vertical view takes the scaled TOC size, which sets the visible size of the dialog
    // content.
    verticalParams.height = tocSize.mIssueHeight;
    verticalParams.width = tocSize.mIssueWidth;
    verticalView.setLayoutParams(verticalParams);

    return rootView;
  }

  /**
   * EventBus delivers this on the main thread, so dismissing the dialog here is allowed; any
   * JumpEvent closes the table of contents.
   */
  public void onEventMainThread(JumpEvent jumpEvent) {
    dismiss();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered in onStart and unregistered in onStop, so jump events only reach the dialog while
    // it is started.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {

    EventBus.getDefault().unregister(this);
    super.onStop();
  }
}
