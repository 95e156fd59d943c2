package quabedex.base;
import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncCreator;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import quabedex.base.chapter.ChapterNode;
import quabedex.base.colmap.Colmap;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SYSVARS;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.StringTools;
import quabedex.base.questions.Question;
import quabedex.base.quotas.QuotaVar;
import quabedex.base.textentries.SimpleString;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.SingleValueVariable;
import quabedex.base.variables.named.TextElement;
import quabedex.base.variables.named.TextVar;
import quabedex.html.qview.HTMLTemplate;
import quabedex.html.server.JsonRequestHandler;
import quabedex.tokenizer.QSkriptTokenizer;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

/**
 * Diese Klasse bildet ein Interviewdokument als Objekt ab.
 */
public class InterviewDocument {

	private final List<String> cQuota;

	/**
	 * neuer CHAPTER-Node als oberster Node des Documentes
	 */
	private final ChapterNode chapterNode;
	public MainFrame mainframe;
	private ApplicationContext appContext;
	private LinkedHashMap<String, Question> questionList;
	private LinkedHashMap<String, QScreen> screenList;
	private Map<String, QuotaVar> quotaVars;// quotavars

	/** Liste der Texte verwendeter Variablen */
	private LinkedList<TextEntity> textEntities;

	/** Parameter für die Ausführung des Interviews */
	private QScreenProperties screenProperties;

	/** Liste aller verwendeten Sprachressourcen */
	private LinkedList<String> languagesLoaded;

	/** Format der 1000er Trennung */
	private char groupingSeparator;

	/** Format der Kommas */
	private char decimalSeparator;

	/** Leerzeichengetrennte Liste der geladenen Sprachressourcen */
	private TextElement languages;

	/** Finishcode. */
	private SingleValueVariable finishcode;

	/** Anzahl der Abbrüche */
	private SingleValueVariable breakCount;

	/** Anzahl der Wiederaufnahmen */
	private SingleValueVariable revivals;

	/**
	 * Das Passwort zum Schutz des Abbruchtickets.
	 */
	private TextElement iabPassword;

	/**
	 * Hilfsvariable.
	 */
	private TextVar screenHistory;

	/**
	 * Hilfsvariable.
	 */
	private TextVar screenStack;

	/**
	 * Bedingung für das Schreiben des Quotenzählers.
	 */
	private ConditionNode quotaWriteCondition;

	/** Wurzel des Routings */
	public RoutingNode routing;
	public RoutingNode followUp;

	public SendInfomailResult sendInfomail() {
		Mailbox mailbox = getSendInfoMailbox();
		if (mailbox == null) {
			writeErrorLog("Couldn't send infomail due to missing mailbox.");
			return new SendInfomailResult(Resources.texts.get("ERR_INFOMAIL_NO_MAILBOX"));
		}

		NamedVariable recipientVar = getVariableWithoutCheck("_infomailrecipient");
		String recipient = recipientVar == null ? null : recipientVar.getText();
		// Checks run in order, and the first failure returns its message without sending: mailbox,
		// then recipient, then content.
		if (StringTools.nullOrEmpty(recipient)) {
			writeErrorLog("Couldn't send infomail due to missing recipient.");
			return new SendInfomailResult(Resources.texts.get("ERR_INFOMAIL_NO_RECIPIENT"));
		}

		NamedVariable subjectVar = getVariableWithoutCheck("_infomailsubject");
		String subject = subjectVar == null ? null : subjectVar.getText();
		NamedVariable contentVar = getVariableWithoutCheck("_infomail");
		String content = contentVar == null ? null : contentVar.getText();
		// Either the subject or the content may be empty, but not both.
		if (StringTools.nullOrEmpty(subject) && StringTools.nullOrEmpty(content)) {
			writeErrorLog("Couldn't send infomail due to missing subject AND content.");
			return new SendInfomailResult(Resources.texts.get("ERR_INFOMAIL_NO_CONTENT"));
		}

		if (!mailbox.send(recipient, subject, content)) {
			writeErrorLog("Couldn't send infomail due to a messaging exception.");
			return new SendInfomailResult(Resources.texts.get("ERR_INFOMAIL_EXCEPTION"));
		}

		// Zeitpunkt des Versands merken
		getVariableWithoutCheck(SYSVARS._infomailsentts.name()).setValue(new ValueHolder(new Date().getTime()));
		return new SendInfomailResult();
	}

