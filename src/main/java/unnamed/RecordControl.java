/*
 * Stores EntryData records in the record store named 'dsafecontrol', each as one pipe-separated
 * text line. The filter accepts every record and the comparator ranks all records equal, so each
 * enumeration walks all records in no set order; findFirst and loadRecords read only the first.
 * Failures surface as DataException with a message looked up by key on the midlet, which must be a
 * DSafe. The static updateMax helpers raise one counter of an EntryData from a store's first
 * record id and return the next value.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreNotOpenException;

import root.DSafe;

public final class RecordControl extends RecordStoreAccess {
  public RecordControl(MIDlet midlet) throws DataException {
    super(midlet, "dsafecontrol");
  }
  /**
   * Accepts every record, so enumerations filter nothing.
   */
  public final boolean matches(byte[] data) {
    return true;
  }
  public final int compare(byte[] a, byte[] b) {
    return 0;
  }
  /**
   * Returns the first record that reads as non-null, or null when none does. Every failure becomes
   * a DataException with the dbFindFail message, and the enumeration is destroyed either way.
   */
  public final Object findFirst(Object key) throws DataException {
    Object r = null;
    EntryData rec = null;
    RecordEnumeration re = null;
    try {
      super.findFirst(key);
      re = super.database.recordStore.enumerateRecords(this, this, false);
      byte[] data = null;
      while(re.hasNextElement()) {
        if((data = super.database.getRecord(re.nextRecordId())) != null) {
          rec = (EntryData)deserialize(new String(data));
          break;
        }
        else Thread.yield();
      }
      r = rec;
    }
    catch(Throwable e) {
      throw new DataException(((DSafe)super.midlet).getProperty("dbFindFail"));
    }
    finally {
      if(re != null) re.destroy();
    }
    return r;
  }
  /**
   * On success returns an array of length one whose slot stays null when the store has no record.
   */
  public final Object[] loadRecords(Object key) throws DataException {
    EntryData[] r = null;
    RecordEnumeration re = null;
    try {
      super.loadRecords(key);
      re = super.database.recordStore.enumerateRecords(this, this, false);
      r = new EntryData[1];
      if(re.hasNextElement()) {
        r[0] = (EntryData)deserialize(new String(super.database.getRecord(re.nextRecordId())));
      }
    }
    catch(Throwable e) {
      throw new DataException(((DSafe)super.midlet).getProperty("dbFindFail"));
    }
    finally {
      if(re != null) re.destroy();
    }
    return r;
  }
  /**
   * Adds the serialized record; a failed add throws with dbIsFull when the store reports itself
   * full, otherwise with dbInsFail.
   */
  public final boolean insert(Object key) throws DataException {
    String recData = serialize(key);
    if(super.database.addRecord(recData)) {

    }
    else throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbInsFail":"dbIsFull"));
    return true;
  }
  public final boolean update(Object key) throws DataException {
    String recData = serialize(key);
    // The record is overwritten at the entry's own recordId.
    if(super.database.setRecord(((EntryData)key).recordId, recData.toString())) {

    }
    else throw new DataException(((DSafe)super.midlet).getProperty(
        !super.database.storeFull?"dbUpdFail":"dbIsFull"));
    return true;
  }
  /**
   * Deletes every record through the base delete and stops with a DataException at the first one
   * that fails; the empty branch means only a failure acts.
   */
  public final boolean deleteMatching(Object key) throws DataException {
    boolean r = false;
    RecordEnumeration re = null;
    try {
      super.deleteMatching(key);
      re = super.database.recordStore.enumerateRecords(this, this, false);
      while(re.hasNextElement()) {
        if(super.delete(deserialize(
            new String(super.database.getRecord(re.nextRecordId()))))) ;
        else throw new DataException(((DSafe)super.midlet).getProperty(
            !super.database.storeFull?"dbDelFail":"dbIsFull"));
        Thread.yield();
      }
      r = true;
    }
    catch(InvalidRecordIDException irie) {
      throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull"));
    }
    catch(RecordStoreNotOpenException rsnoe) {
      throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull"));
    }
    finally {
      if(re != null) re.destroy();
    }
    return r;
  }
  /**
   * Format is lastIdA|lastIdB|lastIdC|text|RECNO=recordId, so 3, 12, 0, 'x', 5 gives
   * '3|12|0|x|RECNO=5'. A key that is not an EntryData yields '0|0|0||RECNO=0'.
   */
  public static String serialize(Object key) {
    StringBuffer r = null;
    r = new StringBuffer();
    try {r.append(((EntryData)key).lastIdA);}
    catch(Throwable e) {r.append(0);}
    r.append("|");
    try {r.append(((EntryData)key).lastIdB);}
    catch(Throwable e) {r.append(0);}
    r.append("|");
    try {r.append(((EntryData)key).lastIdC);}
    catch(Throwable e) {r.append(0);}
    r.append("|");
    try {r.append(((EntryData)key).text);}
    catch(Throwable e) {r.append("");}
    r.append("|RECNO=");
    try {r.append(((EntryData)key).recordId);}
    catch(Throwable e) {r.append(0);}
    return r.toString();
  }
  /**
   * Inverse of serialize: a missing or unparsable field keeps its default (0 or null). recordId is
   * the text after '=' in the fifth field, so '3|12|0|x|RECNO=5' gives back 3, 12, 0, 'x' and 5.
   */
  public static Object deserialize(String key) {
    EntryData r = null;
    r = new EntryData();
    String[] fields = null;
    fields = StringUtil.split(key, "|", false);
    try {r.lastIdA = Integer.parseInt(fields[0]);}
    catch(Throwable e) {}
    try {r.lastIdB = Integer.parseInt(fields[1]);}
    catch(Throwable e) {}
    try {r.lastIdC = Integer.parseInt(fields[2]);}
    catch(Throwable e) {}
    try {r.text = fields[3];}
    catch(Throwable e) {}
    int ri = 0;
    if(fields.length > 4) {
      try {ri = Integer.parseInt(fields[4].substring(fields[4].indexOf("=")+1));}
      catch(Throwable e) {}
    }
    r.recordId = ri;
    return r;
  }
  /**
   * Raises lastIdA to the store's first record id minus one when that is larger, then returns
   * lastIdA + 1, changing the control record in place. With counter 7 and first id 10 the counter
   * becomes 9 and 10 is returned; with counter 12 it stays and 13 is returned.
   */
  public static int updateMaxA(EntryData control, RecordStoreAccess db) {
    EntryData r = control;
    int lastId = 0;
    try {
      lastId = db.getFirstRecordId();
      lastId--;
      if(lastId > r.lastIdA) r.lastIdA = lastId;
    }
    catch(Throwable e) {r = null;}
    return r.lastIdA+1;
  }
  /**
   * Same rule as updateMaxA, applied to lastIdB.
   */
  public static int updateMaxB(EntryData control, RecordStoreAccess db) {
    EntryData r = control;
    int lastId = 0;
    try {
      lastId = db.getFirstRecordId();
      lastId--;
      if(lastId > r.lastIdB) r.lastIdB = lastId;
    }
    catch(Throwable e) {r = null;}
    return r.lastIdB+1;
  }
  /**
   * Same rule as updateMaxA, applied to lastIdC.
   */
  public static int updateMaxC(EntryData control, RecordStoreAccess db) {
    EntryData r = control;
    int lastId = 0;
    try {
      lastId = db.getFirstRecordId();
      lastId--;
      if(lastId > r.lastIdC) r.lastIdC = lastId;
    }
    catch(Throwable e) {r = null;}
    return r.lastIdC+1;
  }

}
