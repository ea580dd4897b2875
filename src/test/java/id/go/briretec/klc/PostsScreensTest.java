/*
 * Exercises the app's post screens against a local site that Site starts before every test. The
 * screens covered are the start screen, the drawer, the Knowledge Center tabs with paging, post
 * search, and a single post with or without video. Each test builds its activity through open or
 * openPost, waits on Site.idleUntil for network results, and forces measure and layout with layout
 * so that RecyclerView rows get bound. Private state the screens do not expose, namely the drawer
 * field and the fragment's page counter, is read by reflection. A signed-in session comes from a
 * real login stored in Velderen.Prefs. Tests that stop the site for failure paths start it again
 * before the next request.
 */
package id.go.briretec.klc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.jude.easyrecyclerview.EasyRecyclerView;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.Drawer;
import com.velderen.ganteng.Velderen;
import id.go.briretec.klc.course.PostsFragment;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start, drawer, home posts, Knowledge Center, post search, post; each on the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PostsScreensTest {

    @Before
    public void site() {
        // Every test needs the site running before its activity is built, because the screens
        // request data as soon as they are created.
        Site.start();
    }

    // ---- screens --------------------------------------------------------------------------------

    @Test
    public void startShowsFeaturedCoursesAndLatestPosts() throws Exception {
        MainActivity a = open(MainActivity.class);
        RecyclerView posts = a.findViewById(R.id.posts_rv);
        // The wait requires both the ten post rows and the two featured slides, since they come
        // from separate requests.
        assertTrue(Site.idleUntil(() -> posts.getAdapter().getItemCount() == 10
                && Site.visibleTexts(a.findViewById(R.id.featured_slider)).size() == 2));
        assertEquals(Arrays.asList("Dasar-Dasar Penganggaran", "Pengelolaan Barang Milik Negara"), Site.visibleTexts(a.findViewById(R.id.featured_slider)));
        // Rows are bound only after a layout pass, so layout runs before any view holder is read.
        layout(a);
        View row = posts.findViewHolderForAdapterPosition(0).itemView;
        // A row shows title, author and the date reformatted into day, month name and year; for
        // example, 2018-09-13T10:15:00 appears as 13 September 2018 in the search test.
        assertEquals(Arrays.asList("Anggaran 2019 disahkan", "Redaksi KLC", "14 September 2018"), Site.visibleTexts(row));
        ImageView slidePicture = firstImage(a.findViewById(R.id.featured_slider));
        // Pictures load asynchronously; a BitmapDrawable in both the first slide image and the
        // row's featured image shows that both downloads finished.
        assertTrue("pictures arrive", Site.idleUntil(() -> slidePicture.getDrawable() instanceof BitmapDrawable
                && ((ImageView) row.findViewById(R.id.post_featuredimg)).getDrawable() instanceof BitmapDrawable));
        assertNotNull(a.findViewById(R.id.toolbar));
        // Signed out, the drawer holds three items; the My Profile item appears only with a
        // session, as the signed-in test checks.
        assertEquals(3, drawer(a).getDrawerItems().size());
    }

    @Test
    public void drawerItemsOpenTheirScreensAfterTheDelay() throws Exception {
        MainActivity a = open(MainActivity.class);
        Drawer drawer = drawer(a);
        // A signed-out drawer has no My Profile entry, so getDrawerItem returns null for its id.
        assertNull(drawer.getDrawerItem(R.id.drawer_myprofile_identifier));
        Class<?>[] targets = {MainActivity.class, PostsActivity.class, CoursesActivity.class};
        int[] ids = {R.id.drawer_home_identifier, R.id.drawer_posts_identifier, R.id.drawer_courses_identifier};
        for (int i = 0; i < ids.length; i++) {
            // Passing true fires the item's listener as a user tap would.
            drawer.setSelection(ids[i], true);
            // Idling 100 ms and then 200 ms more brackets the delayed start: nothing has started
            // at 100 ms, and the target has started by 300 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertNull("not before 250 ms", shadowOf(a).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertStarted(a, targets[i]);
            // Each choice, Home on the home screen included, starts its target and finishes the
            // current screen.
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void homePostOpensItAndTheBoxOpensKnowledgeCenter() throws Exception {
        MainActivity a = open(MainActivity.class);
        RecyclerView posts = a.findViewById(R.id.posts_rv);
        assertTrue(Site.idleUntil(() -> posts.getAdapter().getItemCount() == 10));
        layout(a);
        // Position 1 is the second post, whose extras are then checked field by field against what
        // PostActivity reads.
        posts.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent post = assertStarted(a, PostActivity.class);
        // Long extras use 0 as the default so a missing value fails the equality.
        assertEquals(313L, post.getLongExtra("postId", 0));
        assertEquals("Video: mengisi SPT pajak", post.getStringExtra("postTitle"));
        assertEquals("Rina Kusuma", post.getStringExtra("postAuthor"));
        assertEquals(7L, post.getLongExtra("postAuthorId", 0));
        assertEquals("2018-09-13T10:15:00", post.getStringExtra("postDate"));
        assertTrue(post.getStringExtra("postFeaturedImage").endsWith("/media/post.png"));
        // Both the load-more card and the posts container lead to PostsActivity.
        a.findViewById(R.id.posts_cardview_container_loadmore).performClick();
        assertStarted(a, PostsActivity.class);
        a.findViewById(R.id.posts_container).performClick();
        assertStarted(a, PostsActivity.class);
    }

    @Test
    public void knowledgeCenterTabsListTheirCategoriesAndPageOnAtTheEnd() throws Exception {
        PostsActivity a = open(PostsActivity.class);
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        // Nine tabs with All first; the test pairs tab 5 with the fragment for category 289.
        assertEquals(9, tabs.getTabCount());
        assertEquals("All", tabs.getTabAt(0).getText());
        assertEquals("Pajak", tabs.getTabAt(5).getText());
        assertEquals("Perimbangan Keuangan", tabs.getTabAt(8).getText());
        // list finds each tab's fragment by its catId argument; the All tab has none, so it is
        // looked up with null.
        RecyclerView all = list(a, null), pajak = list(a, "289");
        assertTrue(Site.idleUntil(() -> all.getAdapter().getItemCount() == 10 && pajak.getAdapter().getItemCount() == 3));
        tabs.getTabAt(5).select();
        layout(a);
        assertEquals("Pajak daerah dan retribusi", title(pajak, 2));
        tabs.getTabAt(0).select();
        // Binding the last row of All asks for page 2, which adds four posts to reach fourteen.
        scrollToEnd(a, all);
        assertTrue("page 2 appended", Site.idleUntil(() -> all.getAdapter().getItemCount() == 14));
        layout(a);
        assertEquals("Anggaran 2019 disahkan", title(all, 0));
        // Row 13 is the last of the fourteen and comes from page 2.
        assertEquals("Pajak daerah dan retribusi", title(all, 13));
    }

    @Test
    public void searchListsMatchesOpensOneAndClosingBringsTabsBack() throws Exception {
        PostsActivity a = open(PostsActivity.class);
        SearchView search = openSearch(a);
        // Opening search hides the tabs, and the search toolbar takes their place.
        assertEquals(View.GONE, a.findViewById(R.id.tabLayout).getVisibility());
        // Passing true as the submit flag sends the query as if the user pressed search.
        search.setQuery("pajak", true);
        RecyclerView results = a.findViewById(R.id.search_result_rv);
        assertTrue(Site.idleUntil(() -> results.getAdapter().getItemCount() == 3 && results.getVisibility() == View.VISIBLE));
        layout(a);
        View row = results.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(Arrays.asList("Video: mengisi SPT pajak", "Rina Kusuma", "13 September 2018"), Site.visibleTexts(row));
        assertTrue(Site.idleUntil(() -> ((ImageView) row.findViewById(R.id.search_iconpost)).getDrawable() instanceof BitmapDrawable));
        assertEquals("Pajak daerah dan retribusi", ((TextView) results.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.search_posttitle)).getText().toString());
        row.performClick();
        assertEquals(313L, assertStarted(a, PostActivity.class).getLongExtra("postId", 0));
        // Collapsing the search action view should restore the tabs and pager; the 400 ms idle
        // lets posted work run before the visibilities are read.
        searchItem(a).collapseActionView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabLayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_pager).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.search_result_container).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.searchtoolbar).getVisibility());
        // Closing the search also empties the results adapter.
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test
    public void postShowsItsExtrasBodyAndVideoPlayButton() throws Exception {
        // openPost passes the header fields as extras, so the title, author and date show before
        // the body loads.
        PostActivity a = openPost(313L, "Video: mengisi SPT pajak", "Rina Kusuma", "2018-09-13T10:15:00");
        assertEquals(Arrays.asList("Video: mengisi SPT pajak", "Rina Kusuma", "13 September 2018"),
                Site.visibleTexts((View) a.findViewById(R.id.post_title).getParent()));
        View play = a.findViewById(R.id.post_video_playbutton);
        // body is null until HTML has been loaded into the post's web view, so this waits for the
        // post answer as well as the play button.
        assertTrue(Site.idleUntil(() -> body(a) != null && play.getVisibility() == View.VISIBLE));
        assertTrue(body(a).contains("Panduan singkat mengisi SPT."));
        assertTrue(Site.idleUntil(() -> ((ImageView) a.findViewById(R.id.featured_image)).getDrawable() instanceof BitmapDrawable));
        // No iframe remains in the loaded HTML, while the play button is visible.
        assertFalse(body(a).contains("<iframe"));
        tcking.github.com.giraffeplayer2.VideoView video = a.findViewById(R.id.post_video_view);
        // The play button toggles: the first click starts playback, shows the video view and hides
        // the button; the second click pauses and shows the button again.
        play.performClick();
        assertTrue(video.getPlayer().isPlaying());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.INVISIBLE, play.getVisibility());
        play.performClick();
        assertFalse(video.getPlayer().isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    // ---- rules and branches ---------------------------------------------------------------------

    @Test
    public void signedInDrawerHasMyProfileAndTheProfileActionFollowsTheSession() throws Exception {
        PostsActivity out = open(PostsActivity.class);
        MenuItem profile = menu(out).findItem(R.id.action_profile);
        assertTrue(profile.getIcon() instanceof IconicsDrawable);
        // Signed out, the profile action carries an icon drawable and leads to LoginActivity.
        out.onOptionsItemSelected(profile);
        assertStarted(out, LoginActivity.class);

        // The session affects only activities built after it, so a second PostsActivity is opened.
        signIn();
        PostsActivity in = open(PostsActivity.class);
        Drawer drawer = drawer(in);
        assertNotNull(drawer.getDrawerItem(R.id.drawer_myprofile_identifier));
        MenuItem picture = menu(in).findItem(R.id.action_profile);
        // Signed in, the profile action's icon becomes the user's downloaded picture, a
        // BitmapDrawable.
        assertTrue("user's picture", Site.idleUntil(() -> picture.getIcon() instanceof BitmapDrawable));
        in.onOptionsItemSelected(picture);
        assertStarted(in, MyActivity.class);
        // The My Profile drawer item also leads to MyActivity once the drawer delay has passed.
        drawer.setSelection(R.id.drawer_myprofile_identifier, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertStarted(in, MyActivity.class);
    }

    @Test
    public void pagePastTheLastKeepsTheListAndIsAskedAgain() throws Exception {
        PostsActivity a = open(PostsActivity.class);
        RecyclerView all = list(a, null);
        assertTrue(Site.idleUntil(() -> all.getAdapter().getItemCount() == 10));
        PostsFragment fragment = fragment(a, null);
        View more = fragment.getView().findViewById(R.id.loadmore_animation);
        // The site is stopped only after page 1 has loaded, so only the page 2 request meets the
        // network failure.
        Site.stop();
        scrollToEnd(a, all); // page 2, no network: the dots stop
        assertTrue(Site.idleUntil(() -> more.getVisibility() == View.GONE));
        Site.start();
        for (int i = 0; i < 2; i++) { // the last row leaves and comes back twice before page 2 answers
            // Scrolling far up and back to the end binds the last row again, and each bind may ask
            // for the next page.
            all.scrollBy(0, -100000);
            scrollToEnd(a, all);
        }
        // The sleep gives the background request time to reach the server, since Site.idleUntil
        // only starts afterwards.
        Thread.sleep(500);
        assertTrue(Site.idleUntil(() -> all.getAdapter().getItemCount() >= 14 && more.getVisibility() == View.GONE));
        // Fourteen rows means ten plus page 2's four, added a single time; a second append would
        // give eighteen.
        assertEquals("page 2 asked once", 14, all.getAdapter().getItemCount());
        scrollToEnd(a, all); // page 3: HTTP 400 rest_post_invalid_page_number
        // The dots show right after the end is reached, before the failing answer is handled.
        assertEquals(View.VISIBLE, more.getVisibility());
        assertTrue(Site.idleUntil(() -> more.getVisibility() == View.GONE));
        assertEquals(14, all.getAdapter().getItemCount());
        // page is private, so it is read by reflection; the expected value is a Long, which
        // requires the field to hold 2L, the last page that loaded.
        Field page = PostsFragment.class.getDeclaredField("page");
        page.setAccessible(true);
        assertEquals("the next end asks page 3 again", 2L, page.get(fragment));
    }

    @Test
    public void searchWithoutMatchOrAnswerShowsTheErrorPanel() throws Exception {
        PostsActivity a = open(PostsActivity.class);
        SearchView search = openSearch(a);
        search.setQuery("pajak", true);
        search.setQuery("zzzz", true); // before "pajak" has answered: only this query's answer shows
        // The sleep lets both requests finish on their background threads before the main looper
        // delivers their answers.
        Thread.sleep(500);
        View error = a.findViewById(R.id.error_container), loading = a.findViewById(R.id.loading_container);
        assertTrue(Site.idleUntil(() -> error.getVisibility() == View.VISIBLE));
        // With no match, the error panel shows its message while the list and the loading view are
        // hidden and the adapter stays empty.
        assertTrue(Site.visibleTexts(error).contains("No posts found"));
        assertEquals(View.GONE, a.findViewById(R.id.search_result_rv).getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.search_result_rv)).getAdapter().getItemCount());
        Site.stop();
        search.setQuery("pajak", true); // no network: the panel, not the dots
        assertTrue(Site.idleUntil(() -> loading.getVisibility() == View.GONE && error.getVisibility() == View.VISIBLE));
    }

    @Test
    public void postWithoutVideoHasNoPlayButton() throws Exception {
        // Post 312 has no video, so both the play button and the video view stay GONE after the
        // body loads.
        PostActivity a = openPost(312L, "Bea Cukai dan barang kiriman", "Redaksi KLC", "2018-09-12T08:30:00");
        assertTrue(Site.idleUntil(() -> body(a) != null));
        assertTrue(body(a).contains("Aturan baru untuk barang kiriman luar negeri."));
        assertEquals(View.GONE, a.findViewById(R.id.post_video_playbutton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.post_video_view).getVisibility());
    }

    @Test
    public void unknownPostKeepsTheScreenWithItsExtras() throws Exception {
        // Post 999 is unknown to the site, while the extras still carry a title and author.
        PostActivity a = openPost(999L, "Bea Cukai dan barang kiriman", "Redaksi KLC", "2018-09-12T08:30:00");
        long end = System.currentTimeMillis() + 1000;
        Site.idleUntil(() -> System.currentTimeMillis() > end); // the 404 answers meanwhile
        // Nothing is loaded into the web view for the failed request, yet the title from the
        // extras stays on screen.
        assertNull(body(a));
        assertEquals("Bea Cukai dan barang kiriman", ((TextView) a.findViewById(R.id.post_title)).getText().toString());
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static <T extends Activity> T open(Class<T> screen) {
        // Builds the screen with an explicit component intent and takes it to the resumed state.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** As MainActivity, PostsActivity and PostsFragment start it. */
    private static PostActivity openPost(long id, String title, String author, String date) {
        // The cast boxes 7L and selects the Serializable overload of putExtra, so the author id is
        // stored as a Long object; getLongExtra still reads it back.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra("postId", id).putExtra("postTitle", title)
                .putExtra("postFeaturedImage", Site.start().url() + "/media/post.png")
                .putExtra("postAuthor", author).putExtra("postAuthorId", (java.io.Serializable) 7L).putExtra("postDate", date);
        return Robolectric.buildActivity(PostActivity.class, i).setup().get();
    }

    private static String body(PostActivity a) {
        // The body is the HTML last passed to loadDataWithBaseURL on the post's WebView; null
        // means nothing has been loaded yet.
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL d = shadowOf((android.webkit.WebView) a.findViewById(R.id.postcontent)).getLastLoadDataWithBaseURL();
        return d == null ? null : d.data;
    }

    private static Intent assertStarted(Activity a, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls check
        // consecutive starts.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("started " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void signIn() throws Exception {
        String body = new JSONObject().put("username", "budi").put("password", "rahasia123")
                .put("client_id", Velderen.OAuth.Wplms.CLIENT_ID).put("state", Velderen.OAuth.Wplms.CLIENT_STATE).toString();
        Velderen.Model.UserSignin.Result r = Velderen.ServiceGenerator.INSTANCE.serviceWplms(Velderen.WPLMSApiClient.class)
                .loginWplms(body).execute().body();
        // The login must report success before the user and token are stored as the session.
        assertTrue(r.getStatus());
        Velderen.Prefs.INSTANCE.setWplmsLogin(RuntimeEnvironment.getApplication(), "budi", r.getUser(), r.getToken());
    }

    private static Drawer drawer(BaseDrawerActivity a) throws Exception {
        // The drawer is a private field declared in BaseDrawerActivity, so it is looked up on that
        // class rather than on the subclass.
        Field f = BaseDrawerActivity.class.getDeclaredField("drawer");
        f.setAccessible(true);
        return (Drawer) f.get(a);
    }

    private static SearchView openSearch(PostsActivity a) {
        Menu menu = menu(a);
        // Selecting the search action opens the search toolbar; after 300 ms of idling, its search
        // item must be expanded.
        a.onOptionsItemSelected(menu.findItem(R.id.action_search));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchtoolbar).getVisibility());
        assertTrue(searchItem(a).isActionViewExpanded());
        return (SearchView) searchItem(a).getActionView();
    }

    /** The toolbar's menu, which AppCompat fills on the next frame. */
    private static Menu menu(Activity a) {
        // Idling 50 ms lets that frame run before the menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static MenuItem searchItem(PostsActivity a) {
        // The search field is the action view of an item on the separate search toolbar, not on
        // the main toolbar.
        return ((Toolbar) a.findViewById(R.id.searchtoolbar)).getMenu().findItem(R.id.action_filter_search);
    }

    private static PostsFragment fragment(PostsActivity a, String catId) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Fragments are matched on their catId argument with Objects.equals, so null matches
            // the All tab; when nothing matches, the test fails with an AssertionError.
            if (f instanceof PostsFragment && java.util.Objects.equals(catId, f.getArguments().getString("catId"))) return (PostsFragment) f;
        }
        throw new AssertionError("no tab for " + catId);
    }

    private static RecyclerView list(PostsActivity a, String catId) {
        return ((EasyRecyclerView) fragment(a, catId).getView().findViewById(R.id.posts_rv)).getRecyclerView();
    }

    private static String title(RecyclerView rv, int position) {
        // Scrolling to the position and laying out binds its row, which
        // findViewHolderForAdapterPosition needs; the cast takes the list's context to be the
        // activity.
        rv.scrollToPosition(position);
        layout((Activity) rv.getContext());
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.post_title)).getText().toString();
    }

    /** Binds the last row, as a user's scroll to the list's end does. */
    private static void scrollToEnd(Activity a, RecyclerView rv) {
        // The first layout fixes the list's size, the scroll targets the last adapter position (13
        // for 14 items), and the second layout binds that row.
        layout(a);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        layout(a);
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Re-measuring at the window's current size with EXACTLY specs, then laying out, lets
        // RecyclerView bind rows without waiting for a frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    private static ImageView firstImage(View v) {
        // Searches depth-first in child order and returns the first ImageView found, or null when
        // the tree has none.
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ImageView found = firstImage(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
