// Stand-in for GiraffePlayer2's GiraffePlayer: a player, so a plain stand-in that keeps whether it
// plays; it decodes nothing; written from this app's calls.
package tcking.github.com.giraffeplayer2;

public class GiraffePlayer {
    private VideoInfo videoInfo;
    private boolean playing;

    GiraffePlayer() {
    }

    void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    // Without a video path there is nothing to play.
    public void start() {
        playing = videoInfo != null && videoInfo.uri != null;
    }

    public void pause() {
        playing = false;
    }
}
