package quabedex.base;

import quabedex.base.enums.TEXTFIELD;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

public class ExportText {

	private String customText;
	private TextEntity customTextEntity;

	private TEXTFIELD texttype;

	/**
	 * Konstruktor fuer Suchbegriffe eines bestimmten Texttyps.
	 * Aus einem Token-Array wird eine Instanz mit {@link #getInstance(Token[], ApplicationContext)} erzeugt.
	 * 
	 * @param texttype Typ des Suchbegriffs
	 */
	public ExportText(TEXTFIELD texttype) {
		this.texttype = texttype;
	}

	public static ExportText getInstance(Token[] tokens, ApplicationContext appContext) {
		if (tokens.length == 3 && tokens[1].isAssign()) {
			if (tokens[2].isQuote()) {
				ExportText instance = new ExportText(TEXTFIELD.custom);
				instance.customText = tokens[2].getText();
				return instance;
			} else if (tokens[2].isText()) {
				try {
					TEXTFIELD tf = TEXTFIELD.valueOf(tokens[2].getText().toLowerCase());
					if (tf != TEXTFIELD.custom) {
						return new ExportText(tf);
					}
				} catch (Exception ex) {
				}
			}
		}
		if (appContext.debug())
			appContext.syntaxError(tokens[0].getText());
		return null;
	}

	public TEXTFIELD getTexttype() {
		return texttype;
	}

	public String getCustomText() {
		return customText;
	}

	/**
	 * Suchbegriff mit Text oder Variablen
	 */
	public TextEntity getCustomTextEntity() {
		return customTextEntity;
	}

	/**
	 * Suchbegriff mit Text oder Variablen setzen
	 */
	public void setCustomTextEntity(TextEntity customTextEntity) {
		this.customTextEntity = customTextEntity;
	}

}
