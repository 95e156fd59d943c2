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

  public synchronized void addFailedLogin(String name, String company)
  {
    add(company, name);
  }

  /** A successful login forgets the earlier failures of that company and name. */
  public synchronized void successfulLoginAttempt(String name, String company)
  {
    FailLogin flogin = new FailLogin(company, name);
    this.removeIf(flogin::equals);
  }

  /**
   * Milliseconds until a blocked company and name may log in again, 0 when not blocked: the block
   * ends when the failure MAX_FAILURES places before the newest leaves the PERIOD window.
   */
  public synchronized long getRemainingBlockedTimeForUser(String name, String company)
  {
    if (!isBlocked(company, name))
      return 0;

    FailLogin flogin = new FailLogin(company, name);
    java.util.List<Long> times = new java.util.ArrayList<>();
    for (FailLogin login : this)
    {
      if (flogin.equals(login))
        times.add(login.timestamp);
    }
    long until = times.get(times.size() - MAX_FAILURES) + PERIOD * 60 * 1000;
    return Math.max(0, until - (new Date()).getTime());
  }
}
