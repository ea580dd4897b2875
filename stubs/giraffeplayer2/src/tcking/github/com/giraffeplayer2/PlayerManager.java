// Stand-in for GiraffePlayer2's PlayerManager: holds the default VideoInfo that every player
// starts from; written from this app's calls.
package tcking.github.com.giraffeplayer2;

import android.content.res.Configuration;

public class PlayerManager {
    private static final PlayerManager INSTANCE = new PlayerManager();

    private final VideoInfo defaultVideoInfo = new VideoInfo();

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    public VideoInfo getDefaultVideoInfo() {
        return defaultVideoInfo;
    }

    // The library takes the back press to leave full screen; these players never go full screen.
    public boolean onBackPressed() {
        return false;
    }

    // The library turns a full-screen player with the device; these players never go full screen.
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
