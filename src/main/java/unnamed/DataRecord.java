package unnamed;

/**
 * Describes the data inside a Rms record
 * 
 */
public final class DataRecord {

	public DataRecord() {}
	
	/**
	 * Every int field starts at 0, whether set explicitly or not.
	 */
	public int ownerId = 0;
	public int itemId;
	public int groupId;
	public String value;
	
}
