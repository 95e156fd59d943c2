/*
 * Holds request parameters as lists of name/value DataEntity objects keyed by name, so one name
 * can carry several values in the order they were added. It is filled from a decoded query string,
 * from a QServletRequest's parameter map, or by add calls. Lookups then return the first value,
 * all values for a name, or all values whose name starts with a prefix. The map is a HashMap, so
 * the order across different names in getAll, toString and getPrefixValueList is not fixed.
 */
package quabedex.html.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.StringList;
import quabedex.interview.DataEntity;
import quabedex.tokenizer.tokens.Token;

public class RequestParams {

	private Map<String, List<DataEntity>> content;
	private QServletRequest request;
	
	public RequestParams() {
		content = new HashMap<>();
	}

	/**
	 * A form-encoded query (name=value&..., as the app's page sends its form): names and values are
	 * decoded, so a value may hold '&' and '='.
	 */
	public RequestParams(String query) {
		content = new HashMap<>();

		// The query is split on '&' before anything is decoded, so an encoded "%26" inside a value
		// becomes '&' only after the split and does not start a new pair.
		for (Token token : Token.split(query, '&')) {
			DataEntity dataEntity = new DataEntity(token.getText());
			// the String charset form: the Charset one needs Android API 33
			try {
				add(URLDecoder.decode(dataEntity.getName(), "UTF-8"), URLDecoder.decode(dataEntity.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public RequestParams(QServletRequest request) {
		this.request = request;
		content = new HashMap<>();
		String[] values;
		for (String paramName : request.getParameterNames()) {
			values = request.getParameterValues(paramName);
			for (String val : values) {
				add(paramName, val);
			}
		}
	}

	public void add(String key, String value) {
		// computeIfAbsent creates the list for the first value of a key, and later values are
		// appended: "a=1&a=2" gives one list holding 1 then 2.
		List<DataEntity> list = content.computeIfAbsent(key, k -> new LinkedList<>());
		list.add(new DataEntity(key, value));
	}
	
	public void changeKey(String formerKey, String newKey) {
		List<DataEntity> list = content.get(formerKey);
		// An unknown former key leaves the map untouched.
		if (list == null) {
			return;
		} else {
			// Each entity's name is rewritten too, because getPrefixValueList matches on entity
			// names rather than map keys. If newKey already exists, its list is replaced by this
			// one.
			content.remove(formerKey);
			
			for (DataEntity element : list) {
				element.setName(newKey);
			}
			
			content.put(newKey, list);
		}
	}
	
	public String getValue(String key) {
		List<DataEntity> list = content.get(key);
		if (list == null || list.isEmpty()) {
			return null;
		} else {
			return list.get(0).getValue();
		}
	}
	
	public StringList getValueList(String key) {
		StringList sl = new StringList();
		List<DataEntity> list = content.get(key);
		if (list != null && !list.isEmpty()) {
			for (DataEntity element : list) {
				sl.add(element.getValue());
			}
		}
		return sl;
	}
	
	public StringList getPrefixValueList(String prefix) {
		StringList valueList = new StringList();
		int prefixLength = prefix.length();

		for (List<DataEntity> list : content.values()) {
			for (DataEntity element : list) {
				String key = element.getName();
				int keyLength = key.length();
				String keyPrefix = null;
				// Worked case: prefix "q1" matches names "q1" and "q1_a" and skips "q", whose
				// shorter length leaves keyPrefix null.
				if (keyLength == prefixLength) {
					keyPrefix = key;
				}
				if (keyLength > prefixLength) {
					keyPrefix = key.substring(0, prefixLength);
				}
				if (keyPrefix != null && prefix.equals(keyPrefix)) {
					valueList.add(element.getValue());
				}
			}
			
		}
		return valueList;
	}

	@Override
	public String toString() {
		String result = "";

		for (List<DataEntity> list : content.values()) {
			for (DataEntity d : list) {
				result = result.concat(d.toString() + ";");
			}
		}
		return result;
	}
	
	public Collection<DataEntity> getAll() {
		// A fresh list is built on each call, so adding to it does not change this object, though
		// the entities themselves are shared.
		Collection<DataEntity> rc = new LinkedList<>(); 
		
		for (List<DataEntity> list : content.values()) {
			rc.addAll(list);
		}
		return rc;
	}
	
	public Set<String> getParamNames() {
		return content.keySet();
	}

	/**
	 * @return the request
	 */
	public QServletRequest getRequest() {
		return request;
	}
}
