/*
 * Robolectric tests that write a page.json into a temporary folder, open it in PageActivity and
 * check the parsed page model, the block views built from it, and what a tap on a shape block
 * does. openPage wraps the caller's block list in a page with title, background and margin, then
 * starts the activity with the page id and folder path as extras. Each test reads the activity's
 * mPage and mBlockViews fields directly. The first test catches the posted LinkEvent with a
 * LinkCatcher subscriber; the second reads the share intent the activity starts.
 */
package com.alvavex.semblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alvavex.semblekit.activities.PageActivity;
import com.alvavex.semblekit.blockviews.RectView;
import com.alvavex.semblekit.blockviews.SembleTextView;
import com.alvavex.semblekit.events.LinkEvent;
import com.alvavex.semblekit.model.blocks.ShapeBlock;
import com.alvavex.semblekit.model.blocks.TextBlock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import de.greenrobot.event.EventBus;
import testhost.AppHost;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class PageLoadingTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so page ids only need to
     * differ within one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a page titled "Cover" holding the given blocks and opens it in PageActivity. */
    private PageActivity openPage(String pageId, String blocks) throws Exception {
        // newFolder throws if the folder already exists, so two openPage calls in one test need
        // distinct ids.
        File pageDir = tmp.newFolder(pageId);
        try (FileWriter w = new FileWriter(new File(pageDir, "page.json"))) {
            // The pageId is spliced into the JSON unescaped, so it must hold no quote or
            // backslash.
            w.write("{\"pageId\":\"" + pageId + "\",\"class\":\"GeckoPage\",\"title\":\"Cover\","
                    + "\"backgroundColor\":\"1 1 1 1\",\"bottomMargin\":0,\"content\":[" + blocks + "]}");
        }
        // The test relies on the activity reading page.json from the folder passed here, under the
        // page id passed alongside it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class)
                .putExtra(PageActivity.EXTRA_PAGE_ID_KEY, pageId)
                .putExtra(PageActivity.EXTRA_PAGE_CONTENT_DIRECTORY_KEY, pageDir.getPath());
        // setup() runs create, start, postCreate, resume and visible, so the page is parsed and
        // its views exist when this returns.
        return Robolectric.buildActivity(PageActivity.class, intent).setup().get();
    }

    @Test
    public void pageActivityReadsPageJsonThroughBlockDeserializerAndLaysOutItsBlocks() throws Exception {
        // Rects read as {{x, y}, {width, height}} in page fractions: the text block starts at y
        // 0.5 and the shape at y 0.
        PageActivity activity = openPage("page-1",
                "{\"class\":\"IpsumBlock\",\"rect\":\"{{0, 0.5}, {1, 0.25}}\","
                + "\"attributedStringJSON\":\"Hello grid\"},"
                + "{\"class\":\"ColoredBlock\",\"rect\":\"{{0, 0}, {1, 0.5}}\","
                + "\"fillcolor\":\"1 0 0 1\",\"linkType\":2,\"linkID\":\"next\"}");

        assertEquals("Cover", activity.mPage.getTitle());
        assertEquals(2, activity.mPage.getBlocks().size());
        // The model keeps JSON order, IpsumBlock first as a TextBlock and ColoredBlock second as a
        // ShapeBlock; only the views are reordered.
        assertTrue(activity.mPage.getBlocks().get(0) instanceof TextBlock);
        assertTrue(activity.mPage.getBlocks().get(1) instanceof ShapeBlock);
        // sorted by top: the shape (top 0) before the text (top 0.5)
        assertEquals(2, activity.mBlockViews.size());
        assertTrue(activity.mBlockViews.get(0) instanceof RectView);
        assertTrue(activity.mBlockViews.get(1) instanceof SembleTextView);
        assertEquals("Hello grid", ((SembleTextView) activity.mBlockViews.get(1)).mTextView.getText().toString());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Fractions scale by screen width: y 0.5 on a screen 320 pixels wide gives a top of 160;
        // the 0.5 tolerance absorbs rounding.
        assertEquals(width / 2f, activity.mBlockViews.get(1).getActualRect().top, 0.5f);

        // A tap on the linked shape reaches the page's link handler, which posts the page link.
        LinkCatcher catcher = new LinkCatcher();
        // The catcher is registered only around the click; onEvent in EventBus's default mode runs
        // inside post, so the event is already stored when the click returns.
        EventBus.getDefault().register(catcher);
        activity.mBlockViews.get(0).performClick();
        EventBus.getDefault().unregister(catcher);
        // The shape's linkID becomes the target and the opened page's id becomes the source.
        assertEquals("next", catcher.event.targetId);
        assertEquals("page-1", catcher.event.sourcePageId);
    }

    @Test
    public void shareBlockWithoutLinkSharesTheScreenshotThroughTheFileProvider() throws Exception {
        PageActivity activity = openPage("page-2",
                "{\"class\":\"ColoredBlock\",\"rect\":\"{{0, 0}, {1, 0.5}}\",\"fillcolor\":\"1 0 0 1\",\"linkType\":4}");
        AppHost.INSTANCE.clearFileProviderRoots();
        // the public folders lie in external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());

        // a share block without a link shares a screenshot of the page, as a content:// uri
        activity.mBlockViews.get(0).performClick();
        // The started intent is a chooser; the real send intent, holding the uri, sits in its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
    }

    /**
     * EventBus of this kind finds subscribers by reflection on public methods named onEvent, so
     * the class and method must stay public.
     */
    public static class LinkCatcher {
        public LinkEvent event;

        public void onEvent(LinkEvent event) {
            this.event = event;
        }
    }
}
