/*
 * Pairs a fixed name with an int count that starts at zero and grows by one per inc call; counters
 * sort by name alone, so two counters with the same name compare as equal whatever their counts.
 */
package quabedex.interview;

public class NamedCounter implements Comparable<NamedCounter> {
    private final String name;
    private int counter;

    public NamedCounter(final String name) {
        this.name = name;
        counter = 0;
    }

    public void inc() {
        counter++;
    }

    public int getCount() {
        return counter;
    }

    @Override
    public int compareTo(final NamedCounter o) {
        return name.compareTo(o.getName());
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Counter(" + name + ", " + counter + ")";
    }
}
