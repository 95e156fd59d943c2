/*
 * Records one failed login for a company and name, stamped with its creation time in milliseconds.
 * Two records are equal only when company and name both match and none of the four strings is null
 * or empty.
 */
package quabedex.html.server;

import java.util.Date;

import quabedex.base.misc.StringTools;

class FailLogin
{
	public String company;
	public String name;
	public long timestamp;
	public FailLogin(String company, String name) {
		this.timestamp = new Date().getTime(); 
		this.company = company;
		this.name = name;
	}
	
	public boolean equals(Object fl){
		if(!(fl instanceof FailLogin)) return false;
		FailLogin o = (FailLogin)fl;
		if(StringTools.nullOrEmpty(o.company,o.name,company,name)) return false;

		return company.equals(o.company)&&name.equals(o.name);
	}
}
