/*
 * Loads a JSON file into the interview. init builds a text entity from the basename against the
 * document, and perform uses that entity's string as a file path, reads the file as UTF-8 and
 * passes the text to the document's JSON parser. init must come first, since perform uses both te
 * and sr.
 */
package quabedex.interview.qactions;

import java.io.File;

import quabedex.base.StringList;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;

/**
 * reads a json file and parses it into the interview
 */
class ReadJsonAction extends Object implements IQAction
{
    protected TextEntity te = null;
    protected InterviewDocument sr;
    protected String basename;


    ReadJsonAction(String basename)
      {
          this.basename=basename;

      }




    @Override
    public void perform()
    {
        try
        {
            String filename= te.toString();
            File f= new File(filename);
            // A missing file is skipped silently; read and parse errors are only printed.
            if (!f.exists()) return;

            StringList sl=new StringList();
            sl.loadFromFile(filename, "UTF-8");

            sr.parseJsonString(sl.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void init(InterviewDocument sr)
    {
        this.sr=sr;

        // The path is a text entity, and its string form is taken only when perform runs.
        te= QTextList.create(null, basename, sr);
        te.initVar(this.sr);
    }


}
