package quabedex.base.interfaces;

import quabedex.interview.InterviewDocument;

/**
 * Hooks tied to an interview document: init with arguments, resume, and terminate with a refusal
 * flag.
 */
public interface ICustomSurveyObject
{
    /**
     * Initialise the object. 
     */
    public void init(String args, InterviewDocument iv);
    /**
     * Pass variable interface at resume, so all variables can be addressed.
     * @param iv the interview document
     */
    public void resume(InterviewDocument iv);
    /**
     * At finalisation of the {@link InterviewDocument}.
     */
    public void terminate(InterviewDocument iv, boolean refusal);
    
    public int getVarnum();
}
