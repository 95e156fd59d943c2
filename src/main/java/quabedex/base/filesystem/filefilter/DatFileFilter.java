package quabedex.base.filesystem.filefilter;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.misc.StringTools;

/** filters dat files.*/
public class DatFileFilter implements FilenameFilter {
  private String survey;
  private String respid;
  private String caseid;
  private String postfix;
  
  /** Constructor of DatFileFilter.
    * @param survey
    *        if null or empty will not be considered
    * @param respid
    *        if null or empty will not be considered
    * @param caseid
    *        if null or empty will not be considered
    * @param complete Boolean. 
    *        if null will not be considered.
    *        if false only "brk" dat-files
    *        will be considered. If true only
    *        "cmpl" dat-files will be considered.
    */
  public DatFileFilter(String survey, String respid, String caseid,
    Boolean complete) {
    this.survey = survey;
    this.respid = respid;
    this.caseid = caseid;
    this.postfix=null;
    if (complete != null) {
      if (complete) postfix="cmpl.dat";
      else postfix="brk.dat";
    }
  }  

  @Override
  public boolean accept(File dir, String name) {
    // StringUtils.split merges adjacent '#' and drops empty edge tokens, so a name with an empty
    // field yields fewer items.
    String[] items=StringUtils.split(name, "#");
    // Only names with exactly five fields pass. The fourth field (index 3) is never checked.
    if (items.length!=5) return false;
    if (StringTools.notNullOrEmpty(this.survey)) {
      if (!items[0].equals(this.survey)) return false;
    }
    if (StringTools.notNullOrEmpty(this.respid)) {
      if (!items[1].equals(this.respid)) return false;
    }
    if (StringTools.notNullOrEmpty(this.caseid)) {
      if (!items[2].equals(this.caseid)) return false;
    }
    if (StringTools.notNullOrEmpty(this.postfix)) {
      // The fifth field must equal "cmpl.dat" or "brk.dat" exactly, not just end with it.
      if (!items[4].equals(this.postfix)) return false;
    }
    return true;
  }
}
