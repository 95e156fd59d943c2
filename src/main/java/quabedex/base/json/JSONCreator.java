/*
 * Builds the JSON answers for reporting requests and returns them as lists of text lines.
 * getDocument picks a builder by report type, and every builder reads logs, settings, quotas and
 * stored records through the resource access taken from the server at construction. The builders
 * for questionnaire content and single records first get an interview frame from the server, load
 * a record into its document and serialize what the document reports with StringTools.toJson. The
 * statistics, quota, survey and data lists are put together by hand from string pieces. The
 * data-driven builders print any exception and return an empty list.
 */
package quabedex.base.json;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import quabedex.base.StatsCounter;
import quabedex.base.StringList;
import quabedex.base.SurveyStats;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.filesystem.DataIdentifier;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.reporting.JDataObject;
import quabedex.base.json.reporting.JVar;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.LoginID;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.conditions.FilterConditionNode;
import quabedex.interview.quotas.QuotaEntity;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * factory class to create the requested report
 */
public class JSONCreator {
  private SurveyServer owner;
  /**
   * Fetched once in the constructor from the owning server; each report builder reads its sources
   * only through this object.
   */
  private IResourceAccess ressourceAccess;

  public JSONCreator(SurveyServer owner)
  {
    this.owner=owner;
    ressourceAccess =owner.getFileAccess();
  }

  /**
   * Dispatches on reportType. An unknown type returns null rather than an empty list, so callers
   * must tell that apart from an empty result. The login supplies the user id used for quota
   * restriction, and its viewreporting right is passed on as superUser.
   */
  public StringList getDocument(String projectName, String reportType, String fileid, String filter, String fieldsToAdd, String defaultLanguage,
      LoginID oLogin)
  {
    String userid = oLogin.getId();
    boolean superUser = oLogin.hasRight(USERRIGHT.viewreporting);

    switch (reportType)
    {
      case "surveystats":
        return getSurveyStats(projectName);
      case "surveylist":
        return getSurveyList(projectName, oLogin);
      case "surveycontent":
        return getReportDefinition(projectName, oLogin,superUser,defaultLanguage);
      case "datalist":
        return getDataList(projectName,oLogin);
      case "surveydata":
        return getReportData(projectName,fileid,oLogin,fieldsToAdd,superUser);
      case "rawdata":
        return getReportRawData(projectName,fileid);
      case "quotasummary":
        return getQuotaSummary(projectName,userid,superUser);
      case "filtereddatalist":
        return getFilteredDataList(projectName,oLogin,filter);
    }

    return null;

    }

  /**
   * get the JSON data for the overall statistics of a survey
   * @param projectName the name of the survey
   * @return the project overall statistics as JSON
   */
  private StringList getSurveyStats(String projectName)
  {
    // Stays empty when either the log or the reporting config is missing, so the caller gets no
    // JSON object at all in that case.
    StringList rval=new StringList();
    StringList slog = ressourceAccess.getLog(projectName);
    ReportingConfig oReport= ressourceAccess.getReportingConfig(projectName);
    if ((oReport!=null)&&(slog!=null))
    {
      SurveySettings oSettings= ressourceAccess.getSurveySettings(projectName);
      SurveyStats statsObj = new SurveyStats(oReport);
      // The log is read into the stats object before any count is taken; every counter below comes
      // from this single pass.
      statsObj.readLog(slog);

      rval.add("{");
      rval.add("\"project\": \""+projectName+"\",");
      rval.add("\"title\": \""+(oSettings==null?"":oSettings.getTitle())+"\",");
      rval.add("\"summary\": [");
      int tot = statsObj.getTotalContacts();

      List<StatsCounter> slines = statsObj.statLines();
      StringJoiner joiner=new StringJoiner(",");
      for (StatsCounter line: slines)
      {
        String key=line.getName();
        int val=line.getCount();
        // The percentage is relative to all contacts, so 25 of 200 gives 12.5; a zero total gives
        // 0.0 instead of dividing by zero. The joiner puts commas only between lines, so the last
        // entry has none.
        joiner.add("{ \"key\": \""+key+"\", \"label\": \""+line.getDesc()+"\", \"abs\": " + val + ", \"prz\": " + (tot == 0 ? 0F : (val * 1.0F / tot) * 100) + " }");
      }
      rval.add(joiner.toString());
      rval.add("   ],");
      // tot is reused, so the cancelled and completed sections are each measured against their own
      // total rather than against all contacts.
      tot = statsObj.getCancelled();
      rval.add("\n   \"cancelled\": [");
      rval.add(statCounterListToJson(statsObj.cancelLines(),tot));
      rval.add("   ],");
      tot = statsObj.getCmpl();
      rval.add("\n   \"completed\": [");
      rval.add(statCounterListToJson(statsObj.cmplLines(),tot));
      rval.add("   ]");

      rval.add("}");

    }
    return rval;
  }

