/*
 * Holds progress-bar state: a current step that starts at 1, a step count max and a pixel width.
 * getDiv and getPercent both divide by max, so setMax should be called before either.
 */
package quabedex.interview.helpers;

public class PBarProperties {
  private int max, width;
  private int current = 1;
  public PBarProperties() {
	super();
  }

  /**
   * Stops at 1; setCurrent and changeCurrent apply no such floor.
   */
  public void dec() {if (current > 1) current--;}

  public int getCurrent() {
	return this.current;
  }

  public void setCurrent(int i) {
	this.current = i;
  }

  public void changeCurrent(int i) {this.current += i;}

  public void setWidth(int i) {
	this.width = i;
  }

  public void setMax(int i) {
	this.max = i;
  }

  public double getDiv() {
	return (double) this.width / (double) this.max;
  }

  /**
   * Percent of max, truncated and capped at 110: with max 20, i = 25 gives 125, returned as 110.
   */
  public int getPercent(int i) {
	double d = (double) i / (double) this.max * 100.0;
	return (int) (d > 110.0 ? 110.0 : d);
  }

  public String getDataString() {
	return "(" + this.current + ")";
  }

}
