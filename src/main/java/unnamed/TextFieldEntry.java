/*
 * Joins an LCDUI TextField to the FieldEntry contract. The stored value and the fallback are kept
 * apart from the shown text, which stays the TextField's own. Date mode and time mode are both
 * always off.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * A TextField that keeps a stored value and a fallback (the field title).
 */
public final class TextFieldEntry extends TextField implements FieldEntry {
	private String value;

	private String fallback;

	public TextFieldEntry(String label, String text, int maxSize, int constraints) {
		super(label, text, maxSize, constraints);
	}

	public final String getValue() {
		return this.value;
	}

	public final void setValue(String p_value) {
		this.value = p_value;
	}

	public final boolean isDateMode() {
		return false;
	}

	public final boolean isTimeMode() {
		return false;
	}

	public final String getFallback() {
		return fallback;
	}

	public final void setFallback(String fallback) {
		this.fallback = fallback;
	}
}
