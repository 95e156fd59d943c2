package quabedex.interview.qactions;

import de.jalvivan.q.webcati.APIAccess;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;

/**
 * Action to turn off playback of the client side call, this is only working
 * using the web cati interfaces for dialer instruments.
 *
 */
class DialerPlaybackOffAction implements IQAction
{
    private InterviewDocument interview;

    @Override
    public void init(quabedex.interview.InterviewDocument interview)
    {
        // Stored because perform() takes no arguments but the playback call needs the interview.
        this.interview = interview;
    }

    @Override
    public void perform()
    {
        APIAccess.dialerPlaybackOff(interview);
    }
}
