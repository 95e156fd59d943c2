/*
 * Collects the outcome of an ID upload as seven string lists: an error log, plus added, ignored
 * and merged entries for IDs and for preloads. Each list is created empty and is final, so no
 * getter ever returns null. The add method folds another result into this one by appending each of
 * its seven lists onto the matching list here.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class IDUploadResult implements Serializable
  {

  private static final long serialVersionUID = 1L;


  private final List<String> errLog = new LinkedList<> ();
  private final List<String> idsAdded = new LinkedList<> ();
  private final List<String> idsIgnored = new LinkedList<> ();
  private final List<String> idsMerged = new LinkedList<> ();
  private final List<String> preloadsAdded = new LinkedList<> ();
  private final List<String> preloadsIgnored = new LinkedList<> ();
  private final List<String> preloadsMerged = new LinkedList<> ();


  /**
   * Appends rather than replaces, keeping order: entries already here come first, then those of
   * toAdd. For example, results with 3 and 2 added IDs leave 5 in idsAdded. A null toAdd throws
   * NullPointerException at the first getter call.
   */
  public void add (IDUploadResult toAdd)
    {
    errLog.addAll (toAdd.getErrLog ());
    idsAdded.addAll (toAdd.getIdsAdded ());
    idsIgnored.addAll (toAdd.getIdsIgnored ());
    idsMerged.addAll (toAdd.getIdsMerged ());
    preloadsAdded.addAll (toAdd.getPreloadsAdded ());
    preloadsIgnored.addAll (toAdd.getPreloadsIgnored ());
    preloadsMerged.addAll (toAdd.getPreloadsMerged ());
    }


  public List<String> getErrLog ()
    {
    return errLog;
    }


  public List<String> getIdsAdded ()
    {
    return idsAdded;
    }


  public List<String> getIdsIgnored ()
    {
    return idsIgnored;
    }


  public List<String> getIdsMerged ()
    {
    return idsMerged;
    }


  public List<String> getPreloadsAdded ()
    {
    return preloadsAdded;
    }


  public List<String> getPreloadsIgnored ()
    {
    return preloadsIgnored;
    }


  public List<String> getPreloadsMerged ()
    {
    return preloadsMerged;
    }

  }
