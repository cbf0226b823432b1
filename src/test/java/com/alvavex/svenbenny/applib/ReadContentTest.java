/*
 * Robolectric tests that open each kind of content the app reads: a PDF issue downloaded from a
 * local backend, HTML from a folder, a grid of JSON pages, and video in MediaActivity. startApp
 * writes the backend's data (issues.json and a three-page PDF saved as content/1.mib), starts the
 * backend, clears IssueManager's static singleton by reflection, registers a mail app for
 * multi-file sends, binds services and sets up WhiteLabelActivity; stopApp tears the activity,
 * backend and provider roots down again. The PDF tests go through readPdfFromStore, which taps
 * Download, confirms the mobile-data alert, completes downloads until Read shows and returns the
 * PDF fragment's view. The other tests post EventBus events or start activities directly and find
 * results by fragment tag or a search of the view tree.
 */
package com.alvavex.svenbenny.applib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvavex.semblekit.blockviews.RectView;
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment;
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment;
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment;
import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.adapters.PdfScrubberViewPagerAdapter;
import com.alvavex.svenbenny.mibkit.views.PdfViewPager;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity;
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent;
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import backend.BackendServer;
import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboSubMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import testhost.AppHost;
import testhost.PendingDownloadManager;

/** A PDF issue downloaded from the store, HTML (zip), grid and video content open the way the app opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PendingDownloadManager.class)
public class ReadContentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so stopApp can drive the same activity through pause, stop and destroy.
     */
    private ActivityController<WhiteLabelActivity> controller;
    private WhiteLabelActivity activity;
    /**
     * Held so stopApp can stop the backend started for this test.
     */
    private BackendServer server;

    @Before
    public void startApp() throws Exception {
        // the store holds one free PDF issue of three pages
        File data = tmp.newFolder("backend-data");
        // Issue id 1 is the key pdfShareSendsThePageShown later passes to getProductItem; the
        // title "Pdf" is how the store item is found and the share subject.
        write(new File(data, "issues.json"), "[{\"id\": 1, \"title\": \"Pdf\", \"content_type\": \"pdf\", \"mib_id\": 3, \"free\": true, \"product_identifiers\": {\"google\": \"issue_1\"}}]");
        try (PDDocument pdf = new PDDocument()) {
            // Three blank 200 by 300 point pages: the pager and the scrubber are both expected to
            // count three.
            for (int i = 0; i < 3; i++) pdf.addPage(new PDPage(new PDRectangle(200, 300)));
            new File(data, "content").mkdirs();
            // The try-with-resources closes the document after it is saved under the name the
            // backend data folder holds.
            pdf.save(new File(data, "content/1.mib"));
        }
        server = AppHost.INSTANCE.startBackend(data);
        // a fresh process: the manager singleton of an earlier test holds its services
        java.lang.reflect.Field manager = IssueManager.class.getDeclaredField("sManager");
        // sManager is private and static, so reflection is the only way in; setting it to null
        // must happen before services bind and the activity starts, or they would find the earlier
        // test's manager.
        manager.setAccessible(true);
        manager.set(null, null);
        // a mail app that takes shared files, which the share menu lists
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        // addDataType declares a checked exception; rethrowing it as an AssertionError fails setup
        // loudly instead of leaving the filter without a type.
        try { filter.addDataType("*/*"); } catch (IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }
        pm.addIntentFilterForActivity(mail, filter);
        AppHost.INSTANCE.bindServices(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(WhiteLabelActivity.class).setup();
        activity = controller.get();
        AppHost.INSTANCE.idle(300);
    }

    @After
    public void stopApp() {
        // the activity leaves the event bus as when Android destroys it
        controller.pause().stop().destroy();
        // The backend is stopped only after the activity has been destroyed.
        server.stop();
        AppHost.INSTANCE.clearFileProviderRoots();
    }

    /**
     * Creating parent folders first lets nested paths such as p1/page.json be written in one call;
     * FileWriter throws FileNotFoundException when the parent is missing.
     */
    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) { w.write(s); }
    }

    /**
     * Depth-first search that stops at the first TextView whose whole text equals the given text,
     * so "Hello grid" does not match "Hello grid!"; non-text leaves and empty groups give false.
     */
    private static boolean hasText(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (hasText(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Pre-order search that checks the view itself before its children and returns the first match
     * in child order, or null when nothing matches.
     */
    private static View first(View v, Class<?> cls) {
        if (cls.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = first(g.getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fragments are tagged with the resolved string, so the resource id is turned into its text
     * first; returns null when no fragment has that tag.
     */
    private Fragment fragment(int tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag));
    }

    private boolean shown(int id) {
        // "Pdf" is the issue title from issues.json; isShown is false unless the view and all its
        // ancestors are visible and attached, so a button in a hidden row does not count.
        View v = AppHost.INSTANCE.inItem(activity.getWindow().getDecorView(), "Pdf", id);
        return v != null && v.isShown();
    }

    /** The store's Download on the PDF issue, then its Read button: returns the PDF reader's view. */
    private View readPdfFromStore() {
        // Waits up to 15 s for Download, since the store item appears only after the app has read
        // the backend's issue list.
        AppHost.INSTANCE.idleUntil(15000, () -> shown(R.id.download_button));
        AppHost.INSTANCE.inItem(activity.getWindow().getDecorView(), "Pdf", R.id.download_button).performClick();
        // on mobile data (Robolectric's default network) the app asks first
        Robolectric.buildActivity(DownloadAlertActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Bounded by wall-clock time: each pass completes pending downloads and idles 40 until
        // Read shows, and the assert after the loop turns a timeout into a failure instead of a
        // click on a hidden button.
        long end = System.currentTimeMillis() + 15000;
        while (!shown(R.id.read_button) && System.currentTimeMillis() < end) {
            AppHost.INSTANCE.completeDownloads(RuntimeEnvironment.getApplication());
            AppHost.INSTANCE.idle(40);
        }
        assertTrue(shown(R.id.read_button));
        AppHost.INSTANCE.inItem(activity.getWindow().getDecorView(), "Pdf", R.id.read_button).performClick();
        AppHost.INSTANCE.idle(300);
        // fragment returns null when no PDF fragment exists, and requireView throws if it has no
        // view yet, so either failure ends the test here.
        return fragment(R.string.pdf_content).requireView();
    }

    /** A finger drags the view from right to left. */
    private static void swipe(View v) {
        // All events share this down time so the view sees one gesture.
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * 0.9f, y, 0));
        // Eight moves 20 ms apart each step 10% of the width left: with a 400 pixel view the
        // finger goes 360, 320, down to 40 at the eighth move, 320 pixels in 160 ms.
        for (int i = 1; i <= 8; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, v.getWidth() * (0.9f - 0.1f * i), y, 0));
        // The up lands at 10% of the width at 200 ms, closing a drag of 80% of the width.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, v.getWidth() * 0.1f, y, 0));
    }

    @Test
    public void pdfIssueDownloadedFromTheStoreReads() throws Exception {
        View root = readPdfFromStore();
        PdfViewPager pager = root.findViewById(R.id.pdf_view_pager);
        // Three PDF pages give three pager items, starting at the first.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        swipe(pager);
        AppHost.INSTANCE.idle(300);
        assertEquals(1, pager.getCurrentItem());
        RecyclerView scrubber = root.findViewById(R.id.pdf_scrubber_recycler);
        assertEquals(View.GONE, scrubber.getVisibility());
        // a long press on the page shows the strip of page thumbnails
        View page = null;
        // The pager also holds neighbour pages as children, so the page shown is picked by its
        // pdf_img tag equalling Integer 1, the current item after the swipe; if none matches, page
        // stays null and the long press throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View img = pager.getChildAt(i).findViewById(R.id.pdf_img);
            if (Integer.valueOf(1).equals(img.getTag())) page = img;
        }
        page.performLongClick();
        // Advances the main looper 300 ms so delayed tasks from the long press run before the wait
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Glide hands the third thumbnail to its view from its own thread
        AppHost.INSTANCE.idleUntil(15000, () -> scrubber.findViewHolderForAdapterPosition(2) != null && ((PdfScrubberViewPagerAdapter.PdfScrubberViewHolder)
                scrubber.findViewHolderForAdapterPosition(2)).thumbnailImg.getDrawable() != null);
        assertEquals(View.VISIBLE, scrubber.getVisibility());
        assertEquals(3, scrubber.getAdapter().getItemCount());
        PdfScrubberViewPagerAdapter.PdfScrubberViewHolder third =
                (PdfScrubberViewPagerAdapter.PdfScrubberViewHolder) scrubber.findViewHolderForAdapterPosition(2);
        // The label is one-based: adapter position 2 reads "Page 3".
        assertEquals("Page 3", third.pageNoText.getText().toString());
        assertNotNull(third.thumbnailImg.getDrawable());
        third.thumbnailImg.performClick();
        AppHost.INSTANCE.idle(300);
        // Tapping the third thumbnail moves the pager to zero-based item 2.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void pdfShareSendsThePageShown() throws Exception {
        PdfViewPager pager = readPdfFromStore().findViewById(R.id.pdf_view_pager);
        // Item (1, 0) comes from issue id 1 in issues.json; its issue directory is where the page
        // screenshots are written.
        File dir = new File(IssueManager.getInstance().getProductList().getProductItem(1, 0).getIssueDirectory());
        pager.setCurrentItem(2);
        AppHost.INSTANCE.idle(300);
        // the share menu lists the mail app; picking it sends the page shown
        RoboSubMenu menu = new RoboSubMenu(activity);
        // Fills the fake submenu with the apps that take multi-file sends; item 0 is expected to
        // be the mail app registered in startApp.
        activity.mShareActionProvider.onPrepareSubMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
        // The subject is the issue's title from issues.json.
        assertEquals("Pdf", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = (Uri) sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        // Screenshots are named by zero-based page index, so page 2, the third, is
        // screenshots/2.jpg.
        File page = new File(dir, "screenshots/2.jpg");
        assertTrue(page.length() > 0);
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // Reading the uri back through the content resolver and comparing bytes proves the
            // provider maps it to that very screenshot file.
            assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(page.toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void htmlContentLoadsItsIndex() throws Exception {
        File dir = tmp.newFolder("html");
        write(new File(dir, "index.html"), "<html><body>Hello</body></html>");
        String url = "file://" + dir.getPath() + "/index.html";
        // The title string doubles as the fragment's tag, which is how the fragment is found
        // below.
        EventBus.getDefault().post(new OpenHtmlContentEvent(activity.getString(R.string.non_mib_content_title), url, false));
        AppHost.INSTANCE.idle(300);
        Fragment f = fragment(R.string.non_mib_content_title);
        assertTrue(f instanceof ZipReaderFragment);
        WebView web = f.requireView().findViewById(R.id.webview_zip_reader);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void gridContentShowsItsStartPageAndFollowsItsLink() throws Exception {
        File dir = tmp.newFolder("grid");
        // The start page is p1, and p1's links map the name "next" to page p2; the shape block's
        // linkID "next" reaches p2 through this map.
        write(new File(dir, "grid.json"), "{\"appInfo\":{\"startPage\":\"p1\"},"
                + "\"grid\":{\"p1\":{\"class\":\"GeckoPage\",\"title\":\"Cover\",\"links\":{\"next\":\"p2\"}},"
                + "\"p2\":{\"class\":\"GeckoPage\",\"title\":\"Inside\",\"links\":{}}}}");
        write(new File(dir, "p1/page.json"), "{\"pageId\":\"p1\",\"class\":\"GeckoPage\",\"title\":\"Cover\","
                + "\"backgroundColor\":\"1 1 1 1\",\"bottomMargin\":0,\"content\":["
                + "{\"class\":\"IpsumBlock\",\"rect\":\"{{0, 0.5}, {1, 0.25}}\",\"attributedStringJSON\":\"Hello grid\"},"
                + "{\"class\":\"ColoredBlock\",\"rect\":\"{{0, 0}, {1, 0.5}}\",\"fillcolor\":\"1 0 0 1\",\"linkType\":2,\"linkID\":\"next\"}]}");
        write(new File(dir, "p2/page.json"), "{\"pageId\":\"p2\",\"class\":\"GeckoPage\",\"title\":\"Inside\","
                + "\"backgroundColor\":\"1 1 1 1\",\"bottomMargin\":0,\"content\":["
                + "{\"class\":\"IpsumBlock\",\"rect\":\"{{0, 0}, {1, 0.25}}\",\"attributedStringJSON\":\"Second page\"}]}");
        EventBus.getDefault().post(new OpenGridContent(activity.getString(R.string.grid_content), dir.getPath(), false));
        // Advances the main looper 1100 ms, past the load's wait of about a second, before the
        // usual idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AppHost.INSTANCE.idle(300);
        Fragment f = fragment(R.string.grid_content);
        assertTrue(f instanceof GridPageFragment);
        assertNotNull(f.getView());
        assertTrue("page text shown", hasText(f.getView(), "Hello grid"));

        // a tap on the linked shape opens the page it links to
        assertTrue(first(f.getView(), RectView.class).performClick());
        AppHost.INSTANCE.idle(300);
        Fragment linked = fragment(R.string.grid_content);
        // The linked page comes as a new fragment under the same tag, replacing the first.
        assertTrue(linked instanceof GridPageFragment && linked != f);
        assertTrue("linked page shown", hasText(linked.requireView(), "Second page"));

        // opened again and left within the second its load waits, the grid shows once the app is back
        EventBus.getDefault().post(new OpenGridContent(activity.getString(R.string.grid_content), dir.getPath(), false));
        // State is saved before stopping and the clock then runs past the load's wait;
        // FragmentManager's commit throws IllegalStateException once state is saved, so this
        // drives a load that comes due while the activity is stopped.
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        controller.start().resume();
        AppHost.INSTANCE.idle(300);
        assertTrue("start page shown again", hasText(fragment(R.string.grid_content).requireView(), "Hello grid"));
    }

    @Test
    public void videoContentPlaysInMediaActivity() throws Exception {
        File dir = tmp.newFolder("video");
        // the store's play button starts MediaActivity on "<issueDirectory>/data"
        Intent intent = new Intent(activity, MediaActivity.class);
        // createBundle is given the issue directory plus "/data", the path the video view is
        // expected to report as its source.
        intent.putExtras(MediaActivity.createBundle(dir.getPath() + "/data"));
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        assertNotNull(media.mVideoView);
        assertEquals(dir.getPath() + "/data", media.mVideoView.mSource.toString());
        // The activity must still be running after setup.
        assertTrue(!media.isFinishing());
    }
}
