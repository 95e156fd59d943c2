package quabedex.interview;

/**
 * A name and its text value: one variable of a case, one request parameter or one template
 * replacement. Entities are ordered and equal by name.
 */
public class DataEntity implements Comparable<DataEntity>
{
  private String name;
  private String value;

  public DataEntity()
  {
  }

  /**
   * Parses "name=value" at the first '='. Without '=', the whole text is the name and the value is
   * empty.
   */
  public DataEntity(String nameValue)
  {
    int i = nameValue.indexOf('=');
    if (i < 0)
      {
        this.name = nameValue;
        this.value = "";
      }
    else
      {
        this.name = nameValue.substring(0, i);
        this.value = nameValue.substring(i + 1);
      }
  }

  public DataEntity(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * One line of the saved case: "name value", read back by splitting at the first space.
   */
  public String serialize()
  {
    return name + " " + value;
  }

  @Override
  public int compareTo(DataEntity o)
  {
    return name.compareTo(o.name);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof DataEntity)) { return false; }
    String other = ((DataEntity) obj).name;
    return name == null ? other == null : name.equals(other);
  }

  @Override
  public int hashCode()
  {
    return name == null ? 0 : name.hashCode();
  }

  @Override
  public String toString()
  {
    return name + "=" + value;
  }
}
