/*
 * Drives the course list, a course page, its content and its units under Robolectric against the
 * local Site server. Each test starts with the server up. Tests that need a token sign in through
 * the app's own LMS client and Prefs. Each test then launches an activity with the extras the
 * previous screen would pass and idles until the expected data appears. Assertions read laid-out
 * rows, started intents, dialogs and log output. siteDown stops the server around a block to force
 * network failures. One test overrides ShadowPausedAsyncTask's executor so it can hold the PDF
 * download and then run or cancel it by hand.
 */
package id.go.briretec.klc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.jude.easyrecyclerview.EasyRecyclerView;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.velderen.ganteng.Velderen;
import com.velderen.ganteng.klcapi.models.WPLMSCourse;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The course list, a course, its content and a unit, on the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class CourseScreensTest {
    /**
     * The Robolectric application: it is the package context for intents, the owner of the PDF
     * cache directory, and the owner of the main looper the tests idle.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every screen's first requests find a running server.
     */
    @Before
    public void site() {
        Site.start();
    }

    // Courses

    @Test
    public void coursesListsEachCategoryAndOpensACourse() {
        Activity a = start(CoursesActivity.class, new Intent());
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        // Tab 0 holds all courses and each other tab holds one category, so list(a, 1) shows only
        // that category's courses.
        assertEquals(7, tabs.getTabCount());
        assertEquals("Anggaran & Perbendaharaan", tabs.getTabAt(1).getText().toString());
        assertEquals("Pengembangan SDM", tabs.getTabAt(6).getText().toString());
        RecyclerView all = list(a, 0), anggaran = list(a, 1);
        // Both tabs load at the same time: the first page of all courses holds 5 rows and the
        // category holds 3. ids() lists them in the order the server sent them.
        assertTrue(Site.idleUntil(() -> count(all) == 5 && count(anggaran) == 3));
        assertEquals("[12, 15, 18]", ids(anggaran));
        // Rows only get view holders once they are measured and laid out. Without this,
        // findViewHolderForAdapterPosition may return null.
        layout(a);
        View row = all.findViewHolderForAdapterPosition(0).itemView;
        // Each row shows its texts in order: title, instructor, then a student count whose noun
        // follows the number ("4 students" but "1 student").
        assertEquals("[Dasar-Dasar Penganggaran, Dr. Hendra Wijaya, 4 students]", Site.visibleTexts(row).toString());
        assertEquals("[Kepabeanan untuk Pemula, Maya Lestari, 1 student]",
                Site.visibleTexts(all.findViewHolderForAdapterPosition(1).itemView).toString());
        row.performClick();
        Intent next = started(a, CourseActivity.class);
        assertEquals(12, next.getIntExtra("courseId", 0));
        assertEquals("Dasar-Dasar Penganggaran", next.getStringExtra("courseName"));
        // The featured image URL is built on the server's own address, which shows the row passes
        // it on unchanged.
        assertEquals(Site.start().url() + "/media/course.png", next.getStringExtra("courseFeatImg"));
    }

    @Test
    public void listPagesOnToTheNoMoreFooterAndPullToRefreshRestartsAtPageOne() {
        Activity a = start(CoursesActivity.class, new Intent());
        RecyclerView all = list(a, 0);
        assertTrue(Site.idleUntil(() -> count(all) == 5));
        // scrolledToEnd always returns true and sits first in the condition. That way each idle
        // pass scrolls to the last row and lets the list ask for the next page, until the footer
        // reads "No more data".
        assertTrue(Site.idleUntil(() -> scrolledToEnd(a, all) && Site.visibleTexts(all).contains("No more data")));
        // Eight ids: five from page one and three from page two.
        assertEquals("[12, 13, 14, 15, 16, 17, 18, 19]", ids(all));
        // the pull: a drag down from the top of the list
        all.scrollToPosition(0);
        layout(a);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) all.getParent();
        long t = SystemClock.uptimeMillis();
        // Each step is {action, y}, with x fixed at 200 and one timestamp for all events. A press
        // at y=10 and moves to 60 and then 700 drag far enough for the layout to start refreshing,
        // as the next assertion checks.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}}) {
            MotionEvent e = MotionEvent.obtain(t, t, step[0], 200, step[1], 0);
            pull.dispatchTouchEvent(e);
            e.recycle();
        }
        assertTrue(pull.isRefreshing());
        // the spinner's animation ends by telling the listener, which Robolectric's frames never reach: tell it here
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // The refresh restarts at page one. The list is back to five rows, the footer is gone and
        // the spinner has stopped.
        assertTrue(Site.idleUntil(() -> count(all) == 5));
        assertFalse(Site.visibleTexts(all).contains("No more data"));
        assertFalse(pull.isRefreshing());
        // Scrolling again fetches page two. Identical ids show the refresh kept no stale rows and
        // added no duplicates.
        assertTrue(Site.idleUntil(() -> scrolledToEnd(a, all) && count(all) == 8));
        assertEquals("[12, 13, 14, 15, 16, 17, 18, 19]", ids(all));
    }

    @Test
    public void networkFailureShowsTheErrorPanelAndATapRetries() {
        // A one-element array lets the lambda hand the activity out, since a local captured by a
        // lambda must be effectively final.
        Activity[] a = new Activity[1];
        siteDown(() -> {
            a[0] = start(CoursesActivity.class, new Intent());
            // The error text sits in EasyRecyclerView's error panel, two parents above the inner
            // RecyclerView.
            TextView text = ((View) list(a[0], 0).getParent().getParent()).findViewById(R.id.text_error);
            assertTrue(Site.idleUntil(() -> text.isShown() && text.getText().toString().equals("Network error occured")));
        });
        EasyRecyclerView panel = (EasyRecyclerView) list(a[0], 0).getParent().getParent();
        LottieAnimationView animation = panel.findViewById(R.id.lottie_error);
        // Robolectric runs an endless animator once; it keeps the count the app asked for aside
        Object animator = ReflectionHelpers.getField(animation.getDrawable(), "animator");
        assertEquals(LottieDrawable.INFINITE, ((ShadowValueAnimator) Shadow.extract(animator)).getActualRepeatCount());
        // siteDown has already restarted the server, so the retry the tap triggers succeeds and
        // the list replaces the error panel.
        animation.performClick();
        RecyclerView all = list(a[0], 0);
        assertTrue(Site.idleUntil(() -> count(all) == 5 && all.isShown() && !animation.isShown()));
    }

    // Course

    @Test
    public void courseShowsItsPageAndContinueOpensItsContent() throws Exception {
        // Storing a token first lets the page load this user's status for the course, which is
        // what turns the button into "Continue".
        signIn("budi", "rahasia123");
        Activity a = start(CourseActivity.class, course(12, "Dasar-Dasar Penganggaran"));
        TextView enroll = a.findViewById(R.id.btnEnroll);
        RecyclerView reviews = ((EasyRecyclerView) a.findViewById(R.id.review_rv)).getRecyclerView();
        // Waits for both answers: the course detail sets the button label and the reviews fill
        // their list.
        assertTrue(Site.idleUntil(() -> enroll.getText().toString().equals("Continue") && count(reviews) == 2));
        assertTrue(enroll.isEnabled());
        layout(a);
        assertEquals("Dasar-Dasar Penganggaran", text(a, R.id.course_title));
        assertEquals("Dr. Hendra Wijaya", text(a, R.id.course_instructor));
        assertEquals("4 students", text(a, R.id.course_totalstudents));
        assertEquals("Rp 100.000", text(a, R.id.course_type));
        assertEquals("4", text(a, R.id.icon_TotalRating));
        // A total rating of 4 maps to four full stars and one empty star.
        assertEquals(stars("****-"), text(a, R.id.icon_StarsTotalRating));
        assertEquals("Kursus pengantar penganggaran negara.", text(a, R.id.description_text));
        View first = reviews.findViewHolderForAdapterPosition(0).itemView, second = reviews.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("[Budi Santoso, " + stars("*****") + ", Sangat bagus, Materinya jelas.]", Site.visibleTexts(first).toString());
        // The second review has no title, so its row shows three texts instead of four.
        assertEquals("[Dewi Anggraini, " + stars("***--") + ", Cukup membantu.]", Site.visibleTexts(second).toString());
        // the row that hid its empty title, recycled for a review with a title
        ((RecyclerView.Adapter) reviews.getAdapter()).bindViewHolder(reviews.getChildViewHolder(second), 0);
        // Four texts again: the bind must make the title visible again, not only set its text.
        assertEquals("[Budi Santoso, " + stars("*****") + ", Sangat bagus, Materinya jelas.]", Site.visibleTexts(second).toString());

        a.findViewById(R.id.buttonReadmore).performClick();
        // Idling the main looper runs the fragment transaction that shows the dialog.
        shadowOf(a.getMainLooper()).idle();
        Fragment dialog = ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("dsa");
        assertTrue(((DialogFragment) dialog).getDialog().isShowing()); // the full description

        // "Continue" goes straight to the content screen and passes the course id and title under
        // the keys that screen reads.
        enroll.performClick();
        Intent next = started(a, CourseEnterActivity.class);
        assertEquals(12, next.getIntExtra("course_id", 0));
        assertEquals("Dasar-Dasar Penganggaran", next.getStringExtra("course_title"));
    }

    @Test
    public void ratingToStarsBuckets() {
        // The activity is built but never set up. ratingToStars needs none of its views.
        CourseActivity a = Robolectric.buildActivity(CourseActivity.class).get();
        double[] ratings = {0, 0.3, 1, 1.5, 2, 2.7, 3, 3.5, 4, 4.2, 5, 6};
        // Five icons per rating: full stars for the whole part, one half star for any fraction,
        // and borders for the rest. So 2.7 gives **h--, 4.2 gives ****h, and 6, being above five,
        // gives all borders like 0.
        String[] shown = {"-----", "h----", "*----", "*h---", "**---", "**h--", "***--", "***h-", "****-", "****h", "*****", "-----"};
        for (int i = 0; i < ratings.length; i++) {
            StringBuilder want = new StringBuilder();
            // The expected values are Iconics markup keys, unlike stars(), which yields the
            // rendered glyphs.
            for (char c : shown[i].toCharArray()) want.append(c == '*' ? "{gmd-star}" : c == 'h' ? "{gmd-star-half}" : "{gmd-star-border}");
            assertEquals("rating " + ratings[i], want.toString(), a.ratingToStars(ratings[i]));
        }
    }

    @Test
    public void signedInUsersGetStartOrEnrollWithTheBrowserNotice() throws Exception {
        signIn("budi", "rahasia123");
        Activity a = start(CourseActivity.class, course(13, "Kepabeanan untuk Pemula"));
        TextView button = a.findViewById(R.id.btnEnroll);
        assertTrue(Site.idleUntil(() -> button.getText().toString().equals("Start")));
        assertEquals(stars("****h"), text(a, R.id.icon_StarsTotalRating)); // "4.5" comes as text
        button.performClick();
        Intent next = started(a, CourseEnterActivity.class);
        assertEquals(13, next.getIntExtra("course_id", 0));
        assertEquals("Kepabeanan untuk Pemula", next.getStringExtra("course_title"));

        // Signing in as a second user replaces the stored session. This user has no status for
        // course 12, so the button offers enrolment.
        signIn("dewi", "dewi2018");
        Activity b = start(CourseActivity.class, course(12, "Dasar-Dasar Penganggaran"));
        TextView enroll = b.findViewById(R.id.btnEnroll);
        // Waits on the click listener rather than the label. The label is checked once the
        // listener shows the detail has been applied.
        assertTrue(Site.idleUntil(() -> enroll.hasOnClickListeners()));
        assertEquals("Enroll", enroll.getText().toString());
        enroll.performClick();
        // The click shows a notice dialog, and no screen starts.
        shadowOf(app.getMainLooper()).idle();
        assertTrue(Site.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Sorry, for a while you can only enroll through the browser."));
        assertEquals(null, shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void signedOutUserIsAskedToLogin() {
        // No signIn here: Robolectric gives each test a fresh application, so no token is stored
        // and the user is signed out.
        Activity a = start(CourseActivity.class, course(14, "Analisis Kebijakan Fiskal"));
        TextView enroll = a.findViewById(R.id.btnEnroll);
        assertTrue(Site.idleUntil(() -> enroll.hasOnClickListeners()));
        assertEquals("Private", text(a, R.id.course_type));
        assertEquals("Enroll", enroll.getText().toString());
        assertTrue(enroll.isEnabled());
        enroll.performClick();
        View root = a.getWindow().getDecorView();
        assertTrue(Site.idleUntil(() -> Site.visibleTexts(root).contains("You must login")));
        // snackbar_action is the Snackbar's own action button, so the click runs its action, which
        // opens the login screen.
        a.findViewById(R.id.snackbar_action).performClick();
        started(a, LoginActivity.class);
    }

    // Course content

    @Test
    public void contentListsTheCurriculumAndOpensAUnit() throws Exception {
        signIn("budi", "rahasia123");
        Intent intent = new Intent().putExtra("course_id", 12).putExtra("course_title", "Dasar-Dasar Penganggaran");
        Activity a = start(CourseEnterActivity.class, intent);
        assertEquals("Dasar-Dasar Penganggaran", text(a, R.id.course_name));
        RecyclerView rows = ((EasyRecyclerView) a.findViewById(R.id.curriculum_rv)).getRecyclerView();
        // Six rows: two section headers and four items. The instructor name arrives in the same
        // answer.
        assertTrue(Site.idleUntil(() -> count(rows) == 6 && text(a, R.id.instructor_name).equals("Dr. Hendra Wijaya")));
        layout(a);
        String[] shown = {"Pengantar", "Konsep anggaran (PDF)", "Video siklus anggaran", "Pendalaman", "Webinar penganggaran", "Kuis penganggaran"};
        for (int i = 0; i < 6; i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            assertEquals("[" + shown[i] + "]", Site.visibleTexts(row).toString());
            boolean section = i == 0 || i == 3;
            IconicsImageView check = row.findViewById(R.id.icon_check);
            assertEquals(!section, check.isShown());
            if (!section) { // units 40 and 41 are done
                int done = a.getResources().getColor(R.color.colorPrimaryDark);
                // A finished item tints its check with colorPrimaryDark. Only rows 1 and 2 are
                // finished, so the colour matches exactly when i < 3.
                assertEquals(i < 3, ((IconicsDrawable) check.getDrawable()).getColor() == done);
            }
        }
        // A section header opens nothing.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // The quiz row, the last one, shows a notice instead of starting a screen.
        rows.findViewHolderForAdapterPosition(5).itemView.performClick();
        shadowOf(app.getMainLooper()).idle();
        assertTrue(Site.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Sorry, for a while the quiz")));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = started(a, CourseItemUnitActivity.class);
        assertEquals(40, next.getIntExtra("item_id", 0));
        assertEquals(12, next.getIntExtra("course_id", 0));
        assertEquals("Konsep anggaran (PDF)", next.getStringExtra("item_name"));
        assertEquals(600, next.getIntExtra("duration", 0));
        // a section row and a unit row, each recycled for the other kind
        View section = rows.findViewHolderForAdapterPosition(0).itemView, unit = rows.findViewHolderForAdapterPosition(1).itemView;
        ((RecyclerView.Adapter) rows.getAdapter()).bindViewHolder(rows.getChildViewHolder(section), 1);
        ((RecyclerView.Adapter) rows.getAdapter()).bindViewHolder(rows.getChildViewHolder(unit), 0);
        // After the swap each holder shows the other kind, so binding must set the check icon's
        // visibility both ways.
        assertEquals("[Konsep anggaran (PDF)]", Site.visibleTexts(section).toString());
        assertTrue(section.findViewById(R.id.icon_check).isShown());
        assertEquals("[Pengantar]", Site.visibleTexts(unit).toString());
        assertFalse(unit.findViewById(R.id.icon_check).isShown());
    }

    // Unit

    @Test
    public void pdfUnitIsDownloadedToTheCacheShownAndReusedOnTheNextVisit() throws Exception {
        signIn("budi", "rahasia123");
        // The cache file is cacheDir/pdf/ followed by the URL-encoded PDF address.
        File pdf = cachedPdf();
        Activity a = start(CourseItemUnitActivity.class, unit(40));
        assertTrue(Site.idleUntil(this::pdfShown));
        assertTrue(pdf.length() > 0);
        assertTrue(a.findViewById(R.id.pdfView).isShown());
        assertFalse(a.findViewById(R.id.video_view).isShown());
        // An old modification time plus cleared logs make the second visit provable. pdfShown must
        // log again, while the unchanged 1000 ms time shows the cached file was reused rather than
        // downloaded again.
        assertTrue(pdf.setLastModified(1000L));
        ShadowLog.clear();
        start(CourseItemUnitActivity.class, unit(40));
        assertTrue(Site.idleUntil(this::pdfShown));
        assertEquals(1000L, pdf.lastModified());
    }

    @Test
    public void failedPdfDownloadLeavesNothingCachedAndTheNextVisitDownloadsIt() throws Exception {
        signIn("budi", "rahasia123");
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask is queued in held instead of being run, so the test decides when the
        // download executes.
        ShadowPausedAsyncTask.overrideExecutor((Executor) held::add);
        Activity a = start(CourseItemUnitActivity.class, unit(40));
        assertTrue(Site.idleUntil(() -> !held.isEmpty()));
        siteDown(() -> held.get(0).run()); // the download, while the site is down
        // The held Runnable is the task's FutureTask, so get() returns the background result:
        // false for the failed download.
        assertEquals(false, ((FutureTask<?>) held.get(0)).get());
        // Idling delivers the task's result on the main thread.
        shadowOf(a.getMainLooper()).idle();
        signIn("budi", "rahasia123"); // a new server knows no tokens
        assertFalse(cachedPdf().exists());
        assertFalse(pdfShown());
        assertTrue(ShadowLog.getLogsForTag("PDFView").isEmpty()); // no file was handed to the view
        assertFalse(a.isFinishing());
        // a download cancelled after its bytes were written leaves no file either
        start(CourseItemUnitActivity.class, unit(40));
        assertTrue(Site.idleUntil(() -> held.size() == 2));
        // The held FutureTask's this$0 field leads back to its AsyncTask.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(held.get(1), "this$0");
        task.cancel(false);
        // Calling the worker after cancel(false) runs the whole background step with isCancelled()
        // already true. It must return false and leave nothing in the cache.
        assertEquals(false, ReflectionHelpers.<Callable<?>>getField(task, "mWorker").call());
        assertFalse(cachedPdf().exists());
        // Restores the normal executor, so the third visit downloads for real.
        ShadowPausedAsyncTask.reset();
        start(CourseItemUnitActivity.class, unit(40));
        assertTrue(Site.idleUntil(this::pdfShown));
        assertTrue(cachedPdf().length() > 0);
    }

    @Test
    public void unitWithoutPdfPlaysItsVideoElseOpensItsIframeFullScreenUntilDismissed() throws Exception {
        signIn("budi", "rahasia123");
        // Unit 41 has no PDF but has a video, so the video player shows and the PDF view stays
        // hidden.
        Activity video = start(CourseItemUnitActivity.class, unit(41));
        View player = video.findViewById(R.id.video_view);
        assertTrue(Site.idleUntil(player::isShown));
        assertFalse(video.findViewById(R.id.pdfView).isShown());

        // Unit 42 has neither, so its iframe opens in a full-screen dialog that asks for
        // landscape.
        Activity a = start(CourseItemUnitActivity.class, unit(42));
        assertTrue(Site.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertFalse(a.findViewById(R.id.video_view).isShown());
        dialog.dismiss();
        // The wait's result is not asserted, because the lines below check orientation and
        // finishing directly.
        Site.idleUntil(() -> a.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(a.isFinishing());
    }

    // helpers

    /** A network failure: the site is down while `during` runs, then up again on the same port. */
    private static void siteDown(Runnable during) {
        // Starting before stopping makes sure there is a server to stop.
        Site.start();
        Site.stop();
        try {
            during.run();
        } finally {
            // The finally block restarts the server even when an assertion inside fails, so later
            // steps see it up.
            Site.start();
        }
    }

    private Activity start(Class<? extends Activity> screen, Intent intent) {
        // setClass fills in the component, so callers can pass an Intent that carries only extras.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    /** A sign-in through the app's own client and session store. */
    private void signIn(String username, String password) throws java.io.IOException {
        // The JSON is joined by hand, so a username or password used here must contain no quotes
        // or backslashes. The body carries no client_id or state.
        Velderen.Model.UserSignin.Result r = Velderen.ServiceGenerator.INSTANCE.serviceWplms(Velderen.WPLMSApiClient.class)
                .loginWplms("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}").execute().body();
        assertTrue(r.getStatus());
        // The screens read the session from Prefs, so this is what makes the next activity send
        // the token.
        Velderen.Prefs.INSTANCE.setWplmsLogin(app, username, r.getUser(), r.getToken());
    }

    // the extras CourseListFragment gives
    private static Intent course(int id, String name) {
        return new Intent().putExtra("courseId", id).putExtra("courseName", name).putExtra("courseFeatImg", Site.start().url() + "/media/course.png");
    }

    // the extras CourseEnterActivity gives
    private static Intent unit(int id) {
        return new Intent().putExtra("item_id", id).putExtra("course_id", 12).putExtra("item_name", "Unit " + id).putExtra("duration", 600);
    }

    private File cachedPdf() throws Exception {
        return new File(new File(app.getCacheDir(), "pdf"), URLEncoder.encode(Site.start().url() + "/media/unit.pdf", "UTF-8"));
    }

    // PageChangeListener logs the first page once the PDF view has opened the file
    private boolean pdfShown() {
        // ShadowLog keeps entries across screens within one test, which is why the logs are
        // cleared before a second visit.
        return ShadowLog.getLogsForTag("KLC").stream().anyMatch(l -> l.type == Log.INFO && l.msg.equals("0"));
    }

    private static RecyclerView list(Activity a, int tab) {
        Fragment f = ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
        return ((EasyRecyclerView) f.getView().findViewById(R.id.course_rv)).getRecyclerView();
    }

    private static Intent started(Activity a, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one.
        // With none started it returns null, and the class check throws.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static int count(RecyclerView rv) {
        // getCount counts only data items. getItemCount would also count the footer.
        return ((RecyclerArrayAdapter<?>) rv.getAdapter()).getCount();
    }

    private static String ids(RecyclerView rv) {
        return ((RecyclerArrayAdapter<?>) rv.getAdapter()).getAllData().stream()
                .map(c -> ((WPLMSCourse.Course.Data.CourseDetailData) c).getId()).collect(Collectors.toList()).toString();
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Measuring at exactly the current size keeps the window unchanged while RecyclerView lays
        // out and binds its visible rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    private static boolean scrolledToEnd(Activity a, RecyclerView rv) {
        // scrollToPosition only records the target. The layout that follows moves there and binds
        // the last rows, which lets the list load more.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        layout(a);
        // Always true, so the call can lead an idleUntil condition.
        return true;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // what an IconicsTextView shows for "*" full, "h" half and "-" empty stars
    private static String stars(String pattern) {
        StringBuilder s = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            // getCharacter is the glyph an IconicsTextView puts into its text in place of the
            // matching {gmd-...} markup.
            s.append((c == '*' ? GoogleMaterial.Icon.gmd_star : c == 'h' ? GoogleMaterial.Icon.gmd_star_half : GoogleMaterial.Icon.gmd_star_border).getCharacter());
        }
        return s.toString();
    }
}
