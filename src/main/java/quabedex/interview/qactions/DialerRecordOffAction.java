/*
 * Turns off dialer recording of the interview. init keeps the document, and perform passes it to
 * APIAccess.dialerRecordOff, so init must run before perform.
 */
package quabedex.interview.qactions;

import de.jalvivan.q.webcati.APIAccess;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;

/**
 * Dialer-action to turn OFF the recording of the interview.
 *
 */
class DialerRecordOffAction implements IQAction
{
    private InterviewDocument interview;

    @Override
    public void init(quabedex.interview.InterviewDocument interview)
    {
        this.interview = interview;
    }

    @Override
    public void perform()
    {
        APIAccess.dialerRecordOff(interview);
    }

}
