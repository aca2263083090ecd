package unnamed;

/**
 * A data container with no behaviour of its own.
 * 
 */
public final class ProfileOptions {
	public int recordId;

	public int recordSize;

	public boolean active;

	public boolean locked;

	public boolean visible;

	public String title;

	public int capacity;

	public int offset;

	public boolean enabled;

	public int flags;
}
