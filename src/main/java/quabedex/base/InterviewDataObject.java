/*
 * Holds the saved state of one interview session and converts it between a live InterviewDocument,
 * a line-based text form and a flat list of entities. getInstance parses the text form section by
 * section. The InterviewDocument constructor captures the live state. getStringList writes the
 * same sections back in the order the parser reads them, and getAllData flattens dates, variables
 * and the prefixed routing, label and screen entries. The variables map keeps insertion order, so
 * addVariable re-sorts it to control output order.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.enums.DATANAME;
import quabedex.base.enums.SYSVARS;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.misc.StringTools;
import quabedex.base.questions.Question;
import quabedex.base.variables.named.NamedVariable;

/**
 * Data structure to represent all data of a session.
 * It holds the info section, all variables, the routing-, label- and screen order and the progress bar data
 * needed to resume an interview.
 */
public class InterviewDataObject 
{
	/**
	 * Set only while parsing the text form, from a "_revision" variable; it stays 0 when that
	 * variable is missing, not numeric, or the lines were read in old-version mode.
	 */
	private int revision;				// branch revision of survey
	/**
	 * Never filled by the InterviewDocument constructor; it comes from a parsed "saveDate" line or
	 * from setSaveDate.
	 */
	private String saveDate;
	/**
	 * Insertion-ordered, so getStringList and getAllData emit variables in the order they were
	 * added, or sorted once addVariable has run.
	 */
	private final Map<String, DataEntity> variables = new LinkedHashMap<>();		// maps variable names to their data
	private Map<String, Integer> questionsSent = new HashMap<>();
	private Map<String, Integer> screensSent = new HashMap<>();
	private List<String> questionsVisited = new ArrayList<>();
	private List<String> screensVisited = new ArrayList<>();
	public final Map<String, DATANAME> keyMap = new HashMap<>();
	private final List<DataEntity> routingOrder;
	private final List<DataEntity> labelOrder;
	private final List<DataEntity> screenOrder;

	private final List<String> languagesLoaded;
	private List<NextScreenJump> nextScreenJumps;
	private final List<String> cQuota;

	//region from doc variables
	private String survey;
	private String lfd;
	private String currentQuestion;
	private String startDate;
	private String endDate;
	private String respID;
	private String breakCount;				// intended format is a plain integer without string prefix
	private boolean completed;
	private boolean sendInfomailOnUpload;
	private String followUpInitialExitcode;
	private String followUpPreviousScreen;
	private String defines;
	private String whitelist;
	private char decimalSeparator;
	private char groupingSeparator;
	private String currentPath;
	private String pbar1;
	private String pbar2;
	//endregion


	private InterviewDataObject(Iterable<String> lines, boolean oldVersion)
	{
		routingOrder = new ArrayList<>();
		labelOrder = new ArrayList<>();
		screenOrder = new ArrayList<>();
		languagesLoaded = new ArrayList<>();
		nextScreenJumps = new ArrayList<>();
		cQuota = new ArrayList<>();

		// json-encoded info entries are parsed into maps and lists.
		
		DATANAME state = DATANAME.START;	// initial value: tags are mandatory, so we get one before we can use this state

		// with oldVersion set, quoted data names and values are unquoted (format before revision 2310).

		for (String line : lines)
		{
			// Splits on spaces into at most two parts: leading spaces are skipped, and everything
			// after the first gap stays in the value. For example "current q12 extra" gives
			// ["current", "q12 extra"]. A blank line gives an empty array and is skipped below.
			String[] nameAndValue = StringUtils.split(line, " ", 2);

			if (nameAndValue.length != 1 && nameAndValue.length != 2) continue;

			String name = getKey(oldVersion, nameAndValue);

			// Every line's name is mapped, not just headers. In the INFO section this enum selects
			// the field to set, and names not listed in getStateEnum map to UNKNOWN and are
			// ignored there.
			DATANAME currentState = getStateEnum(name);		// state gets preserved for lines of type "name value"

			// Only a lone token naming one of the six sections switches state. A lone "defines" or
			// "start" is not a section, so it falls through as a data line with an empty value.
			if (nameAndValue.length == 1 && isState(currentState))
			{
				state = currentState;
				continue;
			}

			// unquoting is tried on the value of every data line,
			// not only on those in the variables section.

			String value = getValue(oldVersion, nameAndValue);

			// Until the first section header the state is START, which has no case here, so those
			// lines are dropped.
			switch (state)
			{
				case INFO: parseInfo(currentState, value); break;
				case VARIABLES: parseVariables(oldVersion, name, value); break;
				case ROUTING: routingOrder.add(new DataEntity(name, value)); break;
				case LABELS: labelOrder.add(new DataEntity(name, value)); break;
				case SCREENS: screenOrder.add(new DataEntity(name, value)); break;
				case PBAR: parsePbar(currentState, value); break;
			}
		}
	}


