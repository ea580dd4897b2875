/*
 * Opens one screen under Robolectric against the local Site server and records what it shows. The
 * screen's class and its extras come from the klc.activity and klc.extras system properties and
 * are built into an Intent. The activity is then set up and the looper is idled for five
 * wall-clock seconds. After that, the decor view's visible texts are printed and the same view is
 * drawn into a PNG under target.
 */
package id.go.briretec.klc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The run command's host part: starts the site's stand-in, launches a screen (klc.activity, default
 * MainActivity, with klc.extras "key=value,..."; 12 is an int, 12L a long), waits for its requests,
 * prints the visible texts and writes target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class AppRun {
    @Test
    public void run() throws Exception {
        System.out.println("site stand-in at " + Site.start().url());
        String name = System.getProperty("klc.activity", "MainActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName("id.go.briretec.klc." + name));
        // An empty klc.extras splits into one empty string, which the next line skips. Each pair
        // splits at its first '=', so a value may itself hold '='. A pair with no '=' makes
        // substring throw.
        for (String pair : System.getProperty("klc.extras", "").split(",")) {
            if (pair.isEmpty()) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            // Examples: "12L" becomes the long 12, "-3" becomes the int -3, and "abc" stays a
            // String. "12L" cannot match the plain integer pattern, so it never reaches the int
            // branch.
            if (value.matches("-?\\d+L")) intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
            else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        // The class is looked up again through the Intent's component, so it is the same name
        // resolved above. setup() takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        long end = System.currentTimeMillis() + 5000;
        // The deadline is fixed before the call, so the condition turns true only once five
        // seconds have passed, however early the responses arrive.
        Site.idleUntil(() -> System.currentTimeMillis() > end); // lets the screen's requests arrive
        View root = activity.getWindow().getDecorView();
        for (String text : Site.visibleTexts(root)) System.out.println("| " + text);
        // The bitmap takes the decor view's laid-out size, which the w400dp-h760dp qualifiers fix.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the stream even if compress throws. The target directory must
        // already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen-" + name + ".png");
    }
}
