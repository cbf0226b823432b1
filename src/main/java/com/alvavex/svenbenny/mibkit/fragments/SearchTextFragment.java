/*
 * Shows a full-screen dialog that searches the text files exported for an issue's verticals and
 * lists matching snippets with the hit highlighted. A submitted query of three or more characters
 * cancels any running SearchTextTask, clears the list and starts a new task. That task rebuilds
 * mSearchList on a background thread by calling showResults once per vertical, then binds the
 * results to the list on the UI thread. While a search runs, the activity's orientation is held to
 * its current family; it is released when the task finishes or when the close button cancels it.
 * Tapping a result posts a SearchJumpEvent carrying the result's path and dismisses the dialog,
 * and the result list is saved to and restored from instance state.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.SearchTextAdapter;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.SearchText;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.ConfigPrefs;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class SearchTextFragment extends DialogFragment {

  public static final String LOG_TAG = SearchTextFragment.class.getSimpleName();
  public static final String MIB_PATH = "mib_path";
  public static final String VERTICAL_LIST = "vertical_list";
  public static final String READ_MIB_BACKWARDS = "read_mib_backwards";

  public static final String SEARCHED_LIST = "searched_list";
  public String mMibPath;
  public SearchView mSearchView;
  public ArrayList<VerticalListElement> mVerticalList;
  public ArrayList<SearchText> mSearchList;
  /**
   * Latest search task, or null before the first search. cancelTask uses it to stop a search, and
   * the close button reads its status to tell whether the orientation lock is still held.
   */
  public SearchTextTask mFetchResults = null;
  public SearchTextAdapter mSearchTextAdapter;
  public ListView mListView;
  /**
   * Set in onAttach and cleared in onDetach; the task callbacks check it before touching the
   * activity's orientation or building an adapter.
   */
  public Activity mActivity = null;
  public boolean mReadMibBackwards;
  public RelativeLayout mLoadingSearchedResultsLayout;

  public SearchTextFragment() {

  }

  /**
   * Cancels a AsynchTask in case one is available.
   */
  private void cancelTask() {
    if (mFetchResults != null) {
      mFetchResults.cancel(true);
    }
  }

  /**
   * Clears the results from the search query.
   */
  private void clearResults() {
    // Removing the adapter empties the list view at once; doInBackground later replaces
    // mSearchList with a fresh list anyway.
    if (mSearchList != null && mSearchList.size() > 0) {
      mSearchList.clear();
    }
    mListView.setAdapter(null);
  }

  /**
   * Returns a new instance of the SearchTextFragment that displays search results from text.
   *
   * @param mibIssue
   *          instance of the MIBIssue class
   *
   * @return a SearchTextFragment instance
   */
  public static SearchTextFragment newInstance(MIBIssue mibIssue, boolean readMibBackwards) {
    // Inputs travel in the arguments bundle rather than the constructor, so they are still there
    // when the framework recreates the fragment; onCreateView reads them back under the same keys.
    SearchTextFragment searchTextFragment = new SearchTextFragment();
    Bundle args = new Bundle();
    args.putString(MIB_PATH, mibIssue.getMIBPath());
    args.putParcelableArrayList(VERTICAL_LIST, mibIssue.getVerticalList());
    args.putBoolean(READ_MIB_BACKWARDS, readMibBackwards);
    searchTextFragment.setArguments(args);
    return searchTextFragment;
  }

  /**
   * Shows results from a search after being parsed.
   *
   * @param verticalElement
   *          a vertical list element instance
   * @param s
   *          a string of characters
   */
  private void showResults(VerticalListElement verticalElement, String s) {

    // Scans the verticalsText folder for .txt files whose name, split on the separator, has this
    // element's link as its first part. The second and third parts go into the result id. Each
    // case-insensitive occurrence of s in the file's text adds one SearchText to mSearchList.
    File verticalsTextDirectory = new File(mMibPath + File.separator + "verticalsText");
    if (verticalsTextDirectory.exists()) {
      File[] verticalFiles = verticalsTextDirectory.listFiles();
      for (int i = 0; i < verticalFiles.length; i++) {
        File file = verticalFiles[i];
        if (file.isFile() && file.getName().endsWith(".txt")) {
          // Keeps only the part of the path after the last "/", which is the bare file name.
          int startIndex = file.toString().lastIndexOf("/") + 1;
          String fileName = file.toString().substring(startIndex);
          String fileNameWithOutExt = FilenameUtils.removeExtension(fileName);
          // the parts of the file name are separated by "m@g+"
          String[] strs = fileNameWithOutExt.split("m\\@g\\+");
          if (verticalElement.getLink().equals(strs[0])) {
            StringBuilder text = new StringBuilder();
            BufferedReader input;
            try {
              input = new BufferedReader(new FileReader(file));

              String lineText = null;

              // Lines are joined with no separator, so a match can span what were two lines in the
              // file.
              while ((lineText = input.readLine()) != null) {
                text.append(lineText);
              }
              input.close();
            } catch (IOException ioe) {
            }

            int mIndexValue = 0;
            while (true) {

              // Searches a lowercased copy from mIndexValue onward. Example: text "Hello hello"
              // and s "HELLO" give hits at 0 and 6, then -1 ends the loop.
              mIndexValue = text.toString().toLowerCase().indexOf(s.toLowerCase(), mIndexValue);
              if (mIndexValue == -1) {
                break;
              }
              // The highlighted piece is cut from the original text, so the snippet keeps the
              // file's own casing.
              String highlightSearchText = new StringBuilder("<font color='#FFFF00'><b>")
                                                       .append(text.toString()
                                                                   .substring(mIndexValue, s.length()
                                                                                            + mIndexValue))
                                                       .append("</b></font>").toString();
              String firstPart = text.toString().substring(0, mIndexValue);
              String resultReplaceString = "";
              // Leading context is added only when at least 20 characters precede the hit.
              // Example: a hit at index 50 gives "..." plus characters 30 to 49; a hit at index 10
              // gets no leading context.
              if (firstPart.length() >= 20) {
                String firstPartafterReplace = new StringBuilder("...")
                    .append(firstPart.substring(firstPart.length() - 20))
                    .toString();
                resultReplaceString = firstPartafterReplace + highlightSearchText;
              } else {
                resultReplaceString = highlightSearchText;
              }
              String secondPart = "";
              // Trailing context is up to 20 characters after the hit. Example: s of length 4 at
              // index 50 in a 100-character text checks 74 <= 100 and takes characters 54 to 73,
              // then "...".
              if (s.length() + mIndexValue + 20 <= text.toString().length()) {
                secondPart =
                  text.toString().substring(s.length() + mIndexValue, s.length() + mIndexValue + 20) + "...";
              } else {
                secondPart = text.toString().substring(s.length() + mIndexValue, s.length() + mIndexValue) + "...";
              }

              resultReplaceString = resultReplaceString + secondPart;
              // Stepping forward by one, not by the query length, also finds overlapping hits:
              // "aa" in "aaa" matches at 0 and at 1.
              mIndexValue = mIndexValue + 1;
              // The id is elementId/part3/part2, and it becomes the path in the SearchJumpEvent.
              // With a single vertical, the page label is over the number of files in the folder,
              // and a third part containing "slide" contributes its text after the first "-". With
              // several verticals, the label is the third part over the vertical count.
              if (mVerticalList.size() == 1) {
                if (strs[2].contains("slide"))  {
                  String[] str = strs[2].split("-");
                  mSearchList.add(new SearchText(verticalElement.getId() + "/" + strs[2] + "/" + strs[1],
                                                 verticalElement.getName(), resultReplaceString,
                                                 str[1] + "/" + verticalFiles.length));
                } else {
                  mSearchList.add(new SearchText(verticalElement.getId() + "/" + strs[2] + "/" + strs[1],
                                                 verticalElement.getName(), resultReplaceString,
                                                 strs[2] + "/" + verticalFiles.length));
                }
              } else {
                mSearchList.add(new SearchText(verticalElement.getId() + "/" + strs[2] + "/" + strs[1],
                                               verticalElement.getName(), resultReplaceString,
                                               strs[2] + "/" + mVerticalList.size()));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Starts a AsyncTask for a query search.
   *
   * @param query
   *          a string of characters to from a search request
   *
   */
  private void startTask(String query) {
    // A task instance can only be executed once, so each search gets a new one; the field keeps it
    // for cancelTask.
    mFetchResults = new SearchTextTask();
    mFetchResults.execute(query);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Records an "Issue search" analytics event for the issue id taken from mMibPath. onCreateView
    // has already set that field, because it runs before onActivityCreated.
    IssueEvents issueEvents = new IssueEvents();
    AlvaVexAnalyticsEvents analyticsEvents = new AlvaVexAnalyticsEvents();
    String eventId = analyticsEvents.getEventId("Issue search");
    issueEvents.setAnalytics_event_id(eventId);
    String issueId = IssueIdFromPath.getIssueID(mMibPath);
    issueEvents.setProduct_id(issueId);
    issueEvents.setAnalytics_type("issue");
    PushEventInDB.getInstance().insertInDB(getActivity(), issueEvents);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Only Activity contexts are kept, since the orientation calls need an Activity.
    if (context instanceof Activity) {
      this.mActivity = (Activity) context;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // A window feature must be requested before content is set, which is why this happens here and
    // not in onCreateView.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    // Expects arguments built by newInstance; all three values are read before the views are set
    // up.
    final Bundle bundle = getArguments();
    mMibPath = bundle.getString(MIB_PATH);
    mVerticalList = bundle.getParcelableArrayList(VERTICAL_LIST);
    mReadMibBackwards = bundle.getBoolean(READ_MIB_BACKWARDS);

    View v = layoutInflater.inflate(R.layout.search_text_dialog, container);
    mListView = v.findViewById(R.id.searched_list);
    mSearchView = v.findViewById(R.id.search_text);
    mLoadingSearchedResultsLayout = v.findViewById(R.id.loading_searched_results_layout);

    mSearchView.setQueryHint(ConfigPrefs.getInstance(getContext().getApplicationContext())
                                        .mibSearchPlaceholderText());
    // Opens the search view expanded with its text field visible, then removes focus from the
    // field.
    mSearchView.setActivated(true);
    mSearchView.onActionViewExpanded();
    mSearchView.setIconified(false);
    mSearchView.clearFocus();
    // getIdentifier returns 0 when the platform has no view with that name, so findViewById yields
    // null, which the check below handles.
    int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
    View searchPlate = mSearchView.findViewById(id);
    if (searchPlate != null) {
      int searchTextId =
        searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
      TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
      if (searchText != null) {
        searchText.setTextColor(Color.WHITE);
        searchText.setHintTextColor(Color.WHITE);
      }
    }

    int searchClosebtnId = mSearchView.getContext().getResources().getIdentifier("android:id/search_close_btn",
        null, null);
    ImageView closeButton = (ImageView) mSearchView.findViewById(searchClosebtnId);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearResults();
        mSearchView.setQuery("", false);
        // Read before cancelTask because a task that has not finished still holds the orientation
        // lock set in onPreExecute.
        boolean taskRunning = mFetchResults != null
            && mFetchResults.getStatus() != AsyncTask.Status.FINISHED;
        cancelTask();
        if (taskRunning && mActivity != null) {
          // A cancelled task skips onPostExecute, so the orientation lock is released here.
          mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        // Hidden here because the cancelled task will not reach onPostExecute, which normally
        // hides it.
        mLoadingSearchedResultsLayout.setVisibility(View.GONE);
      }
    });
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        // Queries shorter than three characters never start a search; the list is cleared and the
        // configured message is shown instead.
        if (s.length() >= 3) {
          cancelTask();
          clearResults();
          startTask(s);
        } else {
          clearResults();
          CharSequence text =
            ConfigPrefs.getInstance(getContext().getApplicationContext())
                       .mibSearchMessageText();
          int duration = Toast.LENGTH_SHORT;
          Toast toast = Toast.makeText(getActivity(), text, duration);
          toast.show();

        }
        // Returning false lets the SearchView carry out its default submit handling as well.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        return false;
      }
    });

    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps once the dialog is gone or hidden, so a second tap cannot post another jump
        // or dismiss again.
        if (getDialog() == null || getDialog().isShowing() == false)
          return;
        final SearchText searchText = (SearchText) parent.getItemAtPosition(position);
        final String path = searchText.getId();
        SearchJumpEvent searchJumpEvent = new SearchJumpEvent();
        searchJumpEvent.mPath = path;
        EventBus.getDefault().post(searchJumpEvent);
        // dismiss the search dialog
        getDialog().dismiss();
      }
    });
    // The saved list can be null if no search ran before saving, even though the key exists, so
    // null is checked before the adapter is built.
    if (savedInstanceState != null && savedInstanceState.containsKey(SEARCHED_LIST)) {
      mSearchList = savedInstanceState.getParcelableArrayList(SEARCHED_LIST);
      if (mActivity != null && mSearchList != null && mSearchList.size() > 0) {
        mSearchTextAdapter = new SearchTextAdapter(mActivity, R.layout.searched_list_results, mSearchList);
        mListView.setAdapter(mSearchTextAdapter);
      }
    }
    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancelled both here and in onDestroyView; a second cancel on a task that has already stopped
    // does nothing.
    cancelTask();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    cancelTask();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Clearing this makes later task callbacks skip the orientation and adapter steps for a
    // detached activity.
    mActivity = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelableArrayList(SEARCHED_LIST, mSearchList);
  }

  /**
   * Runs the scan off the UI thread. The results are kept in the fragment's mSearchList, which
   * showResults appends to; onPostExecute then shows them on the UI thread.
   */
  public class SearchTextTask extends AsyncTask<String, String, ArrayList<SearchText>> {

    @Override
    public ArrayList<SearchText> doInBackground(String... strings) {
      String query = strings[0];
      // A new list is assigned, not cleared, so a list still bound to an adapter from an earlier
      // search is left unchanged.
      mSearchList = new ArrayList<>();
      for (int i = 0; i < mVerticalList.size(); i++) {
        VerticalListElement verticalListElement = mVerticalList.get(i);
        showResults(verticalListElement, query);
      }
      return mSearchList;
    }

    @Override
    public void onPostExecute(ArrayList<SearchText> aVoid) {
      super.onPostExecute(aVoid);
      // Zero hits show the same message as a too-short query, and the previous adapter stays
      // removed.
      if (aVoid != null && aVoid.size() == 0) {
        CharSequence text =
          ConfigPrefs.getInstance(getContext().getApplicationContext())
                     .mibSearchMessageText();
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getActivity(), text, duration);
        toast.show();
      }
      if (mActivity != null && aVoid != null && aVoid.size() > 0) {
        mSearchTextAdapter = new SearchTextAdapter(mActivity, R.layout.searched_list_results, aVoid);
        mListView.setAdapter(mSearchTextAdapter);
      }
      // Releases the lock set in onPreExecute whether or not anything was found.
      if (mActivity != null) {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
      }
      mLoadingSearchedResultsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      if (mActivity != null) {
        // Holds the screen to the sensor variant of its current orientation, so it can flip within
        // portrait or landscape but not switch between them during the search.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
          mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
          mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
      }
      mLoadingSearchedResultsLayout.setVisibility(View.VISIBLE);
    }

  }

}
