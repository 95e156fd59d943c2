/*
 * Counts interview outcomes from a survey log for reporting. Counters are set up from a
 * ReportingConfig or, in the deprecated constructor, from config lines. readLog groups log actions
 * by lfd and hands each group's final state to addLogEntity, which raises the total, current,
 * cancelled and finished counters and the per-question completion and cancel counters. The lines
 * list keeps the configured counters in creation order for display, while the per-question maps
 * grow as new questions appear. Counts only accumulate, so reading the same log twice counts it
 * twice.
 */
package quabedex.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import quabedex.base.json.model.ReportingConfig;
import quabedex.tokenizer.tokens.Token;

public class SurveyStats implements Serializable
{

  private static final long serialVersionUID = -7736356810217109367L;

  // Bezeichnungen für Werte
  private static final String TOTAL = "total", CANCELLED = "cancelled", CURRENT = "current";

  // Ignorierliste mit Kommunikationsvariablen, die
  // unberücksichtigt bleiben
  private final StringList ignoreId;

  // Alle Zeilen StringCounter
  private final List<StatsCounter> lines;

  // Abschluss-Zeilen StringCounter
  private final List<StatsCounter> finishCounters;

  // Abbrüche nach Fragen
  private final Map<String, StatsCounter> cancelCounters;

  // nach Fragen spezifizierte
  private final Map<String, StatsCounter> cmplCounters;

  // abgeschlossene Interviews (soweit vorhanden...)
  private int cmpl = 0;

  // aktuelle Interviews (soweit vorhanden) StatsCounter
  private StatsCounter currentCounters;

  // abgebrochene Interviews (soweit vorhanden) StatsCounter
  private StatsCounter cancelledCounters;

  // Nettostichprobe (soweit vorhanden) im Minuend
  private StatsCounter totalCounters;

  /**
   * A counter is created only for each config value that is present; the order in which counters
   * are added to lines (total, the finished entries in map order, current, cancelled) is the
   * display order.
   */
  public SurveyStats(ReportingConfig repInfo)
  {
    cancelCounters = new HashMap<>();
    cmplCounters = new HashMap<>();

    lines = new ArrayList<>();

    ignoreId = new StringList();
    ignoreId.addStrings(repInfo.getIgnoreids());

    String total = repInfo.getTotal();

    if (total != null)
    {
      totalCounters = new StatsCounter(TOTAL, total);

      lines.add(totalCounters);
    }

    finishCounters = new ArrayList<>();

    int counter = 0;

    for (Map.Entry<String, String> entry : repInfo.getFinished().entrySet())
    {
      // Finished counters are numbered from 1 in the config map's iteration order, so the second
      // entry becomes finished_2.
      counter++;

      StatsCounter newCounter = new StatsCounter("finished_" + counter, entry.getKey(), entry.getValue());

      lines.add(newCounter);

      finishCounters.add(newCounter);
    }

    String current = repInfo.getCurrent();
    if (current != null)
    {
      currentCounters = new StatsCounter(CURRENT, current);

      lines.add(currentCounters);
    }

    String cancelled = repInfo.getCancelled();
    if (cancelled != null)
    {
      cancelledCounters = new StatsCounter(CANCELLED, cancelled);

      lines.add(cancelledCounters);
    }
  }

