/*
 * Checks every insert and remove by building the text the edit would leave and matching it against
 * NUMBER_IN_PROGRESS. A mismatch drops the edit silently, with no exception.
 */
package smx.tracker.apps4xxx.utility;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that refuses every edit whose result is not a number being typed, such as
 * "", "-", "1.", "2.5" or "1e-3".
 */
public class DoubleValidatingDocument extends PlainDocument {

	/**
	 * Every part is optional, so the empty text matches and deleting the whole text is always
	 * allowed.
	 */
	private static final String NUMBER_IN_PROGRESS = "[-+]?\\d*\\.?\\d*([eE][-+]?\\d*)?";

	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if(str == null)
			return;
		String text = getText(0, getLength());
		// Typing x into 12 would give 12x, which fails, so the document keeps 12.
		if((text.substring(0, offs) + str + text.substring(offs)).matches(NUMBER_IN_PROGRESS))
			super.insertString(offs, str, a);
	}

	public void remove(int offs, int len) throws BadLocationException {
		String text = getText(0, getLength());
		if((text.substring(0, offs) + text.substring(offs + len)).matches(NUMBER_IN_PROGRESS))
			super.remove(offs, len);
	}
}