  /**
   * Joins the counters into comma-separated JSON objects without brackets, which the caller writes
   * around the result. The percentage uses the given total: 3 of 12 gives 25.0, and a zero total
   * gives 0.0.
   */
  private String statCounterListToJson(List<StatsCounter> lines,int totalPersons)
  {
    StringJoiner joiner= new StringJoiner(",");
    for (StatsCounter line: lines)
    {
      int cnt=line.getCount();
      joiner.add("{ \"label\": \""+line.getDesc()+"\", \"abs\": " + cnt + ", \"prz\": " + (totalPersons == 0 ? 0F : (cnt * 1.0F / totalPersons) * 100F) + " }");
    }
    return joiner.toString();
  }



  /**
   * liefert die aktuelle Quota-Zusammenfassung, basierend auf den Quota-Definitionen
   */
  private StringList getQuotaSummary(String projectName,String userId,boolean superUser)
  {
    StringList rval = new StringList();
    try
    {
      rval.add("{");
      StringList quotagroupList;
      // Each restriction line is tokenized. Its first token is a quota name and the remaining
      // tokens are user ids. The name is collected when the current user id is among those ids, so
      // a line "north u1 u2" adds north for user u2.
      StringList quotarestrict = ressourceAccess.getQuotaRestrict(projectName);
      Set<String> restrictGroups = null;

      if (quotarestrict!=null)
      {
        restrictGroups = new HashSet<>();
        quotarestrict.reset();

        while (quotarestrict.hasNext())
        {
          String sval = quotarestrict.next();
          final Token[] sections = Token.split(sval);
          if (sections.length>0)
          {
            String sgroup = sections[0].getText(); // first entry always the group name

            if (sections.length>1)
            {
              for (int i=1;i<sections.length;i++)
              {
                if (sections[i].getText().equals(userId))
                  restrictGroups.add(sgroup);
              }
            }
          }
        }
      }
      LinkedList<QuotaEntity> quotalist = ressourceAccess.getQuotaList(projectName);

      quotagroupList = ressourceAccess.getTextResource(projectName,"quotagroups.lst");
      if (quotalist.size() > 0)
      {
        StringBuilder sbGroups = new StringBuilder();
        Map<String, QuotaEntity> qe_tree = new TreeMap<>();

        for (QuotaEntity qe : quotalist)
        {
          // Quotas are filtered only when superUser is set and a restriction list exists; in that
          // case only the names collected above are kept. In every other case each quota is kept.
          if (superUser && (quotarestrict!=null))
          {
            if (!restrictGroups.contains(qe.getName()))
            {
              continue;
            }
          }
          // The TreeMap is keyed by quota name, so a duplicate name keeps the last entity in the
          // list.
          qe_tree.put(qe.getName(), qe);

          // When there is no quotagroups.lst resource, the kept quota names are gathered here to
          // form one fallback group.
          if (quotagroupList==null)
          {
            sbGroups.append(" ").append(qe.getName());
          }
        }

        if (quotagroupList==null)
        {
          quotagroupList = new StringList();
          // The fallback definition starts with the name default, followed by the gathered quota
          // names, in the token layout that JsonQuotaGroup parses.
          quotagroupList.add(
              "default \"default\"" + sbGroups);
        }
        rval.add("   \"quota\":");
        rval.add("   [");
        quotagroupList.reset();
        while (quotagroupList.hasNext())
        {
          String nextGroup = quotagroupList.next();
          // Each definition line is split into name, hint, title and entry names. Entries missing
          // from qe_tree, whether filtered out or unknown, are skipped below.
          JsonQuotaGroup oGroup = new JsonQuotaGroup(nextGroup);

          rval.add("      {");
          rval.add("         \"name\": \""+oGroup.name+"\",");
          rval.add("         \"title\": \""+oGroup.title+"\",");
          rval.add("         \"hint\": \""+oGroup.hint+"\",");
          rval.add("         \"entries\":");
          rval.add("         [");
          oGroup.entries.reset();
          boolean firstEntry = true;
          while (oGroup.entries.hasNext())
          {
            String nextGroupEntry = oGroup.entries.next();
            QuotaEntity oEntity = qe_tree.get(nextGroupEntry);
            if (oEntity == null)
              continue;
            String hint="";
            if (oEntity.desc!=null)
              hint=oEntity.desc;
            // firstEntry puts the separating comma before every entry except the first, so skipped
            // entries never leave a stray comma.
            String sLine = "            " + (firstEntry ? "" : ", ") + "{ \"label\": \"" + oEntity.name + "\", \"description\": "
                + "\"" + hint + "\", \"current\": " + oEntity.current
                + ", \"target\": " + oEntity.target + " }";

            firstEntry = false;
            rval.add(sLine);
          }
          rval.add("         ]");

          String sLine = "      }";
          // The group object gets a trailing comma only when another definition line follows it.
          if (quotagroupList.hasNext())
            sLine = sLine + ",";
          rval.add(sLine);
        }
        rval.add("   ]");
      }// end count(quotalist) > 0
      // With an empty quota list, only the braces are written, giving an empty JSON object.
      rval.add("}");

    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any exception discards the lines built so far, so no partial JSON is returned.
      rval = new StringList();
    }

    return rval;
  }