	public boolean sendInfomailOnUpload() {
		return sendInfomailOnUpload;
	}

	public void sendInfomailOnUpload(boolean sendInfomailOnUpload) {
		this.sendInfomailOnUpload = sendInfomailOnUpload;
	}

	public void setIabPassword(String iabPassword) {
		// null leaves the current password unchanged.
		if (iabPassword != null) this.iabPassword.setText(iabPassword);
	}

	private void printComments(StringList includestr) {
		// die statischen Infos
		includestr.add("// " + Resources.getHeaderCommentSurvey(getSurveyName()));
		includestr.add("// " + Resources.getHeaderCommentProdDate());
		includestr.add("// " + Resources.getHeaderCommentRevision());
	}

	public void printRouting() {
		routing.printDebug(0);
	}

	/**
	 * Exportiert ein GTC-VIM.
	 *
	 * @param exportsettings     Einstellungen
	 * @param target             Zu befüllende Zeilenliste
	 * @param colmap             Das Colmap, anhand derer die Spalteninformationen gebildet werden.
	 * @param answeringResources Ressourcendatei, die die Labelbezeichnungen der Sprachen enthält.
	 */
	public void createVarInc(VarIncSettings exportsettings, StringList target, Colmap colmap, String answeringResources) {
		// A missing export type falls back to LEGACY.
		Resources.VARINC_TYPE method = exportsettings.getType() == null ? Resources.VARINC_TYPE.LEGACY : exportsettings.getType();

		// The language resource is scanned before the export, so its texts take effect first.
		if (answeringResources != null) scanLanguageResource(answeringResources);

		// die statischen Infos
		if (exportsettings.isWriteComments()) printComments(target);

		GtcIncludeMeta meta = new GtcIncludeMeta();

		target.add("");
		target.add("///////////////////////");
		target.add("// EXPORTED VARS");
		target.add("");

		/*
		 * Viewingtimes (.duration) werden gesammelt und erst im eigenen Abschnitt exportiert.
		 */
		List<NamedVariable> workaround_timetoanswer = new LinkedList<>();

		for (NamedVariable var : getVariables()) {
			if (var.isExportable()) {
				// Variables ending in ".duration" are held back and written in their own VIEWING
				// TIMES section after all other variables.
				if (var.name.endsWith(".duration")) {
					workaround_timetoanswer.add(var);
				} else {
					meta.merge(var.createExportedInc(colmap, target));
					target.add("");
				}
			}
		}

		target.add("");
		target.add("///////////////////////");
		target.add("// VIEWING TIMES ");
		target.add("");

		for (NamedVariable var : workaround_timetoanswer) {
			meta.merge(var.createExportedInc(colmap, target));
		}

		target.add("");
		target.add("///////////////////////");
		target.add("// QUESTIONS");
		target.add("");

		/*
		 * Routing erzeugen
		 */
		switch (method) {
			case LEGACY:
				meta.merge(VarIncCreator.createLegacy(exportsettings, getVariables(), target, colmap));
				break;
			case NORMAL:
				meta.merge(VarIncCreator.createAdvanced(exportsettings, target, colmap, routing));
				break;
		}

		target.add("");
		target.add("///////////////////////");
		target.add("// METADATA");
		target.add("");

		meta.toInclude(target);

		/*
		 * Chapter-Variablen übernehmen und das Chapter-Include anhängen.
		 */
		chapterNode.addVariables(meta.getChaptervars());
		target.addStrings(chapterNode.toInc());
	}

	/** Bedingungen für das Schreiben und Senden von Daten */

	private ConditionNode changelogCondition;
	private ConditionNode dataWriteCondition;
	private ConditionNode dataSendCondition;

	/**
	 * True, wenn die Bedingung für das Changelog-Schreiben existiert UND erfüllt ist
	 */
	public boolean writeChangelog() {
		// A missing condition counts as false, the same as in writeData and sendData.
		return changelogCondition != null && changelogCondition.fltValue();
	}

	/**
	 * True, wenn die Bedingung für das Datenschreiben on-the-fly existiert UND erfüllt ist
	 */
	public boolean writeData() {
		return dataWriteCondition != null && dataWriteCondition.fltValue();
	}

