package quabedex.interview.quotas;

import java.io.Serializable;

import quabedex.base.enums.QUOTAFIELD;
import quabedex.base.enums.SORT_DIRECTION;

/**
 * describes how a quota object is sorted
 */
public class QuotaSortingDefinition implements Serializable
{
   /**
    *  serial version id
    */
   private static final long serialVersionUID = -522684199807993643L;
   
   /**
    * sorting direction
    */
   private SORT_DIRECTION direction;
   
   /**
    * field to sort on
    */
   private QUOTAFIELD property;

   /**
    * Both fields start null. QuotaEntity.compare switches on the property, and a switch on a null
    * enum throws NullPointerException. A null direction sorts descending, since only ASC is
    * tested.
    */
   public QuotaSortingDefinition()
   {
      super();
   }

   /**
    * @return the property
    */
   public QUOTAFIELD getProperty()
   {
      return property;
   }

   /**
    * @param property the property to set
    */
   public void setProperty(final QUOTAFIELD property)
   {
      this.property = property;
   }

   /**
    * @return the direction
    */
   public SORT_DIRECTION getDirection()
   {
      return direction;
   }

   /**
    * @param direction the direction to set
    */
   public void setDirection(final SORT_DIRECTION direction)
   {
      this.direction = direction;
   }
}
