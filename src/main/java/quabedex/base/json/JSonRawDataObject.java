/*
 * Holds one record's raw data entities in a list so they can be serialized as a single object.
 */
package quabedex.base.json;

import java.util.LinkedList;
import java.util.List;

import quabedex.interview.DataEntity;

public class JSonRawDataObject
{
  public List<DataEntity> rvars;

  public JSonRawDataObject()
  {
    rvars=new LinkedList<>();
  }

  public List<DataEntity> getVariables()
  {
    return rvars;
  }
}
