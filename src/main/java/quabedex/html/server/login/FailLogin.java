/*
 * Records one failed login as a company and name plus its creation time in epoch milliseconds.
 */
package quabedex.html.server.login;

import java.util.Date;

import quabedex.base.misc.StringTools;

/**
 * class to save login with the timestamp
 *
 */
class FailLogin
{
  public long timestamp = (new Date()).getTime();
  public String company;
  public String name;

  public FailLogin(String pCompany, String pName)
  {
    company = pCompany;
    name = pName;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof FailLogin))
      return false;

    FailLogin fl = (FailLogin) o;
    // An empty or null field on either side makes the records unequal, so even two blank records
    // never match.
    if (StringTools.anyNullOrEmpty(fl.company, fl.name, this.company, this.name))
      return false;

    return company.equals(fl.company) && name.equals(fl.name);
  }
}
