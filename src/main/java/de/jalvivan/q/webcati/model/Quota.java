package de.jalvivan.q.webcati.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A quota change sent with changequota. Quotas are the same when their names are; current is a
 * change of the count, target the new target, desc the new description (null keeps each).
 */
public class Quota implements Serializable {

	private static final long serialVersionUID = 1930166209405785409L;

	private String name;

	private Integer current;

	private Integer target;

	private String desc;

	public Quota(String name) {
		this.name = name;
	}

	public Integer getCurrent() {
		return current;
	}

	public Integer getTarget() {
		return target;
	}

	public String getDesc() {
		return desc;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Quota))
			return false;
		return Objects.equals(name, ((Quota) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
