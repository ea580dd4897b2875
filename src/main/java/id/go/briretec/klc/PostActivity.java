/*
 * Shows a single post: onCreate fills the title, author, date and featured image from the
 * launching intent's extras, holds the enter transition until the image is about to draw, then
 * calls loadPost to fetch the full post by id. The asynchronous response splits the rendered
 * content into markup and an optional video address. When a video address is present, the player
 * gets its path, the featured image as cover and a play/pause button. The markup is then loaded
 * into the web view. View fields are set once in onCreate and read back by the callbacks through
 * static getters, and leaving by back or by destruction releases the web view.
 */
package id.go.briretec.klc;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import retrofit2.Callback;
import retrofit2.Response;

import com.velderen.ganteng.Velderen;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import im.delight.android.webview.AdvancedWebView;

import tcking.github.com.giraffeplayer2.PlayerManager;
import tcking.github.com.giraffeplayer2.VideoView;
import tcking.github.com.giraffeplayer2.Option;

/**
 * Fields are filled in onCreate: the post values from intent extras, the views from the
 * activity_post layout.
 */
public final class PostActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Long postId;
    private Long postAuthorId;
    private String postTitle;
    private TextView postAuthorView;
    private String postAuthor;
    private ImageView featuredImageView;
    private TextView postDateView;
    private String postDate;
    private ImageButton playButton;
    private AdvancedWebView contentWebView;
    private VideoView mPostVideoView;
    private String featuredImageUrl;
    private TextView postTitleView;

    /**
     * Both ids start at 0, so they are non-null before onCreate reads the extras.
     */
    public PostActivity() {
        this.postId = 0L;
        this.postAuthorId = 0L;
    }

    /**
     * Static getters let the anonymous callbacks below read private fields; each returns the
     * field's current value, which is null until onCreate has bound the views.
     */
    public static final ImageView access$getFeaturedImageView$p(PostActivity activity) {
        return activity.featuredImageView;
    }

    public static final VideoView access$getMPostVideoView$p(PostActivity activity) {
        return activity.mPostVideoView;
    }

    public static final String access$getFeaturedImageUrl$p(PostActivity activity) {
        return activity.featuredImageUrl;
    }

    public static final ImageButton access$getPlayButton$p(PostActivity activity) {
        return activity.playButton;
    }

    public static final AdvancedWebView access$getContentWebView$p(PostActivity activity) {
        return activity.contentWebView;
    }

    private final void loadPost() {
        // Builds a Retrofit client for the WordPress service and enqueues the request, so the
        // result arrives later in one of the two callbacks rather than from this call.
        final Velderen.WPLMSApiClient client = Velderen.ServiceGenerator.INSTANCE.serviceWordpress(Velderen.WPLMSApiClient.class);
        final Long postId = this.postId;
        // postId is a boxed Long; this check throws a NullPointerException before it would be
        // unboxed as a null.
        if (postId == null) {
            Intrinsics.throwNpe();
        }
        client.getPostById(postId).enqueue(new Callback<Velderen.Model.KCModel.Post>() {

            @Override
            public void onFailure(final retrofit2.Call<Velderen.Model.KCModel.Post> call, final Throwable t) {
                // A failed request is only logged, with the throwable's message or, when it has
                // none, its string form, which is "null" when t itself is null.
                final Velderen.Log log = Velderen.Log.INSTANCE;
                String message;
                if (t != null) {
                    message = t.getMessage();
                } else {
                    message = null;
                }
                if (message == null) {
                    message = String.valueOf(t);
                }
                log.wtf(message);
            }

            @Override
            public void onResponse(final retrofit2.Call<Velderen.Model.KCModel.Post> call, final Response<Velderen.Model.KCModel.Post> response) {
                Velderen.Model.KCModel.Post post;
                if (response != null) {
                    post = response.body();
                } else {
                    post = null;
                }
                final Velderen.Helper helper = Velderen.Helper.INSTANCE;
                String rendered;
                if (post != null) {
                    final Velderen.Model.KCModel._rendered content = post.getContent();
                    if (content != null) {
                        rendered = content.getRendered();
                    } else {
                        rendered = null;
                    }
                } else {
                    rendered = null;
                }
                if (rendered == null) {
                    // An error status (e.g. an unknown post) has no body: the screen keeps what
                    // the extras gave it.
                    return;
                }
                // contentCleaner splits the rendered content in two: component1 is the markup for
                // the web view, component2 the video address, which may be null or empty.
                final Velderen.Helper.VelderenGanteng contentCleaner = helper.contentCleaner(rendered);
                final String html = contentCleaner.component1();
                final String videoUrl = contentCleaner.component2();
                // Trace: for a null or empty address both flags are true and the player setup is
                // skipped; any non-empty address, even one of only spaces, makes isEmpty false and
                // enters the branch.
                final boolean isEmpty = videoUrl == null || videoUrl.length() == 0;
                final boolean isBlank = videoUrl == null || kotlin.text.StringsKt.isBlank(videoUrl);
                // The video player is only set up when the post carries a video address
                if (!isEmpty || !isBlank) {
                    final VideoView videoView = PostActivity.access$getMPostVideoView$p(PostActivity.this);
                    if (videoView != null) {
                        videoView.setVideoPath(videoUrl);
                    }
                    // The cover is skipped once the activity is finishing; featuredImageUrl
                    // defaults to an empty string in onCreate, so the null check only fires if
                    // onCreate has not run.
                    if (!PostActivity.this.isFinishing()) {
                        final String imageUrl = PostActivity.access$getFeaturedImageUrl$p(PostActivity.this);
                        if (imageUrl == null) {
                            Intrinsics.throwNpe();
                        }
                        final VideoView coverVideoView = PostActivity.access$getMPostVideoView$p(PostActivity.this);
                        if (coverVideoView == null) {
                            Intrinsics.throwNpe();
                        }
                        final ImageView coverView = coverVideoView.getCoverView();
                        Intrinsics.checkExpressionValueIsNotNull(coverView, "mPostVideoView!!.coverView");
                        helper.loadImage(imageUrl, coverView, PostActivity.this);
                    }
                    final ImageButton playButton = PostActivity.access$getPlayButton$p(PostActivity.this);
                    if (playButton != null) {
                        // The play icon is drawn in code as a white 48dp FontAwesome glyph, and
                        // the button is only made visible here, once a video address exists.
                        playButton.setImageDrawable((Drawable) new IconicsDrawable((Context) PostActivity.this)
                                .icon(FontAwesome.Icon.faw_play).sizeDp(48).color(Color.WHITE));
                        playButton.setVisibility(View.VISIBLE);
                        // The button toggles playback. Pausing leaves the button VISIBLE.
                        // Starting shows the video view and hides the button
                        // (INVISIBLE), which keeps its layout space.
                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(final View view) {
                                final VideoView playerView = PostActivity.access$getMPostVideoView$p(PostActivity.this);
                                if (playerView == null) {
                                    Intrinsics.throwNpe();
                                }
                                final tcking.github.com.giraffeplayer2.GiraffePlayer player = playerView.getPlayer();
                                Intrinsics.checkExpressionValueIsNotNull(player, "mPostVideoView!!.player");
                                // isPlaying picks the branch; if the button field is null, either
                                // branch returns after the pause or start has already happened,
                                // without touching visibility.
                                final boolean playing = player.isPlaying();
                                int visibility = View.VISIBLE;
                                ImageButton button;
                                if (playing) {
                                    final VideoView pausedView = PostActivity.access$getMPostVideoView$p(PostActivity.this);
                                    if (pausedView == null) {
                                        Intrinsics.throwNpe();
                                    }
                                    pausedView.getPlayer().pause();
                                    button = PostActivity.access$getPlayButton$p(PostActivity.this);
                                    if (button == null) {
                                        return;
                                    }
                                } else {
                                    final VideoView startedView = PostActivity.access$getMPostVideoView$p(PostActivity.this);
                                    if (startedView == null) {
                                        Intrinsics.throwNpe();
                                    }
                                    startedView.getPlayer().start();
                                    final VideoView shownView = PostActivity.access$getMPostVideoView$p(PostActivity.this);
                                    if (shownView != null) {
                                        shownView.setVisibility(View.VISIBLE);
                                    }
                                    button = PostActivity.access$getPlayButton$p(PostActivity.this);
                                    if (button == null) {
                                        return;
                                    }
                                    visibility = View.INVISIBLE;
                                }
                                button.setVisibility(visibility);
                            }
                        });
                    }
                }
                // The markup is loaded whether or not a video was found, so posts without a video
                // still show their text.
                final AdvancedWebView contentWebView = PostActivity.access$getContentWebView$p(PostActivity.this);
                if (contentWebView != null) {
                    contentWebView.loadHtml(html);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When the player manager reports that it handled the back press, the activity stays open
        // and the web view is left as it is.
        if (PlayerManager.getInstance().onBackPressed()) {
            return;
        }
        // The web view is hidden and destroyed before the default handling closes the activity.
        final AdvancedWebView contentWebView = this.contentWebView;
        if (contentWebView != null) {
            contentWebView.setVisibility(View.GONE);
        }
        final AdvancedWebView contentWebView2 = this.contentWebView;
        if (contentWebView2 != null) {
            contentWebView2.destroy();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Any other way out (finish, the system reclaiming the screen) releases the web view too.
        final AdvancedWebView contentWebView = this.contentWebView;
        if (contentWebView != null) {
            contentWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The player manager is passed the new configuration, such as a rotation, after the
        // activity's own handling.
        PlayerManager.getInstance().onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final PlayerManager playerManager = PlayerManager.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(playerManager, "PlayerManager.getInstance()");
        // The player option is added to the shared manager's default video info before the layout
        // is inflated and before loadPost can set a video path.
        playerManager.getDefaultVideoInfo().addOption(Option.create(1, "multiple_requests", 1L));
        this.setContentView(R.layout.activity_post);
        final Intent intent = this.getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        // A missing postId or postAuthorId reads as 0 and a missing featured image as an empty
        // string, while title, author and date come back null when absent.
        this.postId = intent.getExtras().getLong("postId");
        this.postTitle = intent.getExtras().getString("postTitle");
        this.featuredImageUrl = intent.getExtras().getString("postFeaturedImage", "");
        this.postAuthor = intent.getExtras().getString("postAuthor");
        this.postAuthorId = intent.getExtras().getLong("postAuthorId", 0L);
        this.postDate = intent.getExtras().getString("postDate");
        this.postTitleView = (TextView)this.findViewById(R.id.post_title);
        this.postAuthorView = (TextView)this.findViewById(R.id.post_author);
        this.featuredImageView = (ImageView)this.findViewById(R.id.featured_image);
        this.postDateView = (TextView)this.findViewById(R.id.post_date);
        this.playButton = (ImageButton)this.findViewById(R.id.post_video_playbutton);
        this.mPostVideoView = (VideoView)this.findViewById(R.id.post_video_view);
        this.contentWebView = (AdvancedWebView)this.findViewById(R.id.postcontent);
        this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        // The toolbar's own title is blanked, since the post title is shown in postTitleView; the
        // toolbar then becomes the action bar with an up arrow.
        final Toolbar toolbar = this.toolbar;
        if (toolbar != null) {
            toolbar.setTitle((CharSequence)"");
        }
        this.setSupportActionBar(this.toolbar);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        final TextView postTitleView = this.postTitleView;
        if (postTitleView != null) {
            postTitleView.setText((CharSequence)this.postTitle);
        }
        final TextView postAuthorView = this.postAuthorView;
        if (postAuthorView != null) {
            postAuthorView.setText((CharSequence)this.postAuthor);
        }
        final TextView postDateView = this.postDateView;
        if (postDateView != null) {
            final Velderen.Helper helper = Velderen.Helper.INSTANCE;
            final String postDate = this.postDate;
            // The postDate extra must be present: without it this throws a NullPointerException
            // before konversiTanggal is called.
            if (postDate == null) {
                Intrinsics.throwNpe();
            }
            postDateView.setText(helper.konversiTanggal(postDate));
        }
        final Velderen.Helper helper = Velderen.Helper.INSTANCE;
        final String featuredImageUrl = this.featuredImageUrl;
        // featuredImageUrl can't be null after the defaulted read above; the image view must exist
        // in activity_post or this throws.
        if (featuredImageUrl == null) {
            Intrinsics.throwNpe();
        }
        final ImageView featuredImageView = this.featuredImageView;
        if (featuredImageView == null) {
            Intrinsics.throwNpe();
        }
        helper.loadImage(featuredImageUrl, featuredImageView, this);
        // The enter transition waits until the featured image is about to draw, so it starts with
        // that view laid out.
        this.supportPostponeEnterTransition();
        final ImageView featuredImageView2 = this.featuredImageView;
        if (featuredImageView2 != null) {
            final ViewTreeObserver viewTreeObserver = featuredImageView2.getViewTreeObserver();
            if (viewTreeObserver != null) {
                // Runs once, right before the featured image is first drawn
                viewTreeObserver.addOnPreDrawListener((ViewTreeObserver.OnPreDrawListener) new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        final ImageView imageView = PostActivity.access$getFeaturedImageView$p(PostActivity.this);
                        if (imageView != null) {
                            final ViewTreeObserver observer = imageView.getViewTreeObserver();
                            if (observer != null) {
                                // The listener removes itself so later redraws don't restart the
                                // transition; returning true lets this first frame draw.
                                observer.removeOnPreDrawListener((ViewTreeObserver.OnPreDrawListener) this);
                            }
                        }
                        PostActivity.this.supportStartPostponedEnterTransition();
                        return true;
                    }
                });
            }
        }
        // The request starts last, after every view field is set, because the response callback
        // reads those fields.
        this.loadPost();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The up arrow goes through onBackPressed, so it hides and destroys the web view the same
        // way; the default handler's result is ignored since this always returns true.
        Integer value;
        if (menuItem != null) {
            value = menuItem.getItemId();
        }
        else {
            value = null;
        }
        if (value != null && value == android.R.id.home) {
            this.onBackPressed();
        }
        else {
            super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
}
