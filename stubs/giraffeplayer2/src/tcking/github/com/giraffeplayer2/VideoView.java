// Stand-in for GiraffePlayer2's VideoView: the player's area, holding the cover image and the
// player of the video path it was given; written from this app's calls.
package tcking.github.com.giraffeplayer2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VideoView extends FrameLayout {
    private final ImageView coverView;
    private final GiraffePlayer player = new GiraffePlayer();

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public VideoView setVideoPath(String path) {
        player.setVideoPath(path);
        return this;
    }

    public ImageView getCoverView() {
        return coverView;
    }

    public GiraffePlayer getPlayer() {
        return player;
    }
}