  private StringList getSurveyList(String projectName, LoginID oLogin)
  {
    StringList rval = new StringList();
    rval.add("{");
    // The survey list depends on the login. Each name is quoted and separated by a comma, and a
    // null list yields an object with no surveys key.
    StringList slist = ressourceAccess.getSurveyList(oLogin);
    if (slist != null)
    {
      StringBuilder sbResult = new StringBuilder();
      slist.reset();
      while (slist.hasNext())
      {
        sbResult.append("\"")
                .append(slist.next())
                .append("\"");
        if (slist.hasNext())
          sbResult.append(", ");
      }
      rval.add("   \"surveys\": [ " + sbResult + " ]");
    }// end slist != null

    rval.add("}");

    return rval;
  }

  private StringList getDataList(String projectName, LoginID oLogin)
  {
    StringList rval = new StringList();
    rval.add("{");
    // Each completed record's identifier supplies its own JSON members, which are wrapped in
    // braces here. Entries are separated by a comma and a newline, and a null list yields an empty
    // object.
    List<DataIdentifier> cmplDIL = ressourceAccess.getCmplDIList(projectName);
    if (cmplDIL != null)
    {

      StringBuilder sbResult = new StringBuilder();

      Iterator<DataIdentifier> it = cmplDIL.iterator();
      while (it.hasNext())
      {
        DataIdentifier di = it.next();
        sbResult.append("      { ").append(di.getJsonContent())
            .append(" }");

        if (it.hasNext())
          sbResult.append(",\n");
      } // end cmplDIL.iterator
      rval.add("   \"data\": [\n" + sbResult + "\n   ]");
    }
    rval.add("}");

    return rval;
  }

