/*
 * Counts occurrences under a fixed name. It starts at zero, only goes up by one through inc, and
 * sorts by name alone, so the count never affects ordering.
 */
package quabedex.base;

/**
 *
 * Counter with a name; objects are only created within this package.
 *
 */
public class NamedCounter implements Comparable<NamedCounter>
{
    private final String name;
    private int counter;

    NamedCounter(String name)
    {
        this.name = name;
        this.counter = 0;
    }

    public void inc()
    {
        this.counter++;
    }

    public int getCount()
    {
        return this.counter;
    }

    @Override
    public int compareTo(NamedCounter other)
    {
        // Lexicographic by name; counters with equal names compare as 0 whatever their counts.
        return this.name.compareTo(other.getName());
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return "Counter("+name+", "+counter+")";
    }


}
