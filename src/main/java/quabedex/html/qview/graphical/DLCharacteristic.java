package quabedex.html.qview.graphical;

/**
 * Ein Element dieser Klasse repraesentiert
 * eine Zuordnungsmoeglichkeit innerhalb eines <CODE>DragAndDropListQHelpers</CODE>.
 * Nicht zu verwechseln mit einem <CODE>ValueLabel</CODE>!
 */
class DLCharacteristic{

	/** Der Wert der CharakteristikMoeglichkeit. */
	private int labelValue;

	/** Der Text der CharakteristikMoeglichkeit. */
	private String labelText;
	
	/** Die eigene Position. */
	private int position;

	/**
	 * Erzeugt ein Objekt dieser Klasse.
	 * @param labelValue Wert der Moeglichkeit.
	 * @param labelText Text der Moeglichkeit.
	 * @param position Position der Moeglichkeit.
	 */
	public DLCharacteristic(int labelValue, String labelText, int position){
		// Values are stored as given, with no range check on position and no null check on
		// labelText.
		this.labelValue = labelValue;
		this.labelText = labelText;
		this.position = position;
	}

	/**
	 * Liefert den Wert der Moeglichkeit.
	 * @return Wert.
	 */
	public int getLabelValue() {
		return labelValue;
	}

	/**
	 * Setzt den Wert der Moeglichkeit.
	 * @param labelValue Wert.
	 */
	public void setLabelValue(int labelValue) {
		// Only the stored value changes; the position stays the same.
		this.labelValue = labelValue;
	}

	/**
	 * Liefert den Text der Moeglichkeit.
	 * @return Text.
	 */
	public String getLabelText() {
		return labelText;
	}

	/**
	 * Setzt den Text der Moeglichkeit.
	 * @param labelText Text.
	 */
	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	/**
	 * Liefert die Position der Moeglichkeit.
	 * @return Position.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Setzt die Position der Moeglichkeit.
	 * @param position Position.
	 */
	public void setPosition(int position) {
		// Nothing else in this object depends on the position, so changing it has no side effects
		// here.
		this.position = position;
	}
}
