package quabedex.base.interfaces;

import quabedex.interview.InterviewDocument;

/**
 * A global action, e.g. to be used as a finalisation command. 
 * 
 * 
 */
public interface IQAction
{
    /**
     * Initialise the action with its interview document.
     */
    public void init(InterviewDocument iv);
    /**
     * Execute it.
     */
    public void perform();
}
