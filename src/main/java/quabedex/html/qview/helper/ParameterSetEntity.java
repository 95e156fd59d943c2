package quabedex.html.qview.helper;

import java.util.ArrayList;

/**
 * Class for a snapshot of Parameter Set Entities, which stores multiple
 * versions of one entity. {@link #getValue(int)} gives a snapshot of an Set
 * Entity valid for a specific version of the Survey Parameters.
 *
 */
public class ParameterSetEntity {
	private final ArrayList<ParameterSetData> data = new ArrayList<>();

	public ParameterSetEntity(Object value, int version) {
		data.add(new ParameterSetData(value, version));
	}
	
	public void update(Object value, int version) {
		ParameterSetData pData = new ParameterSetData(value, version);
		data.add(pData);
	}
	
	/**
	 * Gives a snapshot of the entity valid in the provided version of the
	 * Parameter Set.
	 * @param version of the Parameter Set.
	 * @return a snapshot of the entity valid for the provided version of the
	 * Parameter set.
	 */
	public Object getValue(int version) {
		Object result = null;
		for (ParameterSetData pData : data) {
			if (pData.getVersion() > version) {
				break;
			}
			result = pData.getValue();
		}
		return result;
	}
	
	static class ParameterSetData {
		private Object value;
		private int version;
		
		ParameterSetData(Object value, int version) {
			this.value = value;
			this.version = version;
		}

		public Object getValue() {
			return value;
		}

		public int getVersion() {
			return version;
		}
		
	}
}
