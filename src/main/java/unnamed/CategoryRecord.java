package unnamed;

/**
 * A category: its number, description, icon index and record id.
 */
public final class CategoryRecord {

	public CategoryRecord() {}
	
	public int iconIndex = 0;
	public int recordId;
	public int categoryId;
	public String description;
	
}
