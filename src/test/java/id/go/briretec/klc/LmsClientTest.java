/*
 * Exercises two behaviours under Robolectric: Velderen.Helper.contentCleaner splitting a post's
 * rendered HTML into a video URL and the remaining markup, and the klcapi ServiceGenerator's
 * answer to a 401, where the client signs in again with the stored username and retries the
 * request once with the renewed token. Both tests share the Velderen.Prefs singleton. signIn must
 * store a session before myCourses or the helper call can read the token and username back. The
 * re-login test overwrites or clears the stored token between steps to force each case.
 */
package id.go.briretec.klc;

import static org.junit.Assert.*;

import android.content.Context;
import com.velderen.ganteng.Velderen;
import com.velderen.ganteng.Velderen.Helper.VelderenGanteng;
import com.velderen.ganteng.klcapi.Helpers;
import com.velderen.ganteng.klcapi.ServiceGenerator;
import com.velderen.ganteng.klcapi.client.WPLMSApiClient.User.Profile.Course;
import com.velderen.ganteng.klcapi.models.WPLMSUser;
import java.util.List;
import okhttp3.ResponseBody;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import retrofit2.*;
import retrofit2.http.*;

/** Velderen.Helper.contentCleaner's video rules, and the klcapi client's re-login, against the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LmsClientTest {
    /**
     * Used both as the username and as the sign-on identity, and passed twice where the client
     * takes two username arguments.
     */
    static final String SITI = "198501012010012001";
    private final Context c = RuntimeEnvironment.getApplication();
    private final Velderen.Prefs prefs = Velderen.Prefs.INSTANCE;

    /** Signs in through the site as LoginActivity does (password, or the sign-on identity when it is null) and stores the session. */
    static Velderen.Model.UserSignin.Result signIn(String username, String password) throws Exception {
        // The site is started before the service is built so the calls have a server to reach.
        Site.start();
        Velderen.WPLMSApiClient api = Velderen.ServiceGenerator.INSTANCE.serviceWplms(Velderen.WPLMSApiClient.class);
        JSONObject body = new JSONObject().put("username", username).put("client_id", Velderen.OAuth.Wplms.CLIENT_ID).put("state", Velderen.OAuth.Wplms.CLIENT_STATE);
        // body.put changes the one shared JSONObject. The request carries the username, client id
        // and state plus either password or fbid. A null password selects loginAfterExtOauth with
        // fbid set to the username.
        Velderen.Model.UserSignin.Result r = (password != null ? api.loginWplms(body.put("password", password).toString())
                : api.loginAfterExtOauth(body.put("fbid", username).toString())).execute().body();
        // A refused sign-in fails here with the server's message rather than later on a missing
        // token.
        assertTrue(r.getMessage(), r.getStatus());
        // The username and token stored here are what myCourses and the klcapi helper read back
        // for every authenticated call.
        Velderen.Prefs.INSTANCE.setWplmsLogin(RuntimeEnvironment.getApplication(), username, r.getUser(), r.getToken());
        return r;
    }

    /**
     * A bare GET to an absolute URL lets the authenticated client be aimed at any address, here
     * the sign-on service.
     */
    interface Probe {
        @GET
        Call<ResponseBody> get(@Url String url);
    }

    /**
     * Reads the token and username from prefs at call time, so a token changed just before the
     * call is the one sent.
     */
    private Response<List<WPLMSUser.CourseSubscribed>> myCourses() throws Exception { // as CourseActivity asks
        return ServiceGenerator.INSTANCE.serviceWplms(Course.class, c, prefs.getAccessToken(c), prefs.getUsername(c), prefs.getUsername(c))
                .getUserCourseSubscibed().execute();
    }

    @Test
    public void contentCleanerTakesOutAVideoTagAndLeavesOtherIframes() throws Exception {
        String site = Site.start().url();
        Velderen.WPLMSApiClient api = Velderen.ServiceGenerator.INSTANCE.serviceWordpress(Velderen.WPLMSApiClient.class);
        Velderen.Helper helper = Velderen.Helper.INSTANCE;
        // The rendered content of post 309 holds a video tag, which contentCleaner lifts out of
        // the markup.
        VelderenGanteng video = helper.contentCleaner(api.getPostById(309L).execute().body().getContent().getRendered());
        // The expected video URL is the site's own address plus the media path, and the tag is
        // gone from the returned HTML.
        assertEquals(site + "/media/clip.mp4", video.getVideoUrl());
        assertEquals("<p>Cara belajar mandiri.</p>", video.getHtml());
        // An iframe that is not a video stays in the HTML unchanged, and the video URL is null.
        VelderenGanteng plain = helper.contentCleaner("<p>Peta</p><iframe src=\"https://maps.example/x\"></iframe>");
        assertNull(plain.getVideoUrl());
        assertEquals("<p>Peta</p><iframe src=\"https://maps.example/x\"></iframe>", plain.getHtml());
    }

    @Test
    public void aStaleTokenSignsInAgainOnceAndRetriesWithTheNewToken() throws Exception {
        signIn(SITI, null);
        // Overwriting the token guarantees the first request is refused and the re-login path
        // runs.
        prefs.setNewAccessToken(c, "stale");
        Response<List<WPLMSUser.CourseSubscribed>> courses = myCourses();
        String renewed = prefs.getAccessToken(c);
        assertEquals(200, courses.code());
        assertEquals(12, courses.body().get(0).getId());
        assertEquals(2, courses.body().size());
        assertNotEquals("stale", renewed);
        // The prior response's request still carries the stale header, which proves the first
        // attempt used it and only the retry used the renewed token.
        assertEquals("stale", courses.raw().priorResponse().request().header("Authorization"));
        assertEquals(renewed, courses.raw().request().header("Authorization"));

        prefs.setNewAccessToken(c, "stale"); // the klcapi helper's call renews the same way
        Response<List<WPLMSUser.User.Profile.Course>> profile = Helpers.Users.INSTANCE.getUsersProfileCourse(c).execute();
        assertEquals(200, profile.code());
        assertEquals(12, profile.body().get(0).getId());
        renewed = prefs.getAccessToken(c);
        assertEquals(renewed, profile.raw().request().header("Authorization"));

        // the sign-on service's person data challenges every LMS token: one re-login, one retry, then the 401
        Response<ResponseBody> refused = ServiceGenerator.INSTANCE.serviceWplms(Probe.class, c, "stale", SITI, SITI).get(Site.start().ssoUrl() + "/api/user").execute();
        assertEquals(401, refused.code());
        // The re-login still ran and stored yet another token, even though the retry was refused
        // too.
        assertNotEquals(renewed, prefs.getAccessToken(c));
        assertEquals(prefs.getAccessToken(c), refused.raw().request().header("Authorization"));
        // Exactly one retry: the final 401 has a prior 401, and that one has no prior of its own.
        assertEquals(401, refused.raw().priorResponse().code());
        assertNull(refused.raw().priorResponse().priorResponse());

        // With the session cleared, the re-login cannot succeed, so the first 401 is returned with
        // no prior response.
        prefs.setLogout(c); // signed out, the re-login is refused: the first 401 comes back, no retry
        Response<List<WPLMSUser.CourseSubscribed>> signedOut = myCourses();
        assertEquals(401, signedOut.code());
        assertNull(signedOut.raw().priorResponse());
    }
}
