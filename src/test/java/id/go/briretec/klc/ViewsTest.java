/*
 * Drives Banget, a WebView, with hand-made touch events inside a Parent that logs every
 * nested-scrolling call, then compares that log with the expected sequence. The same view and
 * parent serve both passes, so the log is cleared between them. In the second pass the WebView's
 * provider is swapped, by reflection, for a proxy whose view delegate records each touch action.
 * That shows which events reach the WebView's own handling.
 */
package id.go.briretec.klc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.view.*;
import android.widget.FrameLayout;
import com.velderen.ganteng.Banget;
import java.lang.reflect.Proxy;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's views; KLCContentHTMLHelperView's HTML is checked on the course screen's description tab (OlderScreensTest).
 * KLCQuizView and VelderenRecyclerView only hand their constructor on to the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** A nested-scrolling parent that takes a quarter of each drag (or, with share 0, nothing) before its child scrolls, and notes what it is offered. */
    static class Parent extends FrameLayout implements NestedScrollingParent {
        /**
         * Each nested-scroll call appends one entry, so the list records both which calls came and
         * in what order.
         */
        final List<String> heard = new ArrayList<>();
        int share = 4;
        Parent(Context context) { super(context); }
        /**
         * ArrayList.add always returns true, so every nested scroll is accepted.
         */
        @Override public boolean onStartNestedScroll(View child, View target, int axes) { return heard.add("start " + axes); }
        /**
         * Example: a dy of 100 with share 4 consumes 25. Share 0 is handled apart because dy / 0
         * would throw.
         */
        @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) { heard.add("before " + dy); consumed[1] = share == 0 ? 0 : dy / share; }
        @Override public void onNestedScroll(View target, int dxc, int dyc, int dxu, int dyu) { heard.add("after " + dyu); }
        @Override public void onStopNestedScroll(View child) { heard.add("stop"); }
    }

    @Test
    public void bangetOffersAVerticalDragToItsParentBeforeAndAfterScrollingItself() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Parent parent = new Parent(activity);
        Banget web = new Banget(activity);
        parent.addView(web, 400, 400);
        activity.setContentView(parent);

        // The finger goes from y 300 to 200 to 180, so the two moves offer dy 100 and then 20.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 200, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 180, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 180, 0));
        // Each "after" is the part the parent left: 100 − 25 = 75 and 20 − 5 = 15.
        assertEquals(List.of("start " + View.SCROLL_AXIS_VERTICAL, "before 100", "after 75", "before 20", "after 15", "stop"), parent.heard);
        // After the UP the nested scroll has stopped, so no parent is still attached.
        assertFalse(web.hasNestedScrollingParent());

        // a parent that takes nothing first: each move offers only its own distance; a second finger reaches the web view
        parent.heard.clear();
        parent.share = 0;
        List<Integer> reached = new ArrayList<>(); // the actions that reach the WebView's own handling (its provider)
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        Object delegate = ReflectionHelpers.callInstanceMethod(provider, "getViewDelegate");
        Class<?> delegateType = Class.forName("android.webkit.WebViewProvider$ViewDelegate"), providerType = Class.forName("android.webkit.WebViewProvider");
        // The proxy passes every call on to the real delegate and only notes the action of each
        // onTouchEvent.
        Object watched = Proxy.newProxyInstance(delegateType.getClassLoader(), new Class<?>[] {delegateType}, (p, m, a) -> {
            if (m.getName().equals("onTouchEvent")) reached.add(((MotionEvent) a[0]).getActionMasked());
            return m.invoke(delegate, a);
        });
        // The provider proxy hands out the watching delegate and forwards everything else, so the
        // WebView's own touch handling goes through it.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] {providerType},
                (p, m, a) -> m.getName().equals("getViewDelegate") ? watched : m.invoke(provider, a)));
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 200, 0));
        // The second finger's down and up come between the moves; they must reach the provider and
        // add nothing to the parent's log.
        web.onTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_POINTER_DOWN, 50, 200, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 18, MotionEvent.ACTION_POINTER_UP, 50, 200, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 180, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 180, 0));
        // With share 0 the parent consumes nothing, so each "after" is the whole move: 100 and 20.
        assertEquals(List.of("start " + View.SCROLL_AXIS_VERTICAL, "before 100", "after 100", "before 20", "after 20", "stop"), parent.heard);
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), reached);
    }
}
