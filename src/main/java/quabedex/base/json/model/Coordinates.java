package quabedex.base.json.model;

import java.io.Serializable;

/**
 * One point of a plot answer. The answer text is a JSON list of points, e.g. [{"x":12.5,"y":40}].
 */
public class Coordinates implements Serializable {

	private static final long serialVersionUID = 1L;

	private Double x;
	private Double y;

	public Double getX() {
		return x;
	}

	public Double getY() {
		return y;
	}
}
