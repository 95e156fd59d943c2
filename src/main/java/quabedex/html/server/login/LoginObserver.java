package quabedex.html.server.login;

import java.util.Date;
import java.util.LinkedList;

import quabedex.base.misc.StringTools;

/**
 * Failed logins in append order, so the oldest entry is always first.
 */
public class LoginObserver extends LinkedList<FailLogin>
{
  private static final long serialVersionUID = 7655757244322125844L;
  private final int PERIOD = 1; // minutes
  private final int MAX_FAILURES = 5;

  public LoginObserver() {}

  public synchronized void add(String company, String name)
  {
    if (StringTools.anyNullOrEmpty(company, name))
      return;

    this.add(new FailLogin(company, name));
  }

  private void cleanup()
  {
    // Cutoff of PERIOD minutes back, e.g. 1 * 60 * 1000 = 60000 ms before now.
    long deleteBefore = (new Date()).getTime() - PERIOD * 60 * 1000;
    // Stops at the first recent entry. This relies on append order matching timestamp order.
    while (!this.isEmpty() && this.getFirst().timestamp < deleteBefore)
      this.removeFirst();
  }

  public synchronized boolean isBlocked(String company, String name)
  {
    if (StringTools.anyNullOrEmpty(company, name))
      return false;

    // Old entries are removed only here, when a check runs.
    cleanup();
    FailLogin flogin = new FailLogin(company, name);
    int failed = 0;

    for (FailLogin login : this)
    {
      if (flogin.equals(login))
        failed++;
      // Blocked once MAX_FAILURES (5) recent failures match the same company and name.
      if (failed >= MAX_FAILURES)
        return true;
    }

    return false;
  }
}