	/**
	 * True, wenn die Bedingung für das Sending von Daten on-the-fly existiert UND erfüllt ist
	 */
	public boolean sendData() {
		return dataSendCondition != null ? dataSendCondition.fltValue() : false;
	}

	public void sendError(PrintWriter out, String msg) {
		if (ConfigStuff.isJsonVersion()) {
			JsonRequestHandler.writeAsJson(out, new ResponseFrame(msg));

		} else {
			StringList template = getRessourceAccess().getTextRessource(getSurveyName(), "template_error.html");
			// template_error.html is preferred and template.html is the fallback. With neither
			// one, the message is printed as plain text.
			if (template == null) template = getRessourceAccess().getTextRessource(getSurveyName(), "template.html");

			if (template == null) {
				out.println(msg);

			} else {
				HashMap<String, NamedObject> dummyTable = new HashMap<>();
				dummyTable.put("$surveyname", new NamedObject("$surveyname", new SimpleString(null, getSurveyName())));

				// $surveyname is replaced before the HTMLTemplate step; @input then carries the
				// message.
				template = template.replace(dummyTable);

				// Mit den zuvor ermittelten Daten arbeiten
				HTMLTemplate generator = new HTMLTemplate(template);
				HashMap<String, DataEntity> connector = new HashMap<>();
				connector.put("@input", new DataEntity("@input", msg));
				connector.put("@dummy", new DataEntity("@dummy", ""));
				template = generator.getStringList(connector);

				template.print(out);
			}
		}
	}

	public double getFinishcode() {
		return finishcode.getValue().val;
	}

	public void resetFinishcode() {
		finishcode.setValue(new ValueHolder(0.0));
	}

	public void setFinishcode(double finishcode) {
		this.finishcode.setValue(new ValueHolder(finishcode));
	}

	public void setBreakCount(int i) {
		breakCount.setValue(new ValueHolder(i));
	}

	public int getBreakCount() {
		// The double value is cast to int, which drops any fraction: 2.9 becomes 2. getRevivals
		// does the same.
		return (int) breakCount.getValue().val;
	}

	public void decBreakCount() {
		breakCount.setValue(new ValueHolder(breakCount.getValue().val - 1));
	}

	public void incBreakCount() {
		breakCount.setValue(new ValueHolder(breakCount.getValue().val + 1));
	}

	public void setRevivals(int i) {
		revivals.setValue(new ValueHolder(i));
	}

	public int getRevivals() {
		return (int) revivals.getValue().val;
	}

	public void decRevivals() {
		revivals.setValue(new ValueHolder(revivals.getValue().val - 1));
	}

	public void incRevivals() {
		revivals.setValue(new ValueHolder(revivals.getValue().val + 1));
	}

	/**
	 * Prüft die übergebene Ressourcendatei auf Texte zu den bekannten TextEntities.<br/>
	 * Setzt ggf. die entsprechenden Texte und Variablen.
	 */
	public void scanLanguageResource(String answeringResources) {
		/* Liste aller existierenden Texte auslesen */
		if (!StringTools.nullOrEmpty(answeringResources)) {
			StringList resourcestrings = getRessourceAccess().getTextRessource(getSurveyName(), answeringResources);
			if (resourcestrings != null && !resourcestrings.isEmpty()) {
				// Hilfsobjekt, um vom Namen auf die TextEntity schließen zu können
				HashMap<String, TextEntity> keys = new HashMap<>();
				// With duplicate entity names, the last one wins.
				for (TextEntity textEntity : textEntities) keys.put(textEntity.getName(), textEntity);

				// Jetzt können wir mit der neuen Liste weitermachen
				resourcestrings.reset();
				while (resourcestrings.hasNext()) {
					String zeile = resourcestrings.next();
					// Each line splits at its first space into a variable name and a text, so "q1
					// Hello world" gives name "q1" and text "Hello world". A line without a space,
					// or starting with one, is logged as invalid.
					int trenner = zeile.indexOf(' ');
					if (trenner > 0) {
						String variablenname = zeile.substring(0, trenner);
						String sprachlabelname = zeile.substring(trenner + 1);
						// Text und zugehörige Variable setzen
						TextEntity textEntity = keys.get(variablenname);
						// Names with no matching TextEntity are logged and skipped. A name that
						// appears twice is set twice, so the later line's text stays.
						if (textEntity != null) {
							textEntity.setText(sprachlabelname, this);
							textEntity.initVar(this);
						} else
							writeLog(LOGLEVEL.ERROR, String.format("Invalid row in [%s]: %s", answeringResources, zeile));
					} else
						writeLog(LOGLEVEL.ERROR, String.format("Invalid row in [%s]: %s", answeringResources, zeile));
				}
			}
		}
		/* Name der Sprach-Ressource merken (für späteren Recall) */
		languagesLoaded.add(answeringResources);
		/* Bezeichnungen für Sprachen hinzufügen */
		String alteBezeichnung = languages.getText();
		// The languages text is space-separated: "" plus "de" gives "de", and "de" plus "en" gives
		// "de en".
		if (!alteBezeichnung.isEmpty()) alteBezeichnung = alteBezeichnung.concat(" ");
		languages.setText(alteBezeichnung + answeringResources);
		/* Aktion für Umschalten der Sprache */
		performChangeLanguageAction();
	}

