/*
 * Checked exception with an optional message, thrown by record operations.
 */
package unnamed;

public final class DataException extends Exception {
  public DataException() {
    super();
  }

  public DataException(String s) {
    super(s);
  }
}
