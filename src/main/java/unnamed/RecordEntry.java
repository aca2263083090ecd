/*
 * Holds one stored value with its owner, item, group and record ids.
 */
package unnamed;

public final class RecordEntry {

    public RecordEntry() {}
    
    public int ownerId;
    public int itemId;
    public int groupId;
    public int recordId;
    public String value;
    
}