	public void loadData(InterviewDataObject idata, quabedex.base.RequestParams params) throws Exception {
		// Shuffling runs before the stored orders are applied, so any routing, label or content
		// order saved with the interview replaces the fresh random one. Items with no stored order
		// keep the new shuffle.
		shuffleLabels();
		shuffleScreencontents();
		routing.shuffle();
		/* Gespeicherte Variablenwerte auslesen und im Doc verteilen */
		for (DataEntity entity : idata.getVariables()) {
			String qname = entity.getName();
			String content = entity.getValue();
			/* Variable auswählen */
			NamedVariable variable = getVariableWithoutCheck(qname);
			if (variable != null) {
				/* Wert laden */
				variable.setStringValue(content);
				if (variable.getType() != Variable.VARTYPE.GROUP) {
					ValueHolder value = variable.getValue();
					// A loaded value equal to the configured missing code is cleared, so it reads
					// as unanswered. GROUP variables are skipped, and nothing is cleared while
					// missing is null.
					if (missing != null && value.is(missing.intValue())) value.clear();
				}
			}
		}

		/* Routingorder setzen */
		Iterator<DataEntity> rotow = idata.getRoutingOrder();
		while (rotow.hasNext()) {
			DataEntity entry = rotow.next();
			String code = entry.getName();
			String value = entry.getValue();
			// Every stored routing code is expected to resolve to a node, because the result is
			// used without a null check.
			routing.find(code).setOrder(value);
		}

		/* Labelorder setzen */
		Iterator<DataEntity> lotow = idata.getLabelOrder();
		while (lotow.hasNext()) {
			DataEntity labelOrder = lotow.next();
			String qname = labelOrder.getName();
			String order = labelOrder.getValue();
			// Every stored question name is expected to be in questionList; the lookup result is
			// used directly.
			Question question = questionList.get(qname);
			question.setLabelOrder(order, appContext);
		}

		/* Contentorder setzen */
		Iterator<DataEntity> sotow = idata.getScreenOrder();
		while (sotow.hasNext()) {
			DataEntity screenOrder = sotow.next();
			String sname = screenOrder.getName();
			String order = screenOrder.getValue();
			// Every stored screen name is expected to be in screenList; the lookup result is used
			// directly.
			QScreen screen = screenList.get(sname);
			screen.setContentOrder(order, this);
		}

		String path = idata.getCurrentPath();
		if (!StringTools.nullOrEmpty(path)) {
			Token tokens[] = Token.split(path);
			tokens = Token.copyRight(tokens, 0);
			routing.setPath(tokens); // und Screen laden
		}

		/* Setting des Pbar */
		String pBarProperties = idata.getPBarProperties();
		if (!StringTools.nullOrEmpty(pBarProperties)) {
			QSkriptTokenizer tokenizer = new QSkriptTokenizer(pBarProperties, null);
			Token propTokens[] = tokenizer.getTokenArray();
			// Only one conductor token wrapping exactly one inner token is accepted. Any other
			// shape, or a number that fails to parse, leaves the current progress bar value as it
			// was.
			if (propTokens.length == 1 && propTokens[0].getType() == 4) {
				TokenConductor conductor = (TokenConductor) propTokens[0];
				Token innerTokens[] = conductor.getTokenArray();
				if (innerTokens.length == 1 && innerTokens[0].getType() == 2) {
					try {
						pBarProperties().setCurrent(Integer.parseInt(innerTokens[0].getText()));
					} catch (Exception e) {
						// bleibt beim Default.
					}
				}
			}
		}

		/* Setting der Pbarvalues */
		String newPBarValues = idata.getPBarValues();
		QSkriptTokenizer tokenizer = new QSkriptTokenizer(newPBarValues, null);
		Token tokens[] = tokenizer.getTokenArray();
		if (tokens.length == 1 && tokens[0].getType() == 4) {
			TokenConductor maindrive = (TokenConductor) tokens[0];
			tokens = maindrive.getTokenArray();
			Iterator<QScreen> iterator = routing.getScreens().values().iterator();
			// Values are matched to screens by position in the iteration order of
			// routing.getScreens(). The loop stops at whichever runs out first: with 5 screens and
			// 3 values, only the first 3 screens get a value.
			for (int i = 0; iterator.hasNext(); i++) {
				if (i >= tokens.length) {
					break;
				}
				String value = tokens[i].getText();
				if (tokens[i].getType() == 4) {
					TokenConductor tc = (TokenConductor) tokens[i];
					Token tokens2[] = tc.getTokenArray();
					if (tokens2.length == 1 && tokens2[0].getType() == 2) {
						value = tokens2[0].getText();
					}
					// negativer Wert: Vorzeichen und Zahl
					if (tokens2.length == 2 && tokens2[0].getType() == 10 && tokens2[1].getType() == 2) {
						value = "-" + tokens2[1].getText();
					}
				}
				iterator.next().setPBarValue(ParserTools.parseInt(value));
			}
		}

		if (params != null) {
			String expvariablenname;
			/* Zusatzparameter ext1 bis ext30 auslesen */
			for (int ext = 1; ext < 31; ext++) {
				expvariablenname = "ext" + ext;
				String content = params.getValue(expvariablenname);
				if (content == null) continue;
				NamedVariable ergebnis = getVariableWithoutCheck(expvariablenname);
				if (ergebnis != null) {
					ergebnis.setStringValue(content);
				}
			}
		}

		/* Initial exit code einlesen */
		String sInitialExitCode = idata.getFollowUpInitialExitcode();
		if (!StringTools.nullOrEmpty(sInitialExitCode)) {
			double regentmaendlingercode = new ValueHolder(sInitialExitCode).val;
			followUp.setDefCmplExitcode(regentmaendlingercode);
		}

		/* Letzter früher besuchter Screen */
		String fuSouSc = idata.getFollowUpPreviousScreen();
		if (!StringTools.nullOrEmpty(fuSouSc)) followUp.setFollowUpPreviousScreen(fuSouSc);

		/* bereits geladene Sprachen */
		for (String language : idata.getLanguagesLoaded()) {
			scanLanguageResource(language);
		}

		/* Befüllen gewisser Structural-Parameter */
		for (String questionname : idata.getQuestionsSent().keySet()) {
			Question question = getQuestion(questionname);
			if (question != null) question.setTimesSubmitted(idata.getQuestionsSent().get(questionname));
		}
		for (String questionname : idata.getQuestionsVisited()) {
			Question question = getQuestion(questionname);
			if (question != null) question.setVisited(true);
		}
		for (String screenname : idata.getScreensSent().keySet()) {
			QScreen screen = getScreen(screenname);
			if (screen != null) screen.setTimesSubmitted(idata.getScreensSent().get(screenname));
		}
		for (String screenname : idata.getScreensVisited()) {
			QScreen screen = getScreen(screenname);
			if (screen != null) screen.setVisited(true);
		}

		/* Hin- und hergesprungene QScreens einlesen */
		for (NextScreenJump jump : idata.getNextScreenJumps())
			getScreen(jump.getFrom()).setTemporaryNext(jump.getTo());

		// Stored quota names are appended to cQuota, never replacing what is already there.
		cQuota.addAll(idata.getCQuota());
		sendInfomailOnUpload = idata.sendInfomailOnUpload();
	}

