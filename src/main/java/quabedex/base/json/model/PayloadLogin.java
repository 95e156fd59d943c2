package quabedex.base.json.model;

import java.io.Serializable;

import quabedex.html.server.login.LoginID;

/**
 * Login data sent in a JSON request body (company, name, password), e.g. to confirm clearing the IDs
 * or to log in without a session.
 */
public class PayloadLogin implements Serializable {

	private static final long serialVersionUID = 1L;

	private String company;
	private String name;
	private String password;

	public String getCompany() {
		return company;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * True if the given object is a LoginID with the same company, name and password (the password of a
	 * logged in user is kept as entered).
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof LoginID)
			return new LoginID(company, name, password).equals(o);
		if (!(o instanceof PayloadLogin))
			return false;
		PayloadLogin p = (PayloadLogin) o;
		return java.util.Objects.equals(company, p.company) && java.util.Objects.equals(name, p.name)
				&& java.util.Objects.equals(password, p.password);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(company, name, password);
	}
}
