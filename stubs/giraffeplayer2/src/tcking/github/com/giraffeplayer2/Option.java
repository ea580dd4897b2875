// Stand-in for GiraffePlayer2's Option: one player option (category, name, value); written from
// this app's calls.
package tcking.github.com.giraffeplayer2;

public class Option {
    final int category;
    final String name;
    final Object value;

    private Option(int category, String name, Object value) {
        this.category = category;
        this.name = name;
        this.value = value;
    }

    public static Option create(int category, String name, Long value) {
        return new Option(category, name, value);
    }
}
