/*
 * Holds the field and the direction used to order quotas, as read by QuotaEntity.compare. Both
 * start as null and are filled through their setters.
 */
package quabedex.base.quotas;

import java.io.Serializable;

import quabedex.base.enums.QUOTAFIELD;
import quabedex.base.enums.SORT_DIRECTION;

public class QuotaSortingDefinition implements Serializable
{
  private static final long serialVersionUID = -522684199807993643L;
  private SORT_DIRECTION direction;
  private QUOTAFIELD property;
  
  public QUOTAFIELD getProperty()
  {
    return property;
  }
  public void setProperty(QUOTAFIELD property)
  {
    this.property = property;
  }
  public SORT_DIRECTION getDirection()
  {
    return direction;
  }
  public void setDirection(SORT_DIRECTION direction)
  {
    this.direction = direction;
  }
}
