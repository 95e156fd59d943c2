/*
 * Variant of the JSON loader that gets the named file through the interview's resource access for
 * the current survey, and hands only non-empty content to the raw JSON parser. It reuses the
 * parent's init.
 */
package quabedex.base.qactions;

import quabedex.base.StringList;

class ReadJsonRawAction extends ReadJsonAction {

	ReadJsonRawAction(String name) {
		super(name);
	}

	@Override
	public void perform() {
		
		try {
			String basicname = filename.toString();
			StringList sl = interview.getRessourceAccess().getFile(interview.getSurveyName(), basicname, "UTF-8");
			if (sl!=null && !sl.isEmpty())
				interview.parseRawJsonString(sl.toString());			
		} catch (Exception e) {
		}

	}

	

}
