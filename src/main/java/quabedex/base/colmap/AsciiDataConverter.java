/*
 * Builds one fixed-width text line per interview case from a Colmap and passes it, plus
 * tab-separated open answers, to a StringListDataReceiver. convert loads each case through
 * IResourceAccess and starts from a blank line as wide as the __maxcol entry. It then overwrites
 * the column range that each closed variable's ColmapEntry assigns, while open variables go to
 * addOpen instead. Progress rises to at most 50 percent over the cases, and any variable whose
 * write changes the line length is added to violations and the survey log.
 */
package quabedex.base.colmap;

import com.google.gson.reflect.TypeToken;

import de.jalvivan.q.webcati.enums.CATIHEADER;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.DATAFILETYPE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.filesystem.DataIdentifier;
import quabedex.base.filesystem.StringListDataReceiver;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.Coordinates;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.StringTools;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.helpers.ValueHolder;

public class AsciiDataConverter {

	private final IResourceAccess ra;
	private final Colmap colmap;

	public AsciiDataConverter(IResourceAccess ra, Colmap colmap) {
		this.ra=ra;
		this.colmap = colmap;
	}

	
	public void convert(String groupname, Map<String, String> exportFriendlyNames, DATAFILETYPE filetype, List<DataIdentifier> cases, StringListDataReceiver dbrc,Progress progress, List<String>violations) {

		double percent = 0;
		// __maxcol must be present, because its start column is the line width; a missing entry
		// makes get return null and this call throw.
		final String whitespaces = StringUtils.repeat(" ", colmap.get("__maxcol").getStartColumn());
		ColmapEntry colmapEntry=colmap.get("__missing");
		// When present, the __missing entry keeps the numeric missing code in its start column,
		// and values equal to that code are left blank.
		Double missingValue= colmapEntry !=null ? (double) colmapEntry.getStartColumn(): null;
		
		
		for (DataIdentifier dataIdentifier : cases) {
			percent++;
			// Progress covers only the first half of the range; for example, 3 of 6 cases gives
			// 25.
			progress.setPercent((int) (percent / cases.size() * 50.0));
			InterviewDataObject idata = ra.getData(groupname, dataIdentifier);

			// A case that cannot be loaded is logged and skipped, so no data line is emitted for
			// it.
			if (idata == null) {
				ra.addServerLog(LOGLEVEL.WARNING, String.format("AsciiDataConverter:convert() [%s] missing case %s", groupname, dataIdentifier.getLfd()));
				continue;
			}

			// Each line starts as spaces so unwritten columns stay blank; replace then keeps the
			// length unless a field runs long.
			final StringBuilder dataLine = new StringBuilder(whitespaces);

			final String lfd = idata.getLfd();
			List<DataEntity> dataEntities = idata.getAllData();
			// Open-answer records carry the interviewer user only in WebCATI mode; otherwise the
			// user is 0.
			String webcati_user = "0";

			if (ConfigStuff.isWebCati()) {
				DataEntity in_webcat = idata.getVariable(CATIHEADER.user.getScriptname());
				if (in_webcat != null) {
					webcati_user = in_webcat.getValue();
				}
			}

			for (DataEntity dataEntity : dataEntities) {
				
				String dataName = dataEntity.getName();
				// The length before this variable is kept to detect afterwards whether writing
				// grew the line.
				int currentSize=dataLine.length();
				
				ColmapEntry colMapEntry = colmap.get(dataName);
				// Variables without a colmap entry are not exported.
				if (colMapEntry == null) {
					continue;
				}

				boolean isEntryInBuffer=false;
				if (colMapEntry.isOpen()) {
					isEntryInBuffer=true;
					String value = dataEntity.getValue();
					String name = exportFriendlyNames.containsKey(dataName) ? exportFriendlyNames.get(dataName) : dataName;

					// Empty open answers produce no record; a record holds name, lfd, user, an
					// empty field and the value, all tab-separated.
					if (value != null && value.length() > 0) {
						dbrc.addOpen(name + "\t" + lfd + "\t" + webcati_user + "\t\t" + dataEntity.getValue());
					}
				}

				if (!isEntryInBuffer && !colMapEntry.isOpen()) { // do not add open answers to Buffer
					// Start columns are 1-based and value i occupies textlen characters, so start
					// 4 with width 2 puts the second value at index 5.
					int bufferpos = colMapEntry.getStartColumn() - 1;
					int textlen = colMapEntry.getWidthPerValue();
					int numvalues = colMapEntry.getNumValues();
					DecimalFormat decimalFormat = colMapEntry.getDecimalFormat();
					String[] parsed = new String[numvalues];

					if (colMapEntry.isAlpha()) {
						// Text fills only slot 0 while numvalues stays as configured, so the null
						// later slots are skipped.
						parsed[0] = dataEntity.getValue(); // text does not need to be faked
					}
					else {
						if(colMapEntry.isPlot()){//jetzt plot
							List<Coordinates> coordinates = new LinkedList<>();
							// Unparseable or null JSON leaves the list empty, so only a count of 0
							// is written.
							try{
								List<Coordinates> fromJson =  StringTools.fromJson(dataEntity.getValue(),new TypeToken<List<Coordinates>>() {}.getType());
								if (fromJson!=null){
									coordinates = fromJson;
								}
							}catch (Exception e){
							}
							// Slot 0 holds the point count, then x and y pairs. At most
							// (numvalues-1)/2 points are written, e.g. 5 or 6 slots allow 2.
							int nc = (numvalues-1) /2;
							if(nc>coordinates.size()){
								nc=coordinates.size();
							}
							parsed[0] = "" + nc ;
							for (int i = 0; i < nc; i++) {
								Coordinates coordinate = coordinates.get(i);
								parsed[1+2*i] = coordinate.getX().toString();
								parsed[1+2*i+1] = coordinate.getY().toString();
							}
						} else {//ende plot
							// Space-separated values fill slots in order; fewer values lower
							// numvalues, and extra values are ignored.
							String[] values = StringUtils.split(dataEntity.getValue()," ");

							if (values != null) {
								if(values.length < numvalues){
									numvalues = values.length;
								}
								System.arraycopy(values, 0, parsed, 0, numvalues);
							}
						}
					}

					String dataStr;
					ValueHolder vh = new ValueHolder(0.0);

					for (int i = 0; i < numvalues; i++) {
						dataStr = parsed[i];
						boolean doReplace = false;

						if (StringTools.notNullOrEmpty(dataStr)) {
							doReplace = true;
							if (decimalFormat != null) {
								vh.loadDataString(dataStr);
								// With a decimal format, values that are missing or equal the
								// __missing code leave the field blank; other values are
								// reformatted and then left-padded to the field width.
								if (!vh.isNotMissing() || (missingValue!=null && missingValue==vh.getValue())) {
									doReplace=false;
								} else {
									dataStr = decimalFormat.format(vh.getValue());
								}
							}
							if (doReplace)
								dataLine.replace(bufferpos, bufferpos + textlen, StringUtils.leftPad(dataStr, textlen, " "));
						}
						bufferpos += textlen;
					}
				}
				// The line grows when a value is wider than its field or a field ends past
				// __maxcol; this is recorded as a violation, but the line is still emitted.
				if(dataLine.length()!=currentSize){//Spaltengrenzeueberschreitung!
					violations.add("column boundary violation at variable "+dataName+" in case "+idata.getLfd());
					ra.addSurveyLog(LOGLEVEL.ERROR,groupname,String.format("column boundary violation at variable %s in case %s",dataName,dataIdentifier.getLfd()));
				}
			}
			dbrc.addData(dataLine.toString());
		}
	}

	public Colmap getColmap() {
		return colmap;
	}

}