  /**
   * Returns the completed records whose data satisfy the filter expression. One interview frame is
   * reused: each record is loaded into its document in turn, and the filter node is evaluated on
   * the loaded values. The serialized list is added even when it is empty or an exception
   * occurred, so the result always holds exactly one line.
   */
  private StringList getFilteredDataList(String projectName,LoginID oLogin,String filterDefinition)
  {
    StringList rval = new StringList();
    List<DataIdentifier> filteredDI = new LinkedList<>();

    if (projectName!=null)
    {
      try
      {
        HTMLMainFrame dummy = owner.getDummyInterview(null,projectName,null,null,false);
        List<DataIdentifier> cmplDI = ressourceAccess.getCmplDIList(projectName);
        if ((dummy!=null) && (cmplDI!=null))
        {
          FilterConditionNode fnode = new FilterConditionNode(filterDefinition);
          // The filter is initialized once against the frame's document before the loop, because
          // every record is later loaded into that same document.
          fnode.init(dummy.getInterviewDocument());
          for (DataIdentifier di: cmplDI)
          {
            InterviewDataObject iod = ressourceAccess.getData(projectName,di.lfd,true);
            if (iod!=null)
            {
              // Loading replaces the previous record's values in the shared document before the
              // filter reads them.
              dummy.getInterviewDocument().loadData(iod,null);
              if (fnode.fltValue())
              {
                filteredDI.add(di);
              }
            }
          }

        }
      }
      catch (Exception e) {e.printStackTrace();}
    }
    rval.add(StringTools.toJson(filteredDI,true));
    return rval;
  }


  /**
   * Returns the questionnaire's report definition as one JSON line, or an empty list when the
   * project name is null, no frame is available or an exception occurs.
   */
  private StringList getReportDefinition(String projectName, LoginID oLogin,boolean superUser,String defaultLanguage)
  {
    StringList rval = new StringList();
    if (projectName!=null)
    {
      try
      {
        HTMLMainFrame dummy = owner.getDummyInterview(null,projectName,null,null,false);
        if (dummy!=null)
        {
          // The language resource is scanned before the definition is taken, so the definition is
          // built after the document has processed the default language.
          dummy.getInterviewDocument().scanLanguageResource(defaultLanguage);
          rval.add(StringTools.toJson(dummy.getInterviewDocument().getReportDefinition(),true));

        }
      }
      catch (Exception e) {e.printStackTrace();}
    }
    return rval;
  }

  /**
   * Loads one record by file id and serializes the document's report data. Each name in the
   * space-separated fieldsToAdd that matches a document variable is appended with its current
   * value; for example, "age city" adds two entries if both variables exist. Unknown names are
   * skipped.
   */
  private StringList getReportData(String projectName,String fileid, LoginID oLogin,String fieldsToAdd, boolean superUser)
  {
    final StringList rval = new StringList();
    
    if ((projectName !=null)&&(fileid!=null))
    {
      try
      {
        // Unlike the definition report, the frame is requested with the file id.
        HTMLMainFrame dummy = owner.getDummyInterview(null,projectName,fileid,null,null,false);
        InterviewDataObject iod = ressourceAccess.getData(projectName,fileid,true);
        if ((dummy!=null)&&(iod!=null))
        {
          dummy.getInterviewDocument().loadData(iod,null);
          JDataObject jData = dummy.getInterviewDocument().getReportData();

          if (fieldsToAdd != null) // then add the given field values
          {
            final Token[] atoks = Token.split(fieldsToAdd,' ');
            for (Token xtok: atoks)
            {
              NamedVariable var= dummy.getInterviewDocument().getVariable(xtok.getText());
              if (var!=null)
              {
                JVar novar = new JVar();
                novar.setName(var.getName());
                novar.setValue(var.getValueString());
                jData.getVars().add(novar);
              }
            }

          } // end read-in list of additional fields

          rval.add(StringTools.toJson(jData,true));
        }
      }
      catch (Exception e) {e.printStackTrace();}
    }
    return rval;
  }

  /**
   * Loads one record and wraps the document's raw data entities for serialization. The rvars list
   * has the same name that QJSONDataParser looks for when reading raw data back.
   */
  private StringList getReportRawData(String projectName,String fileid)
  {
    StringList rval = new StringList();
    if ((projectName !=null)&&(fileid!=null))
    {
      try
      {
        HTMLMainFrame dummy = owner.getDummyInterview(null,projectName,fileid,null,null,false);
        InterviewDataObject iod = ressourceAccess.getData(projectName,fileid,true);
        if ((dummy!=null)&&(iod!=null))
        {
          dummy.getInterviewDocument().loadData(iod,null);
          JSonRawDataObject rawdata = new JSonRawDataObject();
          rawdata.rvars.addAll(dummy.getInterviewDocument().getReportRawData());

          rval.add(StringTools.toJson(rawdata,true));
        }
      }
      catch (Exception e) {e.printStackTrace();}
    }
    return rval;
  }
}
