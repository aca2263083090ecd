/*
 * Stores form definitions as TableInfo records in the "dsafeforms" record store, one
 * pipe-separated line per form, written by serialize and read by parseRecord. Queries pass their
 * filter to the base class and enumerate the store with this object as filter and comparator.
 * matches() picks rows by category and optional order, and compare() sorts them by description.
 * Deleting a form also deletes, through FieldStore, every field whose formId equals the form's
 * order.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreNotOpenException;

import root.DSafe;

public final class FormStore extends RecordStoreAccess {
   public FormStore(MIDlet midlet) throws DataException {
      super(midlet, "dsafeforms");
   }

   public final boolean insert(Object record) throws DataException {
      boolean insertSuccess = false;
      String text = serialize(record);
      if(super.database.addRecord(text)) {
         insertSuccess = true;
      } else {
         String error = !super.database.storeFull?"dbInsFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      }

      return insertSuccess;
   }

   public final boolean update(Object record) throws DataException {
      boolean ok = false;
      String text = serialize(record);
      // The status field holds the record id that locates the stored row, here and in delete.
      if(!super.database.setRecord(((TableInfo)record).status, text)) {
         String error = !super.database.storeFull?"dbUpdFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      } else {
         ok = true;
         return ok;
      }
   }

   public final boolean deleteMatching(Object record) throws DataException {
      boolean ok = false;

      RecordEnumeration re = null;
      try {
         super.deleteMatching(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);

         while(re.hasNextElement()) {
            // An ArrayIndexOutOfBoundsException while handling one row is ignored; that row stays
            // in place and the loop moves on to the next id.
            try {
               Object found = this.parseRecord(new String(super.database.getRecord(re.nextRecordId())));
               // Each matched form goes through delete(), so its fields are removed as well.
               if(!this.delete(found)) {
                  String e = super.database.storeFull?"dbIsFull":"dbDelFail";
                  String msg = ((DSafe)super.midlet).getProperty(e);
                  throw new DataException(msg);
               }
            } catch (ArrayIndexOutOfBoundsException ex) {
            }

            Thread.yield();
         }

         ok = true;
         return ok;
      } catch (InvalidRecordIDException ex) {
         String e = ((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull");
         throw new DataException(e);
      } catch (RecordStoreNotOpenException ex) {
         String e = ((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull");
         throw new DataException(e);
      } finally {
         if(re != null) re.destroy();
      }
   }

   public final boolean delete(Object record) throws DataException {
      boolean deleted = false;
      if(!super.database.deleteRecord(((TableInfo)record).status)) {
         String error = !super.database.storeFull?"dbDelFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      } else {
         FieldStore fields = new FieldStore(super.midlet);
         ProfileOptions filter;
         (filter = new ProfileOptions()).formId = ((TableInfo)record).order;
         filter.order = 0;
         try {
            fields.deleteMatching(filter);
         } finally {
            fields.closeStore();
         }
         deleted = true;
         return deleted;
      }
   }

   public final Object findFirst(Object record) throws DataException {
      byte[] data = null;
      TableInfo result = null;

      RecordEnumeration re = null;
      try {
         super.findFirst(record);
         // Rows arrive filtered by matches() and sorted by description, so this returns the first
         // by description, or null when none matches.
         re = super.database.recordStore.enumerateRecords(this, this, false);

         while(re.hasNextElement()) {
            if((data = super.database.getRecord(re.nextRecordId())) != null) {
               result = (TableInfo)this.parseRecord(new String(data));
               break;
            }

            Thread.yield();
         }

         return result;
      } catch (Throwable ex) {
         String e = ((DSafe)super.midlet).getProperty("dbFindFail");
         throw new DataException(e);
      } finally {
         if(re != null) re.destroy();
      }
   }

   public final Object[] loadRecords(Object record) throws DataException {
      int count = 0;
      TableInfo[] result = null;

      RecordEnumeration re = null;
      try {
         super.loadRecords(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);
         // Unlike FieldStore.loadRecords, no re-sorting by order happens here; the array keeps
         // compare() order.
         result = new TableInfo[re.numRecords()];

         while(re.hasNextElement()) {
            result[count] = (TableInfo)this.parseRecord(new String(super.database.getRecord(re.nextRecordId())));
            ++count;
            Thread.yield();
         }

      } catch (Throwable ex) {
         String e = ((DSafe)super.midlet).getProperty("dbFindFail");
         throw new DataException(e);
      } finally {
         if(re != null) re.destroy();
      }

      return result;
   }

   public final int compare(byte[] rec1, byte[] rec2) {
      TableInfo record1 = (TableInfo)this.parseRecord(new String(rec1));
      TableInfo record2 = (TableInfo)this.parseRecord(new String(rec2));
      // Only descriptions are compared, and the result is then collapsed to -1, 0 or 1 as
      // RecordComparator expects.
      int result = record1.description.compareTo(record2.description);
      if(result < 0) {
         result = -1;
      } else if(result == 0) {
         result = 0;
      } else if(result > 0) {
         result = 1;
      }

      return result;
   }

   public static String serialize(Object record) {
      StringBuffer buffer = new StringBuffer();

      // Each field is guarded, so a failed read writes a default; a null record, for instance,
      // serializes as "0|0||0|RECNO=0".
      try {
         buffer.append(((TableInfo)record).categoryId);
      } catch (Throwable t) {
         buffer.append(0);
      }

      buffer.append("|");

      try {
         buffer.append(((TableInfo)record).order);
      } catch (Throwable t) {
         buffer.append(0);
      }

      buffer.append("|");

      try {
         buffer.append(((TableInfo)record).description);
      } catch (Throwable t) {
         buffer.append("");
      }

      buffer.append("|");

      try {
         buffer.append(((TableInfo)record).formIndex);
      } catch (Throwable t) {
         buffer.append(0);
      }

      buffer.append("|RECNO=");

      try {
         buffer.append(((TableInfo)record).status);
         return buffer.toString();
      } catch (Throwable t) {
         buffer.append(0);
         return buffer.toString();
      }
   }

   public static Object parseRecord(String line) {
      TableInfo info = new TableInfo();
      int recNo = 0;
      int index = 0;
      // The layout is categoryId|order|description|formIndex|RECNO=status, and each step catches
      // its own failure and falls back to 0 or "" instead of throwing.
      String[] parts = StringUtil.split(line, "|", false);

      try {
         info.categoryId = Integer.parseInt(parts[0]);
      } catch (Throwable t) {
         info.categoryId = 0;
      }

      try {
         ++index;
         info.order = Integer.parseInt(parts[1]);
      } catch (Throwable t) {
         info.order = 0;
      }

      try {
         ++index;
         info.description = parts[index];
      } catch (Throwable t) {
         info.description = "";
      }

      // A line of exactly three parts carries no form index or record number: formIndex becomes 0
      // and status is left unset here.
      if(parts.length != 3) {
         // Later parts are told apart by content: parts with "RECNO=" give the record number and
         // the others give the form index. So "5|2|Bank|-1|RECNO=9" yields formIndex 0, because -1
         // maps to 0, and status 9. Parts that fail to parse are skipped.
         for(index = index + 1; index < parts.length; ++index) {
            try {
               if(parts[index].indexOf("|RECNO=".substring(1)) < 0) {
                  info.formIndex = Integer.parseInt(parts[index]);
                  if(info.formIndex == -1) {
                     info.formIndex = 0;
                  }
               } else {
                  recNo = Integer.parseInt(parts[index].substring(parts[index].indexOf("=") + 1));
               }
            } catch (Throwable t) {
            }
         }

         info.status = recNo;
      } else {
         info.formIndex = 0;
      }

      return info;
   }

   public final boolean matches(byte[] data) {
      TableInfo info = (TableInfo)this.parseRecord(new String(data));
      boolean result = false;
      // With no filter every row is accepted; otherwise categoryId must match, and a filter order
      // of 0 accepts any order.
      if(super.currentRecord == null || info.categoryId == ((TableInfo)super.currentRecord).categoryId && (((TableInfo)super.currentRecord).order == 0 || info.order == ((TableInfo)super.currentRecord).order)) {
         result = true;
      }

      return result;
   }
}
