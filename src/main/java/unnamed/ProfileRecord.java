package unnamed;

/**
 * The master-password record: the password's SHA-1 hex, the consecutive failed logins, eight
 * ints always written as 0, and the record id.
 */
public final class ProfileRecord {
	public String password;
	/**
	 * Reset to 0 on a good login; at 10 the protected data is deleted.
	 */
	public int failedTries;
	public int length;
	public int checksum;
	public int timeout;
	public int retries;
	public int mode;
	public int priority;
	public int level;
	public int extra;
	public int recordId;
}
