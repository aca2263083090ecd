/*
 * Plain holder for one table's order, category, description, icon index, status.
 */
package unnamed;

public final class TableInfo {
    public int order;
    public int categoryId;
    public String description;
    public int formIndex;
    public int status;
}
