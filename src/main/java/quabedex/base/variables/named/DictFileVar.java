package quabedex.base.variables.named;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.variables.Variable;

/**
 * This variable doesn't have its data attached to it - instead,
 * the resource access is requested for content from the dict file at indexvar
 * whenever this var is read.
 */

public class DictFileVar extends TextVar
{
  private String          filename;
  private Variable        indexvar;
  private String          survey;
  private IResourceAccess ressourceAccess;
  private boolean         init;

  public DictFileVar(String _vname, String _filename, Variable _indexvar, String _survey,
                     IResourceAccess resAccess, InterviewDocument script)
  {
    super(_vname, script);
    filename = _filename;
    indexvar = _indexvar;
    survey = _survey;
    ressourceAccess = resAccess;
    asciiFormat = null;
    init = false;
  }

  @Override
  public void setStringValue(String s)
  {
    // The given string is not stored. It only marks the value as stale, so the next getText
    // fetches it again from the dict file.
    init = false;
  }

  @Override
  public String getText()
  {
    // The lookup uses the current value of indexvar and is cached until clear or setStringValue
    // resets the flag.
    if (!init)
    {
      value = ressourceAccess.getDictVarValue(survey, filename, indexvar.getValue().val);
      init = true;
    }
    return value;
  }

  @Override
  public void clear()
  {
    super.clear();
    init = false;
    // Resetting the flag here makes the next read go back to the resource access.
    value = "";
  }
}
