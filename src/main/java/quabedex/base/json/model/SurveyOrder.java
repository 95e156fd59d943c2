/*
 * Records, for each respId, when each name was last added: add creates the inner map on the first
 * call for a respId and stores the current epoch milliseconds under the name, so adding the same
 * pair again overwrites the earlier time.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SurveyOrder  extends HashMap<String,Map<String,Long>> implements Serializable
{
	private static final  long serialVersionUID = -8134634431319058763L;
	public SurveyOrder() {}
	public void add(final String respId,final String name)
	{
		Map<String,Long> map = get(respId);
		if (map==null)
		{
			map = new HashMap<>();
			put(respId,map);
		}
		map.put(name,new Date().getTime());
	}
}
