package quabedex.base;

/**
 * A class used to keep track of the appearance of a progress bar for a running script.
 * 
 *
 */
public class PBarProperties {
	
	private int current = 1;
	private int max;
	private int width;
	
	PBarProperties() {}

	/**
	 * Decreases the current position, never below 1.
	 *
	 */
	public void dec() { if (current > 1) --current; }
	
	public int getCurrent() { return current; }

	public void setCurrent(int current) { this.current = current; }
	
	/**
	 * Changes the current position by the supplied delta.
	 *
	 */
	public void changeCurrent(int delta) {
		// Unlike dec, no lower bound is applied here.
		current += delta;
	}

	public void setWidth(int width) {	this.width = width; }

	public void setMax(int max) { this.max = max; }


	/**
	 * Uses double division, so a max of 0 yields infinity or NaN rather than an exception.
	 */
	public double getDiv() { return (double) width / (double) max; }
	
	public int getPercent(int v) { 
		double dr = ((double) v / (double) max) * 100.0D;
		// Capped at 110 and truncated, so v=150, max=100 gives 110 and v=2, max=3 gives 66.
		if (dr > 110) dr = 110;
		return (int) dr;
	}
	
	/**
	 * Gets the current position as a string.
	 *
	 * @return Current position in parentheses
	 */
	public String getDataString() {
		return "("+ current + ")";
	}
}