	public void updateQuota() {
		// Unlike the data conditions, quotaWriteCondition is used without a null check.
		if (quotaWriteCondition.fltValue()) {
			// Liste derjenigen Quoten, die gerade hochgezählt werden.
			Set<String> list = new HashSet<>();
			// Hochzählen der Quoten.
			for (QuotaVar quota : quotaVars.values()) if (quota.condition()) {
				incQuota(quota.name);
				list.add(quota.name);
			}
			// Merken der hochgezählten Quoten.
			getRessourceAccess().quotaInc(getSurveyName(), list.toArray(new String[0]));
		}
	}

	private String manualNextScreen;
	private boolean sendInfomailOnUpload;
	private Integer missing;

	public String getManualNextScreen() {
		return manualNextScreen;
	}

	public void setManualNextScreen(String manualNextScreen) {
		this.manualNextScreen = manualNextScreen;
	}

	public char getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(char decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	public char getGroupingSeparator() {
		return groupingSeparator;
	}

	public void setGroupingSeparator(char groupingSeparator) {
		this.groupingSeparator = groupingSeparator;
	}

	public String getSurveyName() {
		return mainframe.getSurveyName();
	}

	/**
	 * Liefert die Anzeigeparameter
	 */
	public QScreenProperties screenProperties() {
		return screenProperties;
	}

	public void clearVariables() {
		for (NamedVariable namedVariable : getVariables()) {
			namedVariable.clear();
		}
	}

	private List<String> screenHistory() {
		List<String> history = new LinkedList<>();
		String histext = screenHistory.getValueString();
		// History and stack are stored as space-separated names, so a screen name must not contain
		// a space. Empty pieces are dropped, so an empty text gives an empty list.
		for (String screen : histext.split(" ")) {
			if (!StringTools.nullOrEmpty(screen)) history.add(screen);
		}
		return history;
	}

	private List<String> screenStack() {
		List<String> stack = new LinkedList<>();
		String stext = screenStack.getValueString();
		for (String screen : stext.split(" ")) {
			if (!StringTools.nullOrEmpty(screen)) stack.add(screen);
		}
		return stack;
	}

	public void init_show(QScreen currentscreen, SCREENRENDERREASON screenrenderreason) {

		// Only backwards, error and proceed renders change history or stack; other reasons and a
		// null screen leave both untouched.
		if (currentscreen == null || !screenrenderreason.is(SCREENRENDERREASON.backwards, SCREENRENDERREASON.error, SCREENRENDERREASON.proceed))
			return;

		String name = currentscreen.getName();

		List<String> history = screenHistory();
		List<String> stack = screenStack();

		if (screenrenderreason.is(SCREENRENDERREASON.proceed, SCREENRENDERREASON.error)) {
			history.add(name);
			// Wiederholte Anzeige verhindern (Fehleranzeige).
			if (stack.isEmpty() || !stack.get(stack.size() - 1).equals(name)) {
				stack.add(name);
			}
		}

		// Going backwards adds to the history only and leaves the stack unchanged.
		if (screenrenderreason == SCREENRENDERREASON.backwards) {
			history.add(name);
		}

		screenHistory.setStringValue(String.join(" ", history));
		screenStack.setStringValue(String.join(" ", stack));
	}

	public boolean popScreenStack() {
		return popScreenStack(null);
	}

	/**
	 * Entfernt bei korrektem Screenstack als Grundlage das oberste Element.
	 *
	 * @param basis Vergleichsanker für den Erfolg des Popvorgangs<br/>
	 *              Bei <code>null</code> oder einem leeren String wird nicht verglichen.
	 * @return <code>true</code>, wenn ein Element entfernt wurde
	 */
	public boolean popScreenStack(String basis) {
		List<String> stack = screenStack();
		boolean isStackOK = !stack.isEmpty();
		boolean result = false;
		if (isStackOK) {
			// With a non-empty basis, the top element is removed only if it equals basis. An empty
			// stack always returns false.
			boolean isFusOk = StringTools.nullOrEmpty(basis) || basis.equals(stack.get(stack.size() - 1));
			if (isFusOk) {
				stack.remove(stack.size() - 1);
				screenStack.setStringValue(String.join(" ", stack));
				result = true;
			}
		}
		return result;
	}

}
