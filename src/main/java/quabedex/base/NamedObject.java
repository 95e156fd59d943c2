package quabedex.base;

/**
 * A name and the object that stands for it, e.g. a placeholder such as "$surveyname" and the text
 * entity whose toString() replaces it.
 */
public class NamedObject
{
  private final String name;
  private final Object object;

  public NamedObject(String name, Object object)
  {
    this.name = name;
    this.object = object;
  }

  public String getName()
  {
    return name;
  }

  public Object getObject()
  {
    return object;
  }
}
