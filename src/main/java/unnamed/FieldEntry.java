package unnamed;

/**
 * An input item of a data form: a stored value, its text, its date or time mode and a fallback
 * (the field title).
 */
public interface FieldEntry {
	String getValue();

	void setValue(String value);

	/**
	 * The shown text, as distinct from the stored value from getValue.
	 */
	String getString();

	boolean isDateMode();

	boolean isTimeMode();

	String getFallback();

	void setFallback(String fallback);
}
