/*
 * Plain holder: three counters, text, timestamp and record id.
 */
package unnamed;

public final class EntryData {
  public int  lastIdA,
              lastIdB,
              lastIdC;
  public String text;
  public long timestamp;
  public int recordId;
  public EntryData() {

  }
}
