package quabedex.html.qview.graphical;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders codes by the values they map to in the given map (ascending). Codes with equal values
 * compare as equal, so a TreeMap using this comparator keeps only one of them.
 */
public class ValueComparator implements Comparator<Integer> {

	private final Map<Integer, Integer> base;

	public ValueComparator(Map<Integer, Integer> base) {
		this.base = base;
	}

	@Override
	public int compare(Integer a, Integer b) {
		return base.get(a).compareTo(base.get(b));
	}
}