  // total Nettostichproben-basis (1.Minuend) wenn vorhanden
  // current aktuelle Nettostichprobe (2.Minuend) wenn vorhanden
  // cancelled abgebrochene Nettostichprobe (3.Minuend) wenn vorhanden
  // finishedX zweiter Subtrahend
  @Deprecated
  public SurveyStats(StringList list)
  {
    ignoreId = new StringList();
    lines = new LinkedList<>();
    finishCounters = new LinkedList<>();
    cancelCounters = new HashMap<>();
    cmplCounters = new HashMap<>();

    // Each line is split into tokens and dispatched by its first word, and unknown words are
    // ignored. A later total, current or cancelled line replaces the earlier counter in its field,
    // but both counters stay in lines.
    list.reset();

    int counter = 0;

    while (list.hasNext())
    {
      Token[] parts = Token.split(list.next());

      if (parts.length == 0)
      {
        continue;
      }

      switch (parts[0].getText())
      {

        case "ignoreid":

          // The ids are taken from the second token, which is split again, so one ignoreid line
          // can list several ids.
          Token[] toParse = Token.split(parts[1].getText());

          for (Token token : toParse)
          {
            ignoreId.add(token.getText());
          }
          break;

        case "finished":

          counter++;

          String name = "finished_" + counter;

          // Kontrollwerte ( Token[] )
          Token[] keyParts = Token.split(parts[2].getText());

          // The control codes come from the third token, split again and parsed as integers into a
          // set, so a repeated code is kept once.
          HashSet<Integer> controlValues = new HashSet<>();

          for (Token keyPart : keyParts)
          {
            controlValues.add(keyPart.toInt());
          }

          StatsCounter newCounter = new StatsCounter(name, parts[1].getText());
          newCounter.setCodes(controlValues);

          lines.add(newCounter);

          finishCounters.add(newCounter);

          break;

        case "total":

          totalCounters = new StatsCounter(TOTAL, parts[1].getText());

          lines.add(totalCounters);

          break;

        case "cancelled":

          cancelledCounters = new StatsCounter(CANCELLED, parts[1].getText());

          lines.add(cancelledCounters);

          break;

        case "current":

          currentCounters = new StatsCounter(CURRENT, parts[1].getText());

          lines.add(currentCounters);

          break;

      }

    }

  }

  public String getCancelledText()
  {
    return (cancelledCounters == null) ? null : cancelledCounters.getDesc();
  }

  public String getCurrentText()
  {
    return (currentCounters == null) ? null : currentCounters.getDesc();
  }

  public String getTotalText()
  {
    return (totalCounters == null) ? null : totalCounters.getDesc();
  }

  public List<String> getIgnoreIds()
  {
    return ignoreId.getList();
  }

  /**
   * Rebuilds the finished configuration as a map from description to space-joined codes, in
   * finishCounters order; two counters with the same description collapse into one entry, and the
   * later one wins.
   */
  public Map<String, String> getFinished()
  {
    Map<String, String> values = new LinkedHashMap<>();

    StringJoiner sj;

    for (StatsCounter counter : finishCounters)
    {
      sj = new StringJoiner(" ");
      for (Integer code : counter.getCodes())
      {
        sj.add(Integer.toString(code));
      }
      values.put(counter.getDesc(), sj.toString());
    }
    return values;
  }

  /**
   * Unabhängig vom Interviewstatus wird der nachfolgende SurveyProtocol-Eintrag wirksam
   * 
   * @param list
   */
  public void readLog(StringList list)
  {
    // main-Mapping mit allen relevanten Protokolleinträgen
    Map<String, LFDLog> mappedAnswerCodes = new HashMap<>();

    // Resets the list's persistent iterator so the whole log is read from its first line, whatever
    // iteration happened before.
    list.reset();

    while (list.hasNext())
    {
      String key = list.next();

      SurveyLogAction action = new SurveyLogAction(key);

      // Deleted and upload actions are dropped before grouping, so they never change an
      // interview's last status.
      if (action.isDeleted() || action.getType() == SurveyLogAction.UPLOAD)
      {
        continue;
      }

      // Actions are grouped by lfd, and each later action overwrites the group's status, code and
      // question, so only the last kept action per lfd is counted: start followed by finish counts
      // as one finish.
      key = action.getLfd();

      LFDLog lfdLog = mappedAnswerCodes.get(key);

      if (lfdLog != null)
      {
        lfdLog.add(action);
      }
      else
      {
        lfdLog = new LFDLog(action);

        mappedAnswerCodes.put(key, lfdLog);
      }
    }

    for (LFDLog log : mappedAnswerCodes.values())
    {
      addLogEntity(log);
    }
  }

