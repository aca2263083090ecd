package unnamed;

/**
 * A field of a form: its form, order, title, options (required, key, masked), size, type, the
 * "Is password" flag and the record id.
 */
public final class ProfileOptions {
	public int order;

	public int formId;

	public boolean required;

	public boolean key;

	public boolean masked;

	public String title;

	public int size;

	public int type;

	public boolean password;

	public int recordId;
}
