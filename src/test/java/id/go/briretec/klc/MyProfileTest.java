/*
 * Drives the signed-in user's own-courses screen and profile screen under Robolectric, on a fixed
 * 400 by 760 dp screen, against a local site that Site starts and stops. The @Before step logs in
 * through the real API client and stores the session in Velderen.Prefs, so each test opens its
 * activity already signed in. Tests that need the course list go through rows, which waits for the
 * list and returns it laid out. The collapse test reads fade animations through alphaAtEnd. The
 * failure test stops the site, and it must restart the site and sign in again before its retry.
 */
package id.go.briretec.klc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.velderen.ganteng.Velderen;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** My profile (MyActivity + MyCoursesFragment) and Profile (ProfileActivity) for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MyProfileTest {

    @Before
    public void signIn() throws Exception {
        // The site has to be up before the login request below, because that request is executed
        // synchronously against it.
        Site.start();
        // The request runs synchronously on the test thread, and its parsed body supplies the user
        // and token that the next statement stores.
        Velderen.Model.UserSignin.Result result = Velderen.ServiceGenerator.INSTANCE.serviceWplms(Velderen.WPLMSApiClient.class)
                .loginWplms(new JSONObject().put("username", "budi").put("password", "rahasia123")
                        .put("client_id", Velderen.OAuth.Wplms.CLIENT_ID).put("state", Velderen.OAuth.Wplms.CLIENT_STATE).toString())
                .execute().body();
        // Storing the login in the application's Prefs is what makes the activities below treat
        // the user as signed in; signedOutProfileOpensLogin undoes it with setLogout.
        Velderen.Prefs.INSTANCE.setWplmsLogin(RuntimeEnvironment.getApplication(), "budi", result.getUser(), result.getToken());
    }

    @Test
    public void myCoursesListsTheUsersCoursesAndOpensOne() {
        // setup() takes the activity through create, start and resume, so the course request has
        // already been sent when rows starts waiting.
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, new Intent()).setup().get();
        // Two rows are expected, matching the two course titles checked next.
        RecyclerView list = rows(activity, 2);
        List<String> texts = Site.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("My Courses", "Dasar-Dasar Penganggaran", "Kepabeanan untuk Pemula")));
        // Clicking the first bound row should start CourseActivity; getNextStartedActivity
        // captures that intent instead of launching it.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent course = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
        // The default of 0 makes a missing courseId fail the equality rather than throw.
        assertEquals(12, course.getIntExtra("courseId", 0));
        assertEquals("Dasar-Dasar Penganggaran", course.getStringExtra("courseName"));
        // The expected picture URL is built from the klc.baseurl system property, so the check
        // holds for whatever base the build sets.
        assertEquals(System.getProperty("klc.baseurl") + "/media/course.png", course.getStringExtra("courseFeatImg"));
    }

    @Test
    public void networkFailureShowsTheErrorPanelAndATapRetries() throws Exception {
        // With the site stopped, the course request made during setup fails, which should bring up
        // the error text view.
        Site.stop();
        MyActivity activity;
        // The try/finally restarts the site even when an assertion fails, so later tests are not
        // left without a server.
        try {
            activity = Robolectric.buildActivity(MyActivity.class, new Intent()).setup().get();
            View error = activity.findViewById(R.id.text_error);
            assertTrue(Site.idleUntil(error::isShown));
            assertTrue(Site.visibleTexts(activity.getWindow().getDecorView()).contains("Network error occured"));
        } finally {
            Site.start();
        }
        signIn(); // the restarted server has forgotten its tokens
        // Tapping the animation view is the retry; with a fresh session the two rows load and the
        // error text is hidden again.
        activity.findViewById(R.id.lottie_error).performClick();
        rows(activity, 2);
        assertFalse(activity.findViewById(R.id.text_error).isShown());
    }

    @Test
    public void drawerScreenShowsIconTextAsIcons() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, new Intent()).setup().get();
        TextView error = activity.findViewById(R.id.text_error);
        // Setting braced icon text on a TextView of this screen must read back as the single Font
        // Awesome glyph, which shows that the screen's text views convert icon text as it is set.
        error.setText("{faw-user}");
        assertEquals(String.valueOf(FontAwesome.Icon.faw_user.getCharacter()), error.getText().toString());
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, new Intent()).setup().get();
        // clickMenuItem passes the logout item to the activity, and its boolean result is asserted
        // so the item must be handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_logout));
        assertFalse(Velderen.Prefs.INSTANCE.isWplmsLogin(activity));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logout both starts LoginActivity and finishes this screen, so Back cannot return to the
        // signed-in view.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileShowsTabsAvatarAndTheTitleAsTheBarCollapses() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup().get();
        // A signed-in user keeps the profile screen open, unlike the signed-out case below.
        assertFalse(activity.isFinishing());
        rows(activity, 2);
        List<String> texts = Site.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("My Courses", "Settings", "Dasar-Dasar Penganggaran")));
        View avatar = activity.findViewById(R.id.profile_image), title = activity.findViewById(R.id.main_textview_title);
        // The avatar's CoordinatorLayout behavior must be AvatarImageBehavior, the part that
        // resizes and moves it as the app bar collapses.
        assertTrue(((CoordinatorLayout.LayoutParams) avatar.getLayoutParams()).getBehavior() instanceof AvatarImageBehavior);
        // Width and y are recorded while the bar is expanded so that the collapsed values can be
        // compared against them.
        int width = avatar.getWidth();
        float y = avatar.getY();
        assertTrue(width > 0);

        ((AppBarLayout) activity.findViewById(R.id.main_appbar)).setExpanded(false, false);
        // Collapsing without animation still starts the title fade; the wait ends once the title
        // has an animation assigned.
        Site.idleUntil(() -> title.getAnimation() != null);
        // alphaAtEnd samples each fade at its end: the collapsed title fades in to 1 while the
        // expanded title block fades out to 0.
        assertEquals(1f, alphaAtEnd(title.getAnimation()), 0f);
        assertEquals(0f, alphaAtEnd(activity.findViewById(R.id.main_linearlayout_title).getAnimation()), 0f);
        assertTrue(avatar.getWidth() + " < " + width, avatar.getWidth() < width);
        assertTrue(avatar.getY() + " < " + y, avatar.getY() < y);
    }

    @Test
    public void signedOutProfileOpensLogin() {
        Velderen.Prefs.INSTANCE.setLogout(RuntimeEnvironment.getApplication());
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Waits until the screen's course list holds n rows and gives the list, laid out. */
    private static RecyclerView rows(Activity activity, int n) {
        // The course list sits inside an EasyRecyclerView, so the inner RecyclerView is taken from
        // it for adapter and view holder access.
        RecyclerView list = ((com.jude.easyrecyclerview.EasyRecyclerView) activity.findViewById(R.id.mycoursesrv)).getRecyclerView();
        // Both the item count and a bound holder for the last position are required, because a
        // filled adapter may not yet be laid out; for n = 2 that means a holder at position 1.
        assertTrue(Site.idleUntil(() -> list.getAdapter().getItemCount() == n && list.findViewHolderForAdapterPosition(n - 1) != null));
        assertNotNull(list.findViewHolderForAdapterPosition(0));
        return list;
    }

    /**
     * Reads an animation's alpha at its final frame without playing it: the start time is pinned
     * to 0 and the transformation is taken at a time equal to the duration, so a 300 ms fade is
     * sampled at 300 ms.
     */
    private static float alphaAtEnd(Animation animation) {
        Transformation t = new Transformation();
        animation.setStartTime(0);
        animation.getTransformation(animation.getDuration(), t);
        return t.getAlpha();
    }
}
