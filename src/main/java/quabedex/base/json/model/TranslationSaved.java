/*
 * Pairs one native text with its translation into a given language. The translation is looked up
 * once, in the constructor through setText, and the native text passed in must be non-null.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.Text;

public class TranslationSaved
{
	private static final long serialVersionUID = 4722769355746021152L;
	private NativeText nativeText;
	private Text targetText;

	public TranslationSaved(final NativeText text, final LANGUAGE language)
	{
		setText(text, language);
	}

	public NativeText getNativeText()
	{
		return nativeText;
	}


	private void setText(final NativeText nativeText, final LANGUAGE target)
	{
		this.nativeText = nativeText;
		this.targetText = nativeText.getText().getTranslation(target);
	}

	public Text getTargetText()
	{
		return targetText;
	}
}
