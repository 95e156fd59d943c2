package quabedex.base;

import com.google.gson.reflect.TypeToken;

import de.jalvivan.q.webcati.enums.CATIHEADER;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.filesystem.StringListDataReceiver;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.Coordinates;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.StringTools;

/**
 * converts interview data records into fixed column ASCII data lines<br>
 * open text variables are passed on as separate tab delimited lines
 */
public class AsciiDataConverter
{
  private final IResourceAccess ra;
  private final Colmap colmap;

  public AsciiDataConverter(IResourceAccess ra, Colmap colmap)
  {
    this.ra = ra;
    this.colmap = colmap;
  }

  /**
   * convert a set of data records to ASCII
   *
   * @param survey    name of the survey
   * @param aliases   aliases for open text variable names
   * @param qreceiver data file type
   * @param qset      identifiers of the cases to convert
   * @param data      receives the data and open text lines
   * @param progress  progress of the conversion
   * @param missing   collects column boundary violations
   */
  public void convert(final String survey, Map<String, String> aliases, final Resources.DATAFILETYPE qreceiver,
                      final List<DataIdentifier> qset, StringListDataReceiver data, Progress progress, List<String> missing)
  {
    // empty record up to the last column
    String spaces = StringUtils.repeat(" ", colmap.get("__maxcol").getStartColumn());
    String tag1;
    
    // missing handling
    final ColmapEntry cem = colmap.get("__missing");
    // The start column of "__missing" holds the missing code. Values equal to it are not written,
    // so their columns stay blank.
    final Double missingValue;
    if (cem != null)
      missingValue = (double) cem.getStartColumn();
    else
      missingValue = null;
    
    // for each case in qset
    double c = 0;
    for (DataIdentifier dataIdentifier : qset)
    {
      // update progress (50% of 100%)
      c++;
      // Only the first half of the progress (0 to 50) is covered here. c is a double so the
      // division is not truncated: case 3 of 4 gives 37.
      progress.setPercent((int) ((c / qset.size()) * 50));

      InterviewDataObject ido = ra.getData(survey, dataIdentifier);
      if (ido == null)
      {
        ra.addServerLog(LOGLEVEL.WARNING, String.format("AsciiDataConverter:convert() [%s] missing case %s", survey, dataIdentifier.getLfd()));
      }
      else
      {
        final StringBuilder sb = new StringBuilder(spaces);
        String lfd = ido.getLfd();
        List<DataEntity> datasets = ido.getAllData();
        // In WebCati mode, tag1 is the CATI user of the case. Otherwise it is "0".
        if (ConfigStuff.isWebCati())
        {
          final DataEntity de = ido.getVariable(CATIHEADER.user.getScriptname());
          if (de != null)
            tag1 = de.getValue();
          else
            tag1 = "0";
        }
        else
          tag1 = "0";

        // set the data
        for (DataEntity dataentity : datasets)
        {
          String var = dataentity.getName();
          int beforeWriting = sb.length();
          ColmapEntry cme;
          cme = colmap.get(var);
          if (cme != null)
          {
            // variable exists
            boolean done = false;
            if (cme.isOpen())
            {
              String val = dataentity.getValue();
              // replace with alias if necessary
              String openVar = aliases.containsKey(var) ? aliases.get(var) : var;
              
              done = true;
              // Empty open answers write no line. Each line holds name, lfd, tag1, an empty field
              // and the value, separated by tabs.
              if (val.length() > 0)
                data.addOpen(openVar + "\t" + lfd + "\t" + tag1 + "\t\t" + dataentity.getValue());
            }
            if (!done && !cme.isOpen())
            {
              // initial position
              int i1 = cme.getStartColumn() - 1;
              // number of positions for each entry
              int wpv = cme.getWidthPerValue();
              // number of values
              int nv = cme.getNumValues();
              DecimalFormat df = cme.getDecimalFormat();
              String cval[] = new String[nv];
              if (cme.isAlpha())
              {
                cval[0] = dataentity.getValue();
              }
              else
              {
                // for plot
                if (cme.isPlot())
                {
                  List<Coordinates> points = new LinkedList<>();
                  // Unparsable JSON leaves the list of points empty, so only the count 0 is
                  // written.
                  try
                  {
                    Type listType = new TypeToken<List<Coordinates>>(){}.getType();
                    points = (List<Coordinates>) StringTools.fromJson(dataentity.getValue(), listType);
                    if (points == null)
                      points = new LinkedList<>();
                  }
                  catch (Exception e)
                  {
                  }
                  
                  // number of points for this variable
                  int numpoints = nv / 2;
                  if (numpoints > points.size())
                    numpoints = points.size();
                  
                  // copy coordinates to the data record
                  cval[0] = "" + numpoints;
                  for (int i = 0; i < numpoints; i++)
                  {
                    Coordinates c1 = points.get(i);
                    cval[i * 2 + 1] = c1.getX().toString();
                    cval[i * 2 + 2] = c1.getY().toString();
                  }
                }
                else
                {
                  // drop leading and trailing blanks
                  String[] cval1 = StringUtils.split(dataentity.getValue(), " ");
                  if (cval1 != null)
                    System.arraycopy(cval1, 0, cval, 0, cval1.length);
                }
              }
              ValueHolder vh = new ValueHolder();
              for (int l = 0; l < nv; l++)
              {
                String s = cval[l];
                boolean set = false;
                if (!StringTools.nullOrEmpty(s))
                {
                  // Without a format the text is written as it is, padded on the left to the
                  // width.
                  if (df != null)
                  {
                    vh.loadDataString(s);
                    if (vh.isSet()
                     && (missingValue == null || missingValue != vh.val))
                    {
                      s = df.format(vh.val);
                      set = true;
                    }
                  }
                  else
                    set = true;
  
                  if (set)
                  {
                    s = StringUtils.leftPad(s, wpv, " ");
                    sb.replace(i1, i1 + wpv, s);
                  }
                }
                // Moves on even for empty slots, so every slot keeps its fixed column.
                i1 += wpv;
              }
            }
          }
          // A replace past the end grows the builder. A change in length shows that this variable
          // overran the record, but the record is still written.
          if (sb.length() != beforeWriting)
          {
            missing.add("column boundary violation at variable " + var + " in case " + ido.getLfd());
            ra.addSurveyLog(LOGLEVEL.ERROR, survey, String.format("column boundary violation at variable %s in case %s", var, dataIdentifier.getLfd()));
          }
        }
        data.addData(sb.toString());
      }
    }
  }

  public Colmap getColmap()
  {
    return colmap;
  }
}
