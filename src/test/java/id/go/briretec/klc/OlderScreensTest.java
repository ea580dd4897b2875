/*
 * Opens the older course and quiz activities directly with the intent extras they read, and checks
 * what they load from the local site that Site serves. The course tests cover the tabs, the
 * description HTML, the curriculum rows and the colours taken from the course picture. The quiz
 * tests cover questions shown as swipeable cards, and check that failing requests leave the
 * progress indicator up. Sign-in goes through LmsClientTest.signIn. The last test stops the site
 * and restarts it in a finally block.
 */
package id.go.briretec.klc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.*;
import android.support.v4.view.*;
import android.view.*;
import com.velderen.ganteng.KLCContentHTMLHelperView;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.SwipeDirection;
import id.go.briretec.klc.course.InstructorFragment;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The older course screen and the older quiz screen, each started by an intent with its extras. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Test
    public void courseTabsShowTheCourseInThePicturesColours() {
        // Site.start returns an object whose url() is the base for the featured image extra, so
        // the picture is fetched from the same server.
        String site = Site.start().url();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseActivityOld.class)
                .putExtra("courseId", 12).putExtra("courseName", "Dasar-Dasar Penganggaran").putExtra("courseFeatImg", site + "/media/course.png");
        CourseActivityOld activity = Robolectric.buildActivity(CourseActivityOld.class, intent).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The pager adapter is set only after the course answer arrives, so the tab checks wait
        // for it first.
        assertTrue(Site.idleUntil(() -> pager.getAdapter() instanceof CourseActivityOld.CourseDetailPagerAdapter));
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) assertEquals(List.of("Description", "Curriculum", "Instructors").get(i), tabs.getTabAt(i).getText());
        KLCContentHTMLHelperView description = activity.findViewById(R.id.course_desc);
        // The description is checked through the last HTML string loaded into its web view,
        // including the bold markup inside it.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("<b>penganggaran</b> negara"));
        View root = activity.getWindow().getDecorView();
        // The curriculum arrives asynchronously, so the test waits for one row to show before
        // checking the other three.
        assertTrue(Site.idleUntil(() -> Site.visibleTexts(root).contains("Kuis penganggaran")));
        assertTrue(Site.visibleTexts(root).containsAll(List.of("Pengantar", "Konsep anggaran (PDF)", "Webinar penganggaran")));

        tabs.getTabAt(2).select();
        // Idling the main looper after the tab selection lets the pager switch pages and create
        // the instructor fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof InstructorFragment));

        // the picture's palette (a placeholder without vibrant swatches: the fallback colour) paints the tab strip and the status bar
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);
        // The background is cast to ColorDrawable, so the tab strip must be painted with a plain
        // colour; the wait ends when that colour is no longer colorPrimary.
        assertTrue(Site.idleUntil(() -> ((ColorDrawable) tabs.getBackground()).getColor() != primary));
        assertEquals(activity.getWindow().getStatusBarColor(), ((ColorDrawable) tabs.getBackground()).getColor());
    }

    @Test
    public void aSignedInUserSeesTheCurriculumToo() throws Exception {
        // Signing in changes only the session; the same intent must still lead to curriculum rows.
        LmsClientTest.signIn("budi", "rahasia123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseActivityOld.class)
                .putExtra("courseId", 12).putExtra("courseName", "Dasar-Dasar Penganggaran").putExtra("courseFeatImg", Site.start().url() + "/media/course.png");
        View root = Robolectric.buildActivity(CourseActivityOld.class, intent).setup().get().getWindow().getDecorView();
        assertTrue(Site.idleUntil(() -> Site.visibleTexts(root).contains("Kuis penganggaran")));
    }

    @Test
    public void quizShowsTheQuestionsAsCardsAndASwipeMovesOn() throws Exception {
        LmsClientTest.signIn("budi", "rahasia123");
        // This screen reads course_id, item_id, item_name and duration, not the camelCase keys of
        // the course screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseItemQuizActivityOld.class)
                .putExtra("course_id", 12).putExtra("item_id", 43).putExtra("item_name", "Kuis penganggaran").putExtra("duration", 600);
        CourseItemQuizActivityOld activity = Robolectric.buildActivity(CourseItemQuizActivityOld.class, intent).setup().get();
        View progress = activity.findViewById(R.id.quiz_progress_bar);
        CardStackView cards = activity.findViewById(R.id.quiz_view);
        // The progress bar turning GONE marks the questions as loaded; the card stack should then
        // be visible and hold three questions.
        assertTrue(Site.idleUntil(() -> progress.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, cards.getVisibility());
        assertEquals(3, cards.getAdapter().getCount());
        // The top card is the last child, so with three cards it sits at index 2; its texts are
        // the question followed by its four options in order.
        assertEquals(List.of("Siapa yang mengesahkan APBN?", "DPR", "MA", "BPK", "KPK"), Site.visibleTexts(cards.getChildAt(2)));

        // A left swipe moves the top index from 0 to 1.
        cards.swipe(SwipeDirection.Left);
        assertEquals(1, cards.getTopIndex());
        assertEquals("Tahun anggaran dimulai pada bulan?", Site.visibleTexts(cards.getChildAt(1)).get(0)); // the top card is the last child
        cards.swipe(SwipeDirection.Right);
        cards.swipe(SwipeDirection.Right); // the last card: the quiz ends without a crash
        // After the third swipe the stack has no child views left.
        assertEquals(0, cards.getChildCount());
    }

    @Test
    public void quizOfAnUnknownItemOrWithTheSiteDownKeepsItsProgressWithoutACrash() throws Exception {
        LmsClientTest.signIn("budi", "rahasia123");
        try {
            for (int item : new int[]{999, 43}) { // an answer without a body (404), then a network failure
                // The site is stopped only before the second round, so item 999 gets a real 404
                // answer and item 43 gets a connection failure.
                if (item == 43) Site.stop();
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseItemQuizActivityOld.class).putExtra("course_id", 12).putExtra("item_id", item);
                CourseItemQuizActivityOld activity = Robolectric.buildActivity(CourseItemQuizActivityOld.class, intent).setup().get();
                // A fixed three-second window is idled through because neither case changes a view
                // the test could wait for; the progress bar must still be visible afterwards.
                long end = System.currentTimeMillis() + 3000;
                Site.idleUntil(() -> System.currentTimeMillis() > end); // the answer or the failure arrives
                assertEquals(View.VISIBLE, activity.findViewById(R.id.quiz_progress_bar).getVisibility());
            }
        } finally {
            // Restarting the site in finally keeps later tests supplied with a server.
            Site.start();
        }
    }
}
