// Stand-in for GiraffePlayer2's GiraffePlayer: a player, so a plain stand-in that keeps whether it
// plays; it decodes nothing; written from this app's calls.
package tcking.github.com.giraffeplayer2;

public class GiraffePlayer {
    private String videoPath;
    private boolean playing;

    GiraffePlayer() {
    }

    void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    // Without a video path there is nothing to play.
    public void start() {
        playing = videoPath != null;
    }

    public void pause() {
        playing = false;
    }
}
