/*
 * Actions usable in scripts, each with a token string that is looked up through a case-folded map.
 * find returns unknown for any token not in the map.
 */
package quabedex.base.enums;

import java.util.HashMap;

public enum SCRIPT_ACTION
{
	add,
	aesdecrypt,
	aesencrypt,
	aesrandomkey,
	appendtext,
	case2json,
	changepbar,
	clear,
	clearscreen,
	dec,
	decquota,
	dialerplaybackoff,
	dialerplaybackon,
	dialerrecordoff,
	dialerrecordon,
	exit,
	for_("for"),
	foreach_("foreach"),
	file2text,
	findmaxvalindex,
	findminvalindex,
	fromdb,
	getcountvalue,
	if_("if"),
	inc,
	incquota,
	insertlabels,
	instantcapiupload,
	lalign,
	load,
	loadarray,
	loadarrayex,
	performhttprequest,
	postjson,
	preparecapiupload,
	print,
	printtext,
	ralign,
	readdatafile,
	readjsondatafile,
	readrawjsondatafile,
	readtextressource,
	remove,
	removeduplicates,
	replaceall,
	resetcapiupload,
	resetinfomailonupload,
	resetoncmpl,
	rotateleft,
	rsaencrypt,
	runapp,
	script,
	sendinfomailonupload,
	sendmail,
	set,
	setcurrentscreen,
	setdecimalseparator,
	setgroupingseparator,
	setnext,
	setnextscreen,
	setpassword,
	settext,
	shuffle,
	strcutleft,
	strcutright,
	syncsort,
	todb,
	unknown,
	while_("while"),
	writejsontosurvey,
	writelogfile,
	exec;

	private final String tokenString;
	public String getTokenString()
	{
		return tokenString;
	}

	static final HashMap<String, SCRIPT_ACTION> __map = new HashMap<>();

	/**
	 * The constants are built before this block runs, so every tokenString is already set. Storing
	 * lower- and upper-case keys means "SET" and "set" match but "Set" does not.
	 */
	static
	{
		for (SCRIPT_ACTION action : SCRIPT_ACTION.values())
		{
			String sas = action.getTokenString();
			__map.put(sas.toLowerCase(), action);
			__map.put(sas.toUpperCase(), action);
		}
	}

	SCRIPT_ACTION()
	{
		this.tokenString = name(); // default
	}

	/**
	 * Used where the token differs from the constant name: for_, foreach_, if_ and while_ match
	 * "for", "foreach", "if" and "while".
	 */
	SCRIPT_ACTION(String replacement)
	{
		this.tokenString = replacement; // token differs from the constant name (e.g. for_ = "for")
	}

	public static SCRIPT_ACTION find(String name)
	{
		// A null name also gives unknown, since HashMap.get finds no entry under a null key here.
		SCRIPT_ACTION sasact = __map.get(name);
		if (sasact == null)
			sasact = SCRIPT_ACTION.unknown;
		return sasact;
	}

}
