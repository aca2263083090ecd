package unnamed;

import javax.microedition.lcdui.DateField;

/**
 * A DateField that returns its content as a formatted string.
 * 
 */
public final class DateTextField extends DateField implements FieldEntry {
	/**
	 * Held separately from the date shown in the field and not changed by the field itself.
	 */
	private String value;

	private String fallback;

	/**
	 * Class constructor.
	 */
	public DateTextField() {
		this("", DateField.DATE);
	}

	/**
	 * Class constructor.
	 */
	public DateTextField(String p_label, int p_mode) {
		super(p_label, p_mode, null);
	}

	/**
	 * Returns the stored value.
	 */
	public final String getValue() {
		return this.value;
	}

	/**
	 * Sets the stored value.
	 */
	public final void setValue(String p_value) {
		this.value = p_value;
	}

	/**
	 * Return the DateField formatted content (string) according to its own
	 * mode.
	 */
	public final String getString() {
		DateFormatter l_formatter = new DateFormatter();
		String l_value = null;
		String l_temp = null;

		if (super.getDate() != null) {
			l_value = l_formatter.format(super.getDate());
			// DATE_TIME mode returns the whole formatted text.
			if (isDateMode())
				l_value = l_value.substring(0, l_value.indexOf(" "));
			else
				if (isTimeMode()) {
					l_temp = l_value.substring(l_value.indexOf(" ") + 1);
					// Keeps the eight characters of the time after the space.
					l_value = l_temp.substring(0, 8);
				}
		}

		return l_value;
	}

	/**
	 * Returns true if the DateField mode is DATE, false otherwise.
	 */
	public final boolean isDateMode() {
		return (super.getInputMode() == DateField.DATE ? true : false);
	}

	/**
	 * Returns true if the DateField mode is TIME, false otherwise.
	 */
	public final boolean isTimeMode() {
		return (super.getInputMode() == DateField.TIME ? true : false);
	}

	/**
	 * Returns the fallback value.
	 */
	public final String getFallback() {
		return fallback;
	}

	/**
	 * Sets the fallback value.
	 */
	public final void setFallback(String fallback) {
		this.fallback = fallback;
	}
}
