/*
 * Keeps one interview's pre-quota variables in a map keyed by each variable's name; put replaces
 * any entry of the same name, and get returns null for unknown names.
 */
package quabedex.interview;

import java.util.HashMap;
import java.util.Map;

import quabedex.interview.quotas.PreQuotaVar;

public class InterviewPreQuotaVars {

  private final InterviewDocument interview;

  private Map<String, PreQuotaVar> preQuotaVars;

  public InterviewPreQuotaVars( InterviewDocument interview ) {
    this.interview = interview;
    this.preQuotaVars = new HashMap<>();
  }

  public PreQuotaVar get( String name ) {
    return this.preQuotaVars.get( name );
  }

  public  void put( PreQuotaVar var ) {
    this.preQuotaVars.put( var.getName(), var );
  }
}
