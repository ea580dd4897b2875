// Stand-in for GiraffePlayer2's VideoInfo: the options players start with; written from this
// app's calls.
package tcking.github.com.giraffeplayer2;

import java.util.LinkedHashMap;
import java.util.Map;

public class VideoInfo {
    // keyed by category and name, so setting an option again replaces it
    final Map<String, Option> options = new LinkedHashMap<>();

    VideoInfo() {
    }

    public VideoInfo addOption(Option option) {
        options.put(option.category + ":" + option.name, option);
        return this;
    }
}
