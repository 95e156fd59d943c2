package quabedex.interview.quotas;

import java.util.LinkedList;
import java.util.List;

import quabedex.html.server.login.LoginID;

/**
 * Contains the quota entries of a survey
 */
public class QuotaDefinition
{
   /**
    * the managed quota entries
    */
   private List<QuotaEntity> quotalist;

   /**
    * the survey name
    */
   private String survey;

   public QuotaDefinition(String survey)
   {
      super();
      this.quotalist = new LinkedList<>();
      this.survey = survey;
   }

   /**
    * @return the survey
    */
   public String getSurvey()
   {
      return survey;
   }

   /**
    * add an entity
    * @param entity the entity
    */
   public void addQuota(final QuotaEntity entity)
   {
      quotalist.add(entity);
   }

   /**
    * @return the quotalist
    */
   public List<QuotaEntity> getQuotalist()
   {
      return quotalist;
   }

   /**
    * Builds a new list of the entries whose user set holds the login's id, in definition order.
    * Entries without a user set are never included.
    */
   public List<QuotaEntity> getQuotalist(LoginID loginID)
   {
      List<QuotaEntity> list = new LinkedList<>();

      for (QuotaEntity entry : this.quotalist)
         if (entry.hasUser(loginID.getId()))
            list.add(entry);

      return list;
   }
}