	public InterviewDataObject(InterviewDocument idf, String currentQuestion, String startDate, String endDate, String respID,
							   boolean completed)
	{
		survey = idf.getSurveyName();
		lfd = idf.getLfd();
		languagesLoaded = idf.getLanguagesLoaded();
		nextScreenJumps = idf.getNextScreenJumps();
		cQuota = idf.getCQuota();
		this.currentQuestion = currentQuestion;
		this.startDate = startDate;
		this.endDate = endDate;
		this.respID = respID;
		// The "0" pattern renders the count as a whole number with no grouping or decimals, for
		// example 3 becomes "3". This matches the plain-integer form expected on reading.
		breakCount = new DecimalFormat("0").format(idf.getBreakCount());
		this.completed = completed;
		this.sendInfomailOnUpload = idf.sendInfomailOnUpload();

		if(idf.followUp != null)
		{
			var initialExitCode = idf.followUp.getInitialExitcode();
			if(initialExitCode != null)
			{
				// Formatted with the same whole-number pattern. It is written out as
				// "followUpDefFinishcode" only when it is non-null.
				followUpInitialExitcode = new DecimalFormat("0").format(initialExitCode);
			}

			if(!StringTools.nullOrEmpty(idf.followUp.getFollowUpPreviousScreen()))
			{
				followUpPreviousScreen = idf.followUp.getFollowUpPreviousScreen();
			}
		}

		defines = idf.getDefines();

		whitelist = idf.getWhitelistFilename();
		if(whitelist == null) whitelist = "";

		decimalSeparator = idf.getDecimalSeparator();
		groupingSeparator = idf.getGroupingSeparator();

		currentPath = idf.getCurrentPath(currentQuestion);

		//############# vars

		for (NamedVariable variable : idf.getVariables())
		{
			// Only variables that report writeData and have a non-null value are kept.
			if (variable.writeData())
			{ 
				String value = variable.getValueString();
				if(value != null)
				{
					// replace line breaks with space so each variable stays on one line

					value = value.replaceAll("[\\r\\n]", " ");
					variables.put(variable.getName(), new DataEntity(variable.getName(), value));
				}
			}
		}

		// ############# q_submit

		for(Question question : idf.questionList().values())
		{
			// Every question is recorded with its submit count. The visited list gets only the
			// names of flagged questions, in the order the document's map yields them.
			questionsSent.put(question.getName(), question.timesSubmitted());
			if(question.visited) questionsVisited.add(question.getName());
		}

		// ############# screen_submit
		for(QScreen screen : idf.getScreenList().values())
		{
			screensSent.put(screen.getName(), screen.timesSubmitted());
			if(screen.visited) screensVisited.add(screen.getName());
		}

		routingOrder = idf.getRoutingOrder();
		labelOrder = idf.getLabelOrder();
		screenOrder = idf.getScreenOrder();

		pbar1 = idf.getPBarProperties();
		pbar2 = idf.getPBarValues();
	}


