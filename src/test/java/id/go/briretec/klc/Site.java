package id.go.briretec.klc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import com.bumptech.glide.Glide;
import klcsite.SiteServer;
import org.robolectric.RuntimeEnvironment;

/** The site's stand-in for tests and runs: one server a JVM, with the app's address settings pointed at it. */
final class Site {
    private static SiteServer server;
    private static int port; // kept, so that start() after stop() comes back on the address the app has read
    private static Object application;

    static synchronized SiteServer start() {
        if (application != RuntimeEnvironment.getApplication()) {
            // A new test: Glide outlives it, and a load left running by the last test would never
            // finish (its main-looper callback went with that test), stalling the same picture here.
            application = RuntimeEnvironment.getApplication();
            Glide.tearDown();
        }
        if (server == null) {
            server = SiteServer.start(port);
            port = java.net.URI.create(server.url()).getPort();
            System.setProperty("klc.baseurl", server.url());
            System.setProperty("klc.ssourl", server.ssoUrl());
        }
        return server;
    }

    /** A network failure until the next start(). */
    static synchronized void stop() {
        server.stop();
        server = null;
    }

    /** Runs the main looper until the condition holds, for 15 s at most (the HTTP calls run on OkHttp's threads). */
    static boolean idleUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16)); // a frame, so views lay out and draw
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** The texts that a person sees on the screen. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
