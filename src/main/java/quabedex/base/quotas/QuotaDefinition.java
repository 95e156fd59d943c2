/*
 * Holds the quotas of one survey in insertion order and can return the subset assigned to a given
 * login.
 */
package quabedex.base.quotas;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.LoginID;

public class QuotaDefinition
{
  // liste aller quoten
  private List <QuotaEntity> quotalist;
  
  // umfrage, dazu die quoten gehören
  private String survey;
  
  
  public QuotaDefinition(String survey)
    {
      this.quotalist=new LinkedList <QuotaEntity>();
      this.survey=survey;      
    }

  public String getSurvey()  { return survey; }
  
  public void addQuota(QuotaEntity qe) { this.quotalist.add(qe); }

  public List<QuotaEntity> getQuotalist()
  {
    return quotalist;
  }
  
  public List<QuotaEntity> getQuotalist(LoginID loginID)
  {
    List <QuotaEntity> restricted=new LinkedList <QuotaEntity>();
    for (QuotaEntity qe : quotalist)
      {
        // A new list is built on each call; quotas whose user set is null are never included,
        // because hasUser then returns false.
        if (qe.hasUser(loginID.getId())) { restricted.add(qe); }
      }
    return restricted;
  }
}
