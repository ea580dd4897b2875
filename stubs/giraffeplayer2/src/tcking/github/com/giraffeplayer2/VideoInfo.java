// Stand-in for GiraffePlayer2's VideoInfo: the options a player starts with, and its video's path;
// written from this app's calls.
package tcking.github.com.giraffeplayer2;

import java.util.LinkedHashMap;
import java.util.Map;

public class VideoInfo {
    // keyed by category and name, so setting an option again replaces it
    final Map<String, Option> options = new LinkedHashMap<>();
    String uri;

    VideoInfo() {
    }

    VideoInfo(VideoInfo defaults, String uri) {
        options.putAll(defaults.options);
        this.uri = uri;
    }

    public VideoInfo addOption(Option option) {
        options.put(option.category + ":" + option.name, option);
        return this;
    }
}
