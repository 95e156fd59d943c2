package quabedex.html.qview.helper;

import java.util.ArrayList;

/**
 * Class for a snapshot of Parameter Set Entities, which stores multiple
 * versions of one entity. {@link #getValue(int)} gives a snapshot of an Set
 * Entity valid for a specific version of the Survey Parameters.
 *
 */
public class ParameterSetEntity<T> {
	private final ArrayList<ParameterSetData<T>> data = new ArrayList<>();

	public ParameterSetEntity(T value, int version) {
		data.add(new ParameterSetData<>(value, version));
	}
	
	public void update(T value, int version) {
		ParameterSetData<T> pData = new ParameterSetData<>(value, version);
		data.add(pData);
	}
	
	/**
	 * Gives a snapshot of the entity valid in the provided version of the
	 * Parameter Set.
	 * @param version of the Parameter Set.
	 * @return a snapshot of the entity valid for the provided version of the
	 * Parameter set.
	 */
	public T getValue(int version) {
		T result = null;
		for (ParameterSetData<T> pData : data) {
			if (pData.getVersion() > version) {
				break;
			}
			result = pData.getValue();
		}
		return result;
	}
	
	static class ParameterSetData<T> {
		private T value;
		private int version;
		
		ParameterSetData(T value, int version) {
			this.value = value;
			this.version = version;
		}

		public T getValue() {
			return value;
		}

		public int getVersion() {
			return version;
		}
		
	}
}
