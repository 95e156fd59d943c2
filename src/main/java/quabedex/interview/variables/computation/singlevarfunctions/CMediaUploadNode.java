/*
 * Evaluates hasMediaUpload() for one variable. It builds the file name that the current
 * respondent's upload for this variable would have, then asks the interview's resource access
 * whether that file exists for this survey and language. The result is 1 or 0.
 */
package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * return value of function hasMediaUpload().
 */
public class CMediaUploadNode extends CSingleVarFunctionNode
  {
    public CMediaUploadNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    public ValueHolder getValueHolder ()
      {
        IResourceAccess ra = interview.getRessourceAccess ();
        String survey = interview.getSurveyName ();
        String lang = interview.getLfd ();
        String resID = interview.getMainframe ().getRespID ();
        String varName = ((NamedVariable) variable).getName ();  // is a named variable if source is valid.
        // The name combines media type misc, the respondent id, the getLfd() value and the
        // variable name. The extension comes from the variable's text, so only an upload with that
        // extension matches.
        String mediaName = FileTools.getMediaFilename (MEDIA_TYPE.misc, resID, lang, varName);
        mediaName += FileTools.getExtension (variable.getText ());
        boolean hasUpload = ra.hasMediaUpload (survey, lang, mediaName);
        return new ValueHolder (hasUpload ? 1 : 0);
      }

    @Override
    public String getDeclaration ()
      {
        return getDeclaration ("hasMediaUpload");
      }
  }
