package unnamed;

/**
 * A form of a category: its number, category, description, icon index and record id.
 */
public final class FormRecord {
    public int formId;
    public int categoryId;
    public String description;
    public int iconIndex;
    public int recordId;
}
