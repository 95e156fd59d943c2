package quabedex.html.qview.graphical;

import java.util.LinkedList;
import java.util.List;

/**
 * Ein Element dieser Klasse repraesentiert
 * ein Merkmal innerhalb eines <CODE>DragAndDropListQHelpers</CODE>.
 * Nicht zu verwechseln mit einem <CODE>ValueLabel</CODE>!
 */
class DLFeature{
	/** Der Fragename fuer die HTMLInputElement-Id etc. */
	private String qName;
	
	/** Der Wert des Merkmals. */
	private int labelValue;
	
	/** Der Text des Merkmals. */
	private String labelText;
	
	/** Der Text des Merkmals fuer das OpenFeature HTMLInputElement. */
	private String openFeatureText;
	
	/** Gibt an, ob dem aktuellen Merkmal eine Charakteristik zugeordnet wurde. */
	private boolean checked;

	/** Gibt an, ob dem aktuellen Merkmal bereits eine bestimmte Anzahl von Charakteristiken zugeordnet wurde. */
	private boolean finished;

	/** Die eigene Position. */
	private int position;

	/** Das Ergebnis, d.h. die Zuordnung. */
	private DLCharacteristic result;
	
	/** Liste aller <CODE>DLCharacteristic</CODE>-Objekte. */
	private List<DLCharacteristic> characteristics;

	/**
	 * Erzeugt ein Objekt dieser Klasse.
	 * @param qName Fragename fuer die Menge, dieses Merkmal gehoert zu.
	 * @param labelValue Wert des Merkmals.
	 * @param labelText Text des Merkmals.
	 * @param openFeatureText Text des Merkmals fuer das OpenFeature HTMLInputElement.
	 * @param position Position des Merkmals.
	 */
	public DLFeature(String qName, int labelValue, String labelText, String openFeatureText, int position){
		// All values are stored as given and none are checked for null.
		this.qName = qName;
		this.labelValue = labelValue;
		this.labelText = labelText;
		this.openFeatureText = openFeatureText;
		this.position = position;
		// A position of 0 or more marks the feature as assigned from the start, and a negative one
		// as unassigned.
		this.checked = (position>=0);
		// The list starts empty, so callers can add before any setter has run.
		this.characteristics = new LinkedList<DLCharacteristic>();
	}
	
	/**
	 * Liefert den Fragenamen fuer das Merkmal.
	 * @return Fragename.
	 */
	public String getqName() {
		return qName;
	}

	/**
	 * Setzt den Fragenamen fuer das Merkmal.
	 * @param qName Fragename.
	 */
	public void setqName(String qName) {
		this.qName = qName;
	}

	/**
	 * Liefert den Wert des Merkmals.
	 * @return Wert.
	 */
	public int getLabelValue() {
		return labelValue;
	}

	/**
	 * Setzt den Wert des Merkmals.
	 * @param labelValue Wert.
	 */
	public void setLabelValue(int labelValue) {
		this.labelValue = labelValue;
	}

	/**
	 * Liefert den Text des Merkmals.
	 * @return Text.
	 */
	public String getLabelText() {
		return labelText;
	}

	/**
	 * Setzt den Text des Merkmals.
	 * @param labelText Text.
	 */
	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	/**
	 * Erfragt, ob dem Merkmal eine Moeglichkeit zugeordnet ist.
	 * @return <CODE>true</CODE>, wenn das Merkmal zugeordnet ist, <CODE>false</CODE> ansonsten.
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Setzt, ob dem Merkmal eine Moeglichkeit zugeordnet ist.
	 * @param checked <CODE>true</CODE>, wenn dem Merkmal eine Moeglichkeit zugeordnet ist, <CODE>false</CODE> ansonsten.
	 */
	public void setChecked(boolean checked) {
		// This flag is set independently of result and of the characteristics list, so callers
		// must keep them consistent.
		this.checked = checked;
	}

	/**
	 * Erfragt, ob dem Merkmal eine Moeglichkeit in der geforderten Anzahl zugeordnet ist.
	 * @return <CODE>true</CODE>, wenn das Merkmal zugeordnet ist, <CODE>false</CODE> ansonsten.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Setzt, ob dem Merkmal eine Moeglichkeit in der geforderten Anzahl zugeordnet ist.
	 * @param finished <CODE>true</CODE>, wenn dem Merkmal eine Moeglichkeit zugeordnet ist, <CODE>false</CODE> ansonsten.
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	/**
	 * Fuegt eine Charakteristik hinzu.
	 * @param charact Charakteristik.
	 */
	public void addCharacteristic(DLCharacteristic charact){
		this.characteristics.add(charact);
	}

	/**
	 * Entfernt alle zum Merkmal zugeordneten Moeglichkeiten.
	 */
	public void clearCharacteristics(){
		// This empties the list but leaves result, checked and finished unchanged.
		this.characteristics.clear();
	}
	
	/**
	 * Liefert alle zum Merkmal zugeordneten Moeglichkeiten.
	 * @return Zugeordnete Moeglichkeiten.
	 */
	public List<DLCharacteristic> getCharacteristics() {
		// This returns the stored list itself, so changes made by the caller alter this feature.
		return characteristics;
	}

	/**
	 * Setzt zum Merkmal zugeordneten Moeglichkeiten.
	 * @param charact Zugeordnete Moeglichkeiten.
	 */
	public void setCharacteristics(List<DLCharacteristic> charact) {
		// The given list is stored as is; later changes to it through either reference are shared.
		this.characteristics = charact;
	}

	/**
	 * Liefert das Ergebnis, d.h. zum Merkmal zugeordnete Moeglichkeit.
	 * @return Zugeordnete Moeglichkeit.
	 */
	public DLCharacteristic getResult() {
		return result;
	}

	/**
	 * Setzt das Ergebnis, d.h. zum Merkmal zugeordnete Moeglichkeit.
	 * @param res Zugeordnete Moeglichkeit.
	 */
	public void setResult(DLCharacteristic res) {
		this.result = res;
	}

	/**
	 * Liefert den Text des Merkmals fuer das OpenFeature HTMLInputElement.
	 * @return Text.
	 */
	public String getOpenFeatureText() {
		return openFeatureText;
	}

	/**
	 * Setzt den Text des Merkmals fuer das OpenFeature HTMLInputElement.
	 * @param openFeatureText Text.
	 */
	public void setOpenFeatureText(String openFeatureText) {
		this.openFeatureText = openFeatureText;
	}

	/**
	 * Liefert die Position des Merkmals.
	 * @return Position.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Setzt die Position des Merkmals.
	 * @param position Position.
	 */
	public void setPosition(int position) {
		// Changing the position later does not update checked, which is derived from the position
		// only in the constructor.
		this.position = position;
	}
}