	/**
	 * Parses the text form produced by getStringList. The lines are iterated twice when the
	 * revision check fails, so the Iterable must support repeated iteration.
	 */
	public static InterviewDataObject getInstance(Iterable<String> lines)
	{
		// always try contemporary quoting scheme
		InterviewDataObject interviewData = new InterviewDataObject(lines, false);

		// if it couldn't read the revision or it is older than revision 2310, parse again with the old quoting scheme

		if (interviewData.revision < 2310)
			interviewData = new InterviewDataObject(lines, true);

		return interviewData;
	}


	//################ parser ################

	private String getKey(boolean oldVersion, String[] nameAndValue)
	{
		String key = nameAndValue[0];
		// In old-version mode one pair of surrounding double quotes is stripped, so "\"age\""
		// becomes "age".
		if (oldVersion && key.startsWith("\"") && key.endsWith("\""))
			key = key.substring(1, key.length() - 1);
		return key;
	}


	private String getValue(boolean oldVersion, String[] nameAndValue)
	{
		// A one-part line yields an empty value. The length check stops a lone quote character
		// from counting as both the opening and the closing quote.
		String value = nameAndValue.length == 2 ? nameAndValue[1] : "";
		if (oldVersion && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		return value;
	}


	private boolean isState(DATANAME state)
	{
		switch (state)
		{
			case INFO:
			case VARIABLES:
			case ROUTING:
			case LABELS:
			case SCREENS:
			case PBAR: return true;
		}
		return false;
	}


	private DATANAME getStateEnum(String name)
	{
		// Matching is case-insensitive, so "startDate" written by getStringList and "startdate"
		// both map to STARTDATE.
		switch (name.toLowerCase())
		{
			case "info":							return DATANAME.INFO;
			case "defines":							return DATANAME.DEFINES;
			case "variables":						return DATANAME.VARIABLES;
			case "routing":							return DATANAME.ROUTING;
			case "labels":							return DATANAME.LABELS;
			case "screens":							return DATANAME.SCREENS;
			case "pbar":							return DATANAME.PBAR;
			case "startdate":						return DATANAME.STARTDATE;
			case "savedate":						return DATANAME.SAVEDATE;
			case "enddate":							return DATANAME.ENDDATE;
			case "surveyname":						return DATANAME.SURVEYNAME;
			case "respid":							return DATANAME.RESPID;
			case "id":								return DATANAME.ID;
			case "current":							return DATANAME.CURRENT;
			case "breakcount":						return DATANAME.BREAKCOUNT;
			case "currentpath":						return DATANAME.CURRENTPATH;
			case "shownqs":							return DATANAME.SHOWNQS;
			case "shownscreens":					return DATANAME.SHOWNSCREENS;
			case "lrs":								return DATANAME.LRS;
			case "nextscreens":						return DATANAME.NEXTSCREENS;
			case "cquota":							return DATANAME.CQUOTA;
			case "numsubmits":						return DATANAME.NUMSUBMITS;
			case "numscreensubmits":				return DATANAME.NUMSCREENSUBMITS;
			case "whitelist":						return DATANAME.WHITELIST;
			case "groupingseparator":				return DATANAME.GROUPINGSEPARATOR;
			case "decimalseparator":				return DATANAME.DECIMALSEPARATOR;
			case "pbar1":							return DATANAME.PBAR1;
			case "pbar2":							return DATANAME.PBAR2;
			case "completed":						return DATANAME.COMPLETED;
			case "sendinfomailonupload":			return DATANAME.SENDINFOMAILONUPLOAD;
			case "followupdeffinishcode":			return DATANAME.FOLLOWUPDEFFINISHCODE;
			case "followuppreviousscreen":			return DATANAME.FOLLOWUPPREVIOUSSCREEN;
			case "start":							return DATANAME.START;
		}
		return DATANAME.UNKNOWN;
	}


	private void parsePbar(final DATANAME name, final String value)
	{
		if (name == DATANAME.PBAR1)
			pbar1 = value;

		if (name == DATANAME.PBAR2)
		{
			pbar2 = value;
			// Spaces are removed, then runs of three or more parentheses are shortened to two.
			// This reverses the extra pair that getStringList wraps around the value. For example,
			// a stored "(1)" is written as "((1))" and read back unchanged. A stored "((1)" is
			// collapsed to "(1)" on writing, then wrapped as "((1))".
			if (!StringTools.nullOrEmpty(pbar2))
			{
				// eliminate spaces
				pbar2 = StringUtils.remove(pbar2, " ");

				pbar2 = pbar2.replaceAll("\\({3,}", "((");
				pbar2 = pbar2.replaceAll("\\){3,}", "))");
			}
		}
	}


	private void parseVariables(boolean oldVersion, String name, String value)
	{
		// A repeated name replaces the earlier value, but the entry keeps its original position in
		// the map.
		variables.put(name, new DataEntity(name, value));

		// read the revision from the _revision variable
		if (!oldVersion && this.revision == 0 && name.equals("_revision"))
		{
			try
			{
				this.revision = Integer.parseInt(value);
			} catch (NumberFormatException ignore)
			{}
		}
	}


	@SuppressWarnings("unchecked")
	private void parseInfo(DATANAME name, final String value)
	{
		switch (name)
		{
			case STARTDATE:		startDate = value; 								break;
			case ENDDATE:		endDate = value; 								break;
			case SAVEDATE:		saveDate = value;								break;

			case FOLLOWUPDEFFINISHCODE:		followUpInitialExitcode = value;				break;
			case FOLLOWUPPREVIOUSSCREEN:	followUpPreviousScreen = value;					break;

			case SURVEYNAME:	survey = value; 								break;
			case RESPID:		respID = value; 								break;
			case ID:			lfd = value; 									break;

			case BREAKCOUNT:	breakCount = value; 							break;
			case CURRENTPATH:	currentPath = value;							break;
			case CURRENT: 		currentQuestion = value;						break;
			case DEFINES:		defines = value;								break;
			// Language codes are space-separated tokens. StringUtils.split drops empty tokens, so
			// repeated spaces add no blank entries.
			case LRS:			Collections.addAll(languagesLoaded, StringUtils.split(value, " ")); break;
			// The value is decoded from JSON, the form getStringList writes with
			// StringTools.toJson. The same holds for the submit-count maps and the visited lists
			// below.
			case NEXTSCREENS: 	nextScreenJumps = (List<NextScreenJump>) StringTools.fromJson(value, new TypeToken<List<NextScreenJump>>(){}.getType());
				 																break;
			case CQUOTA:		for(String q  : StringUtils.split(value, " ")) if(!StringTools.nullOrEmpty(q)) cQuota.add(q);
																				break;
			case COMPLETED:
				// Exact, case-sensitive match: any value other than "true", including "TRUE",
				// gives false.
				completed = value.equals("true");
				break;
			case SENDINFOMAILONUPLOAD: sendInfomailOnUpload = value.equals("true");
				break;
			case NUMSUBMITS: 	questionsSent = (Map<String, Integer>) StringTools.fromJson(value, new TypeToken<Map<String, Integer>>(){}.getType());
																				break;
			case NUMSCREENSUBMITS: 	screensSent = (Map<String, Integer>) StringTools.fromJson(value, new TypeToken<Map<String, Integer>>(){}.getType());
																				break;
			case SHOWNQS: 		questionsVisited = (List<String>) StringTools.fromJson(value, new TypeToken<List<String>>(){}.getType());
																				break;
			case SHOWNSCREENS: 	screensVisited = (List<String>) StringTools.fromJson(value, new TypeToken<List<String>>(){}.getType());
																				break;
			case WHITELIST: 	whitelist = value;								break;

			// Values that are not exactly one character are ignored, so the separator keeps its
			// previous value, which is '\0' for a freshly parsed object.
			case DECIMALSEPARATOR: 		if (value.length() == 1) decimalSeparator = value.charAt(0);
																				break;
			case GROUPINGSEPARATOR: 	if (value.length() == 1) groupingSeparator = value.charAt(0);
																				break;
			default: break;
		}
	}


	//endregion


	public StringList getStringList()
	{
		StringList sl = new StringList();

		// Section headers are lone tokens, and every info line is "name value". Null fields are
		// written as the text "null" by string concatenation.
		sl.add("info");

		sl.add("startDate " + startDate);
		sl.add("endDate " + endDate);
		sl.add("surveyname " + survey);
		sl.add("respID " + respID);
		sl.add("id " + lfd);
		sl.add("current " + currentQuestion);
		sl.add("breakCount "+breakCount);

		sl.add("currentPath " + currentPath);
		sl.add("defines " + defines);
		sl.add("saveDate " + saveDate);
		sl.add("completed " + completed);

		if(followUpInitialExitcode != null) sl.add("followUpDefFinishcode " + followUpInitialExitcode);
		if(!StringTools.nullOrEmpty(followUpPreviousScreen)) sl.add("followUpPreviousScreen " + followUpPreviousScreen);

		sl.add("whitelist " + whitelist);

		sl.add("lrs "+String.join(" ", languagesLoaded));
		sl.add("nextScreens "+StringTools.toJson(nextScreenJumps));

		sl.add("numSubmits " + StringTools.toJson(questionsSent));
		sl.add("shownQs " + StringTools.toJson(questionsVisited));
		sl.add("numScreenSubmits " + StringTools.toJson(screensSent));
		sl.add("shownScreens " + StringTools.toJson(screensVisited));
		sl.add("cQuota "+String.join(" ", cQuota));

		sl.add("decimalSeparator " + decimalSeparator);
		sl.add("groupingSeparator " + groupingSeparator);

		sl.add("sendInfomailOnUpload " + sendInfomailOnUpload);


		//############# variables

		sl.add("variables");
		add(sl, variables.values());

		// ############# routing
		sl.add("routing");
		add(sl, routingOrder);

		// ############# labels
		sl.add("labels");
		add(sl, labelOrder);

		// ############# screens
		sl.add("screens");
		add(sl, screenOrder);

		// ############# pbar

		sl.add("pbar");

		sl.add("pbar1 " + pbar1);

		// Works on a copy: spaces are removed and runs of two or more parentheses are cut to one
		// before the outer pair is added. The stored pbar2 is not changed.
		String pbarValues = this.pbar2;

		if (!StringTools.nullOrEmpty(pbarValues))
		{
			pbarValues = StringUtils.replace(pbarValues, " ", "");

			pbarValues = pbarValues.replaceAll("\\({2,}", "(");
			pbarValues = pbarValues.replaceAll("\\){2,}", ")");
		}

		sl.add("pbar2 (" + pbarValues + ")");

		return sl;
	}

	
	private int getInitialCapacity()
	{
		// The two extra slots are for the startDate and endDate entries that getAllData adds
		// first.
		return routingOrder.size() + labelOrder.size() + screenOrder.size() + variables.size() + 2;
	}


	
	private void addAllWithPrefix(List<DataEntity> fromList, List<DataEntity> toList, String prefix)
	{
		for (DataEntity entity : fromList)
			toList.add(new DataEntity(prefix.concat(entity.getName()),  entity.getValue()));
	}

	public List<DataEntity> getAllData()
	{
		// Flattened into one list: the two dates, then the variables. Routing, label and screen
		// entries are then added with the prefixes "block_", "_" and "screen_", so a routing entry
		// "b1" becomes "block_b1".
		final List<DataEntity> data = new ArrayList<>(getInitialCapacity());

		data.add(new DataEntity("startDate", this.startDate));
		data.add(new DataEntity("endDate", this.endDate));

		data.addAll(variables.values());
		
		// ############# routing
		addAllWithPrefix(this.routingOrder, data, "block_");

		// ############# labels
		addAllWithPrefix(this.labelOrder, data, "_");

		// ############# screens
		addAllWithPrefix(this.screenOrder, data, "screen_");
		
		return data;
	}


	private void add(StringList list, Collection<DataEntity> entities)
	{
		for(DataEntity entity : entities)
		{
 			list.add(entity.serialize());
		}
	}

	public void addVariable(DataEntity entity)
	{
		// A same-named entry is replaced. The whole map is then rebuilt in DataEntity's natural
		// order, so serialization follows that order. Each call sorts all variables.
		variables.put(entity.getName(),  entity);

		List<DataEntity> list = new ArrayList<>(variables.values());
		Collections.sort(list);

		variables.clear();
		for(DataEntity ent : list)
			variables.put(ent.getName(), ent);
	}

	public String getSurveyName()
	{
		return this.survey;
	}

	public String getLfd()
	{
		return this.lfd;
	}

	public String getRespID()
	{
		return respID;
	}
	
	public String getStartDate()
	{
		return this.startDate;
	}

	public String getCurrentQuestion()
	{
		return this.currentQuestion;
	}

	public String getCurrentPath() { return currentPath; }

	public boolean completed()
	{
		return completed;
	}

	public void removeVariable(String variableName)
	{
		// Removes by the name that DataEntity reports for the given variable name. An absent name
		// leaves the map unchanged.
		DataEntity key = new DataEntity(variableName, "0");
		
		variables.remove(key.getName());
	}

	public List<DataEntity> getVariables()
	{
		// Returns a new list, so changes to it do not affect the stored variables. Most other
		// getters return the stored lists and maps themselves.
		return new ArrayList<>(variables.values());
	}


	public String getRescueFilename()
	{
		// For example, an lfd of "42" gives "/r_42.dat".
		return "/r_" + this.getLfd() + ".dat";
	}


	public Iterator<DataEntity> getRoutingOrder()
	{
		return routingOrder.iterator();
	}


	public Iterator<DataEntity> getLabelOrder()
	{
		return labelOrder.iterator();
	}


	public Iterator<DataEntity> getScreenOrder()
	{
		return screenOrder.iterator();
	}


	public List<String> getLanguagesLoaded()
	{
		return languagesLoaded;
	}


	public List<NextScreenJump> getNextScreenJumps()
	{
		return nextScreenJumps;
	}


	public List<String> getCQuota()
	{ return cQuota; }


	public String getPBarProperties()
	{
		return pbar1;
	}

	public String getPBarValues()
	{
		return pbar2;
	}

	public Map<String, Integer> getQuestionsSent()
	{
		return questionsSent;
	}

	public List<String> getQuestionsVisited()
	{
		return questionsVisited;
	}

	public Map<String, Integer> getScreensSent()
	{
		return screensSent;
	}

	public List<String> getScreensVisited()
	{
		return screensVisited;
	}

	public DataEntity getVariable(String name)
	{
		return variables.get(name);
	}
	
	public String getDefines()
	{
		return defines;
	}

	public String getWhitelist()
	{
		return whitelist;
	}

	public String getEndDate()
	{
		return endDate;
	}

	public String getSaveDate()
	{
		return saveDate;
	}

	public char getDecimalSeparator()
	{
		return decimalSeparator;
	}

	public char getGroupingSeparator()
	{
		return groupingSeparator;
	}

	public String getFollowUpInitialExitcode()
	{
		return followUpInitialExitcode;
	}

	public String getFollowUpPreviousScreen()
	{
		return followUpPreviousScreen;
	}

	public void setSaveDate(String saveDate)
	{
		this.saveDate = saveDate;
	}

	public boolean sendInfomailOnUpload()
	{
		return sendInfomailOnUpload;
	}

	public void sendInfomailOnUpload(boolean sendInfomailOnUpload)
	{
		this.sendInfomailOnUpload = sendInfomailOnUpload;
	}

	/**
	 * set the timestamp of the last infomail
	 * @param epochMillis the timestamp
	 */
	public void setInfomailSentTs(String epochMillis)
	{
		// The entity is added before its value is set. addVariable stores this same instance, so
		// setValue below updates the entry held in the map.
		DataEntity infomailts = getVariable(SYSVARS._infomailsentts.name());

		// add if not existing
		if(infomailts == null)
		{
			infomailts = new DataEntity(SYSVARS._infomailsentts.name(), "m");
			addVariable(infomailts);
		}

		// set current value
		infomailts.setValue(epochMillis);
	}
}
