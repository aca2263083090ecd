/*
 * Keeps categories as pipe-separated text records in the "dsafecategories" store, using the
 * database and MIDlet held by RecordStoreAccess. The class is also the filter and comparator of
 * its own enumerations: each query first hands the record to the base class's method of the same
 * name, and matches then keeps the rows whose groupId equals the base's currentRecord, sorted by
 * description. Deleting a category cascades into FormStore by category number. Failures become
 * DataException with a message from the MIDlet's string table.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreNotOpenException;

import root.DSafe;

/**
 * The category record store: groupId is the category number, value the description, ownerId the
 * icon index and itemId the record id.
 */
public final class CategoryStore extends RecordStoreAccess {
   public CategoryStore(MIDlet midlet) throws DataException {
      super(midlet, "dsafecategories");
   }

   public final boolean insert(Object record) throws DataException {
      if(!super.database.addRecord(serialize(record))) {
         // The message key is dbIsFull when the database flagged storeFull, else dbInsFail. The
         // same choice is made for update and delete.
         throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbInsFail":"dbIsFull"));
      }
      return true;
   }

   public final boolean update(Object record) throws DataException {
      // itemId must be the record-store id, so the record should come from parseRecord, which
      // fills itemId from the RECNO part.
      if(!super.database.setRecord(((DataRecord)record).itemId, serialize(record))) {
         throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbUpdFail":"dbIsFull"));
      }
      return true;
   }

   /**
    * Deletes the category, then its forms (with their fields and data).
    */
   public final boolean delete(Object record) throws DataException {
      if(!super.database.deleteRecord(((DataRecord)record).itemId)) {
         throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull"));
      }
      // The forms store is opened just for the cascade and closed in finally even when the form
      // deletion throws.
      FormStore forms = new FormStore(super.midlet);
      TableInfo filter = new TableInfo();
      // Forms are linked by groupId, the category number, not by the record-store id.
      filter.categoryId = ((DataRecord)record).groupId;
      filter.order = 0;
      try {
         forms.deleteMatching(filter);
      } finally {
         forms.closeStore();
      }
      return true;
   }

   /**
    * Deletes every category that matches the record (all of them for null).
    */
   public final boolean deleteMatching(Object record) throws DataException {
      RecordEnumeration re = null;
      try {
         super.deleteMatching(record);
         // keepUpdated is false, so the enumeration is a snapshot and deleting rows inside the
         // loop does not disturb it.
         re = super.database.recordStore.enumerateRecords(this, this, false);
         while(re.hasNextElement()) {
            // Each match goes through delete so that its forms are removed as well. While
            // currentRecord is null, matches accepts every row, which empties the store.
            this.delete(parseRecord(new String(super.database.getRecord(re.nextRecordId()))));
            // Yields between records so other threads can run during long loops.
            Thread.yield();
         }
      } catch (InvalidRecordIDException ex) {
         throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull"));
      } catch (RecordStoreNotOpenException ex) {
         throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull"));
      } finally {
         // Releases the enumeration on every path, including the exceptions rethrown above.
         if(re != null) re.destroy();
      }
      return true;
   }

   /**
    * Returns the first category that matches the record, or null.
    */
   public final Object findFirst(Object record) throws DataException {
      DataRecord result = null;
      RecordEnumeration re = null;
      try {
         super.findFirst(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);
         byte[] data = null;
         while(re.hasNextElement()) {
            // Rows come sorted by compare, so the result is the match whose description sorts
            // first. A null row is skipped.
            if((data = super.database.getRecord(re.nextRecordId())) != null) {
               result = (DataRecord)parseRecord(new String(data));
               break;
            }
            Thread.yield();
         }
      } catch (Throwable ex) {
         throw new DataException(((DSafe)super.midlet).getProperty("dbFindFail"));
      } finally {
         if(re != null) re.destroy();
      }
      return result;
   }

   public final Object[] loadRecords(Object record) throws DataException {
      DataRecord[] result = null;
      RecordEnumeration re = null;
      try {
         super.loadRecords(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);
         // The array is sized from the filtered count, so each slot is filled by the loop.
         result = new DataRecord[re.numRecords()];
         for(int i = 0; re.hasNextElement(); i++) {
            result[i] = (DataRecord)parseRecord(new String(super.database.getRecord(re.nextRecordId())));
            Thread.yield();
         }
      } catch (Throwable ex) {
         throw new DataException(((DSafe)super.midlet).getProperty("dbFindFail"));
      } finally {
         if(re != null) re.destroy();
      }
      return result;
   }

   public final int compare(byte[] rec1, byte[] rec2) {
      // Both rows are parsed on each comparison. String.compareTo is case-sensitive, so "Zip"
      // sorts before "apple". The sign is folded to -1, 0 or 1 to match RecordComparator's
      // constants.
      int result = ((DataRecord)parseRecord(new String(rec1))).value.compareTo(((DataRecord)parseRecord(new String(rec2))).value);
      return result < 0 ? -1 : (result > 0 ? 1 : 0);
   }

   public final boolean matches(byte[] data) {
      // Only groupId is compared. Description, icon and record id do not matter.
      return super.currentRecord == null || ((DataRecord)parseRecord(new String(data))).groupId == ((DataRecord)super.currentRecord).groupId;
   }

   /**
    * Format is "groupId|value|ownerId|RECNO=itemId".
    */
   public static String serialize(Object record) {
      // For example, groupId 1, value "Cards", ownerId 2 and itemId 5 give "1|Cards|2|RECNO=5".
      StringBuffer buffer = new StringBuffer();
      buffer.append(((DataRecord)record).groupId);
      buffer.append("|");
      buffer.append(((DataRecord)record).value);
      buffer.append("|");
      buffer.append(((DataRecord)record).ownerId);
      buffer.append("|RECNO=");
      buffer.append(((DataRecord)record).itemId);
      return buffer.toString();
   }

   /**
    * A missing or non-numeric part leaves that field as DataRecord created it, and a missing
    * description becomes "". Parsing "1|Cards|2|RECNO=5" gives itemId 5 from the text after the
    * first "=".
    */
   public static Object parseRecord(String line) {
      DataRecord record = new DataRecord();
      String[] parts = StringUtil.split(line, "|", false);
      try { record.groupId = Integer.parseInt(parts[0]); } catch (Throwable t) {}
      try { record.value = parts[1]; } catch (Throwable t) { record.value = ""; }
      try { record.ownerId = Integer.parseInt(parts[2]); } catch (Throwable t) {}
      if(parts.length > 3) {
         try { record.itemId = Integer.parseInt(parts[3].substring(parts[3].indexOf("=") + 1)); } catch (Throwable t) {}
      }
      return record;
   }
}
