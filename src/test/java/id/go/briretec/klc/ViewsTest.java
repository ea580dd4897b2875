package id.go.briretec.klc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.view.*;
import android.widget.FrameLayout;
import com.velderen.ganteng.Banget;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * The app's views (job 21); KLCContentHTMLHelperView's HTML is checked on the course screen's description tab (OlderScreensTest).
 * KLCQuizView and VelderenRecyclerView only hand their constructor on to the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** A nested-scrolling parent that takes a quarter of each drag before its child scrolls, and notes what it is offered. */
    static class Parent extends FrameLayout implements NestedScrollingParent {
        final List<String> heard = new ArrayList<>();
        Parent(Context context) { super(context); }
        @Override public boolean onStartNestedScroll(View child, View target, int axes) { return heard.add("start " + axes); }
        @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) { heard.add("before " + dy); consumed[1] = dy / 4; }
        @Override public void onNestedScroll(View target, int dxc, int dyc, int dxu, int dyu) { heard.add("after " + dyu); }
        @Override public void onStopNestedScroll(View child) { heard.add("stop"); }
    }

    @Test
    public void bangetOffersAVerticalDragToItsParentBeforeAndAfterScrollingItself() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Parent parent = new Parent(activity);
        Banget web = new Banget(activity);
        parent.addView(web, 400, 400);
        activity.setContentView(parent);

        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 200, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 180, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 180, 0));
        assertEquals(List.of("start " + View.SCROLL_AXIS_VERTICAL, "before 100", "after 75", "before 20", "after 15", "stop"), parent.heard);
        assertFalse(web.hasNestedScrollingParent());
    }
}
