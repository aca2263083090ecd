package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreNotOpenException;

import root.DSafe;

/**
 * The category record store.
 */
public final class CategoryStore extends RecordStoreAccess {
   public CategoryStore(MIDlet midlet) throws DataException {
      super(midlet, "dsafecategories");
   }

   public final boolean insert(Object record) throws DataException {
      if(!super.database.addRecord(serialize(record))) {
         throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbInsFail":"dbIsFull"));
      }
      return true;
   }

   public final boolean update(Object record) throws DataException {
      if(!super.database.setRecord(((CategoryRecord)record).recordId, serialize(record))) {
         throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbUpdFail":"dbIsFull"));
      }
      return true;
   }

   /**
    * Deletes the category, then its forms (with their fields and data).
    */
   public final boolean delete(Object record) throws DataException {
      if(!super.database.deleteRecord(((CategoryRecord)record).recordId)) {
         throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull"));
      }
      FormStore forms = new FormStore(super.midlet);
      FormRecord filter = new FormRecord();
      filter.categoryId = ((CategoryRecord)record).categoryId;
      filter.formId = 0;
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
         re = super.database.recordStore.enumerateRecords(this, this, false);
         while(re.hasNextElement()) {
            this.delete(parseRecord(new String(super.database.getRecord(re.nextRecordId()))));
            Thread.yield();
         }
      } catch (InvalidRecordIDException ex) {
         throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull"));
      } catch (RecordStoreNotOpenException ex) {
         throw new DataException(((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull"));
      } finally {
         if(re != null) re.destroy();
      }
      return true;
   }

   /**
    * Returns the first category that matches the record, or null.
    */
   public final Object findFirst(Object record) throws DataException {
      CategoryRecord result = null;
      RecordEnumeration re = null;
      try {
         super.findFirst(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);
         byte[] data = null;
         while(re.hasNextElement()) {
            if((data = super.database.getRecord(re.nextRecordId())) != null) {
               result = (CategoryRecord)parseRecord(new String(data));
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
      CategoryRecord[] result = null;
      RecordEnumeration re = null;
      try {
         super.loadRecords(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);
         result = new CategoryRecord[re.numRecords()];
         for(int i = 0; re.hasNextElement(); i++) {
            result[i] = (CategoryRecord)parseRecord(new String(super.database.getRecord(re.nextRecordId())));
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
      int result = ((CategoryRecord)parseRecord(new String(rec1))).description.compareTo(((CategoryRecord)parseRecord(new String(rec2))).description);
      return result < 0 ? -1 : (result > 0 ? 1 : 0);
   }

   public final boolean matches(byte[] data) {
      return super.currentRecord == null || ((CategoryRecord)parseRecord(new String(data))).categoryId == ((CategoryRecord)super.currentRecord).categoryId;
   }

   /**
    * Format is "categoryId|description|iconIndex|RECNO=recordId".
    */
   public static String serialize(Object record) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(((CategoryRecord)record).categoryId);
      buffer.append("|");
      buffer.append(((CategoryRecord)record).description);
      buffer.append("|");
      buffer.append(((CategoryRecord)record).iconIndex);
      buffer.append("|RECNO=");
      buffer.append(((CategoryRecord)record).recordId);
      return buffer.toString();
   }

   public static Object parseRecord(String line) {
      CategoryRecord record = new CategoryRecord();
      String[] parts = StringUtil.split(line, "|", false);
      try { record.categoryId = Integer.parseInt(parts[0]); } catch (Throwable t) {}
      try { record.description = parts[1]; } catch (Throwable t) { record.description = ""; }
      try { record.iconIndex = Integer.parseInt(parts[2]); } catch (Throwable t) {}
      if(parts.length > 3) {
         try { record.recordId = Integer.parseInt(parts[3].substring(parts[3].indexOf("=") + 1)); } catch (Throwable t) {}
      }
      return record;
   }
}
