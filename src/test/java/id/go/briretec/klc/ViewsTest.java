package id.go.briretec.klc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.NestedScrollingParent;
import android.support.v7.widget.LinearLayoutManager;
import android.view.*;
import android.widget.*;
import com.jude.easyrecyclerview.adapter.*;
import com.velderen.ganteng.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The app's views (job 21); KLCContentHTMLHelperView's HTML is checked on the course screen's description tab (OlderScreensTest). */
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

    @Test
    public void quizAndListViewsMadeInCodeShowTheirItems() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        KLCQuizView quiz = new KLCQuizView(activity, null, 0);
        quiz.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, List.of("Soal 1", "Soal 2")));
        assertEquals("Soal 1", ((TextView) quiz.getChildAt(1)).getText().toString()); // the top card is the last child

        VelderenRecyclerView list = new VelderenRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerArrayAdapter<String> adapter = new RecyclerArrayAdapter<String>(activity) {
            @Override public BaseViewHolder<String> OnCreateViewHolder(ViewGroup parent, int viewType) {
                return new BaseViewHolder<String>(parent, android.R.layout.simple_list_item_1) {
                    @Override public void setData(String item) { ((TextView) itemView).setText(item); }
                };
            }
        };
        list.setAdapterWithProgress(adapter);
        adapter.addAll(List.of("Unit 1", "Unit 2"));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Unit 1", "Unit 2"), Site.visibleTexts(list));
    }
}
