/*
 * Switches dialer playback off for the interview through the web CATI API; init only stores the
 * interview and must run before perform.
 */
package quabedex.base.qactions;

import de.jalvivan.q.webcati.APIAccess;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;

class DialerPlaybackOffAction implements IQAction {
  private InterviewDocument interview;

  @Override
  public void init(final InterviewDocument vs) {
    interview = vs;
  }

  @Override
  public void perform() {
    APIAccess.dialerPlaybackOff(interview);
  }

}
