/*
 * Drives LoginActivity under Robolectric through password sign-in and the web-view sign-on dialog,
 * idling the main looper until each asynchronous result appears. Each test starts the site and
 * builds a fresh activity. It then either fills the username and password fields and clicks login,
 * or opens the sign-on dialog and reports a finished page to the web view's client. Results are
 * read from Velderen.Prefs, from whether the activity is finishing, and from the latest toast, the
 * snackbar text and the texts of the latest dialog. Tests that stop the site restart it in a
 * finally block so the next test finds it running.
 */
package id.go.briretec.klc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.R.id;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velderen.ganteng.Velderen;
import im.delight.android.webview.AdvancedWebView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity's password sign-in and single sign-on against the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The first identity completes sign-on; the second gets the first-time warning and no session.
     */
    private static final String SITI = "198501012010012001", ANDI = "199002022015021002";
    private LoginActivity activity;

    @Before
    public void open() {
        Site.start();
        // setup() takes the activity through its lifecycle to resumed, so its views and click
        // listeners exist before the tests touch them.
        activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
    }

    @Test
    public void passwordSignInStoresTheSessionAndCloses() {
        signIn("budi", "rahasia123");
        // idleUntil reports whether the condition came true, so wrapping it in assertTrue turns a
        // timeout into a failure.
        assertTrue(Site.idleUntil(activity::isFinishing));
        assertTrue(Velderen.Prefs.INSTANCE.isWplmsLogin(activity));
        assertEquals("Budi Santoso", Velderen.Prefs.INSTANCE.getUser(activity).getName());
        assertEquals("Welcome back, Budi Santoso", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalsAndFailuresShowTheirMessage() {
        signIn("budi", "salah");
        assertEquals("The password you entered for the username budi is incorrect.", snackbar());
        // With the site stopped, the next attempt fails to connect. Only the message prefix is
        // checked because the rest depends on the address.
        Site.stop();
        try {
            signIn("budi", "rahasia123");
            String failure = snackbar();
            assertTrue(failure, failure.startsWith("Failed to connect to"));
        } finally {
            Site.start();
        }
        // Neither the refusal nor the failure may close the activity or leave a stored session.
        assertFalse(activity.isFinishing());
        assertFalse(Velderen.Prefs.INSTANCE.isWplmsLogin(activity));
    }

    @Test
    public void singleSignOnSignsTheIdentityIn() {
        AdvancedWebView page = openSignOn();
        // The authorize address is expected to begin with the klc.ssourl system property, the same
        // property the site-down test repoints.
        assertEquals(System.getProperty("klc.ssourl") + "/oauth/authorize?response_type=code&client_id=YOUR_CLIENT_ID"
                + "&redirect_uri=https://learning.acme.example/", shadowOf((WebView) page).getLastLoadedUrl());
        // The identity travels as the code query parameter of the redirect the dialog's page
        // finishes on.
        finish(page, "https://learning.acme.example/?code=" + SITI);
        assertTrue(Site.idleUntil(() -> Velderen.Prefs.INSTANCE.isWplmsLogin(activity)));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Hi Siti Rahmawati\r\nplease wait"));
        assertEquals(SITI, Velderen.Prefs.INSTANCE.getUser(activity).getUsername());
        assertEquals("Siti Rahmawati", Velderen.Prefs.INSTANCE.getUser(activity).getName());
        // The activity is expected to finish only after the main looper advances two seconds past
        // the greeting dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstTimeIdentityGetsTheWarning() {
        finish(openSignOn(), "https://learning.acme.example/?code=" + ANDI);
        // Waits for the warning dialog itself, since a progress dialog may be the latest one
        // first.
        assertTrue(Site.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Wait..."));
        assertFalse(Velderen.Prefs.INSTANCE.isWplmsLogin(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void siteDownAfterSignOnClosesTheProgressAndShowsTheFailure() {
        // A separate server keeps the sign-on service reachable while Site is stopped, so sign-on
        // succeeds but the site sign-in that follows fails.
        klcsite.SiteServer signOn = klcsite.SiteServer.start(0); // the sign-on service stays up
        System.setProperty("klc.ssourl", signOn.ssoUrl());
        Site.stop();
        try {
            finish(openSignOn(), "https://learning.acme.example/?code=" + SITI);
            String failure = snackbar();
            assertTrue(failure, failure.startsWith("Failed to connect to"));
            // The progress dialog opened after sign-on must be dismissed on failure, not left
            // spinning.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // The extra server is stopped and the site restarted even when an assertion fails, so
            // later tests find the usual setup.
            signOn.stop();
            Site.start();
        }
        assertFalse(Velderen.Prefs.INSTANCE.isWplmsLogin(activity));
    }

    @Test
    public void pageErrorClosesTheSignOnAndShowsTheErrorDialog() {
        AdvancedWebView page = openSignOn();
        // Captured before the error so its dismissal can be checked once the error dialog becomes
        // the latest one.
        Dialog signOn = ShadowDialog.getLatestDialog();
        // Calls the client's error callback directly with a host-lookup failure, since the web
        // view here makes no real request.
        shadowOf((WebView) page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page.getUrl());
        // Runs the UI work the callback posted before the dialogs are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(signOn.isShowing());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(texts(error).contains("Error"));
        assertTrue(texts(error).contains("Network disconnected :("));
    }

    private void signIn(String username, String password) {
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
    }

    /** Waits for the snackbar and gives its text, then lets it time out. */
    private String snackbar() {
        View root = activity.getWindow().getDecorView();
        // The snackbar view comes from the design library's id and appears only after the request
        // completes, hence the wait.
        assertTrue(Site.idleUntil(() -> root.findViewById(id.snackbar_text) != null));
        String text = ((TextView) root.findViewById(id.snackbar_text)).getText().toString();
        // Advancing five seconds lets this snackbar time out, so a later call in the same test
        // cannot read its stale text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return text;
    }

    private AdvancedWebView openSignOn() {
        activity.findViewById(R.id.buttonBriretecLogin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The sign-on button must open a showing MaterialDialog whose custom view is the web view
        // the tests drive.
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        return (AdvancedWebView) ((MaterialDialog) dialog).getCustomView();
    }

    /** The web view finishes on the address given: the host's part, as the view loads nothing here. */
    private static void finish(AdvancedWebView page, String url) {
        // Robolectric's WebView loads nothing, so the finished page is reported by calling the
        // activity's client directly.
        shadowOf((WebView) page).getWebViewClient().onPageFinished(page, url);
    }

    private static java.util.List<String> texts(Dialog dialog) {
        return Site.visibleTexts(dialog.getWindow().getDecorView());
    }
}