  /**
   * 
   * Nachnehmen neuer LFD-Logs
   * 
   * @param lfdLog
   */
  public void addLogEntity(LFDLog lfdLog)
  {
    String id = lfdLog.getID();

    // An ignored id is skipped entirely, so it is not counted in the total either.
    if (ignoreId.contains(id))
    {
      return;
    }

    if (totalCounters != null)
    {
      totalCounters.inc();
    }

    int status = lfdLog.getStatus();
    int code = lfdLog.getCode();

    // A group whose last action is start or resume counts as current, and one ending in cancel
    // counts as cancelled; every group that is not ignored counts once in the total, whatever its
    // status.
    if (currentCounters != null && (status == SurveyLogAction.START || status == SurveyLogAction.RESUME))
    {
      currentCounters.inc();
    }

    if (cancelledCounters != null && status == SurveyLogAction.CANCEL)
    {
      cancelledCounters.inc();
    }

    if (status == SurveyLogAction.FINISH)
    {
      // Zählt unabhängig vom (Kontroll-)Status
      cmpl++;

      // hier muß eventuell noch nach R bzw. C unterschieden werden
      for (StatsCounter lotsOfFinished : finishCounters)
      {
        // The code is offered to every finished counter, so one interview can be counted by
        // several of them.
        lotsOfFinished.count(code);
      }

      // Per-question counters are keyed by prefix plus question: a finish at question Q7
      // increments cmpl_Q7, which is created on first use with Q7 as its description.
      String key = "cmpl_" + lfdLog.getQuestion();
      StatsCounter counter = cmplCounters.get(key);

      if (counter == null)
      {
        counter = new StatsCounter(key, lfdLog.getQuestion());

        cmplCounters.put(key, counter);
      }

      counter.inc();
    }

    if (status == SurveyLogAction.CANCEL)
    {
      String key = "cancel_" + lfdLog.getQuestion();
      StatsCounter counter = cancelCounters.get(key);

      if (counter == null)
      {
        counter = new StatsCounter(key, lfdLog.getQuestion());

        cancelCounters.put(key, counter);
      }

      counter.inc();
    }
  }

  /**
   * Interviewzähler
   * 
   * <p>
   * Eigentlich ein korrekter Zugriff. Der nicht gezählte issue-Status wird in dieser Applikation
   * nicht bedacht.
   * 
   * @return
   */
  public int getCmpl()
  {
    return cmpl;
  }

  /**
   * möglicherweise wurde gar keine Nettostichprobe definiert
   * 
   * @return
   */
  public int getTotalContacts()
  {
    // Returns 0 when no total was configured, the same as a configured total with no contacts.
    return totalCounters != null ? totalCounters.getCount() : 0;
  }

  /**
   * Wenn Summenwerte keine Kontakte gefunden wurden
   * 
   * @return
   */
  public int getCancelled()
  {
    return cancelledCounters != null ? cancelledCounters.getCount() : 0;
  }

  /**
   * Für statische Darstellung nach außen hinweg
   * 
   * @return
   */
  public List<StatsCounter> statLines()
  {
    // Returns the field itself, so callers see later counts, and any change they make affects this
    // object.
    return lines;
  }

  public List<StatsCounter> cancelLines()
  {
    return new ArrayList<>(cancelCounters.values());
  }

  public List<StatsCounter> cmplLines()
  {
    return new ArrayList<>(cmplCounters.values());
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    for (StatsCounter stat : lines)
    {
      sb.append("\n").append(stat.serialize());
    }

    // Only the cancel counters follow the configured lines; the completion-per-question counters
    // are left out of this text.
    sb.append("\nAbbr\u00fcche nach Fragen:");

    for (StatsCounter cancel : cancelCounters.values())
    {
      sb.append("\n").append(cancel.serialize());
    }

    return sb.toString();
  }

  /**
   * Für final vorliegende Interviews (Status)
   */
  private static class LFDLog
  {
    /**
     * Collects every action for one lfd; status, code and question follow the most recently added
     * action, while id and lfd stay those of the first.
     */
    private final List<SurveyLogAction> list = new ArrayList<>();

    private final String lfd;

    private int status, code;

    private final String id;

    private String question;

    public LFDLog(SurveyLogAction action)
    {
      list.add(action);

      lfd = action.getLfd();
      status = action.getType();
      code = action.getCode();

      id = action.getID();

      question = action.getQuestion();
    }

    public void add(SurveyLogAction action)
    {
      list.add(action);

      status = action.getType();
      code = action.getCode();

      question = action.getQuestion();
    }

    public String getName()
    {
      return lfd;
    }

    public String getID()
    {
      return id;
    }

    @Override
    public String toString()
    {
      String s = lfd + " (" + list.size();

      // The summary takes code and question from the last action: three actions ending in a finish
      // with code 1 at Q7 give lfd (3 / 1 / Q7).
      SurveyLogAction action = list.get(list.size() - 1);

      s = s + " / " + action.getCode() + " / " + action.getQuestion() + ")";

      return s;
    }

    public int getStatus()
    {
      return status;
    }

    public int getCode()
    {
      return code;
    }

    /**
     * IntId oder null
     * 
     * @return
     */
    public String getQuestion()
    {
      return question;
    }
  }

}
