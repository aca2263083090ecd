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
      if(!super.database.setRecord(((FormRecord)record).recordId, text)) {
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
            try {
               Object found = parseRecord(new String(super.database.getRecord(re.nextRecordId())));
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
      if(!super.database.deleteRecord(((FormRecord)record).recordId)) {
         String error = !super.database.storeFull?"dbDelFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      } else {
         FieldStore fields = new FieldStore(super.midlet);
         FieldRecord filter;
         (filter = new FieldRecord()).formId = ((FormRecord)record).formId;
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
      FormRecord result = null;

      RecordEnumeration re = null;
      try {
         super.findFirst(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);

         while(re.hasNextElement()) {
            if((data = super.database.getRecord(re.nextRecordId())) != null) {
               result = (FormRecord)parseRecord(new String(data));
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
      FormRecord[] result = null;

      RecordEnumeration re = null;
      try {
         super.loadRecords(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);
         result = new FormRecord[re.numRecords()];

         while(re.hasNextElement()) {
            result[count] = (FormRecord)parseRecord(new String(super.database.getRecord(re.nextRecordId())));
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
      FormRecord record1 = (FormRecord)parseRecord(new String(rec1));
      FormRecord record2 = (FormRecord)parseRecord(new String(rec2));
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

      try {
         buffer.append(((FormRecord)record).categoryId);
      } catch (Throwable t) {
         buffer.append(0);
      }

      buffer.append("|");

      try {
         buffer.append(((FormRecord)record).formId);
      } catch (Throwable t) {
         buffer.append(0);
      }

      buffer.append("|");

      try {
         buffer.append(((FormRecord)record).description);
      } catch (Throwable t) {
         buffer.append("");
      }

      buffer.append("|");

      try {
         buffer.append(((FormRecord)record).iconIndex);
      } catch (Throwable t) {
         buffer.append(0);
      }

      buffer.append("|RECNO=");

      try {
         buffer.append(((FormRecord)record).recordId);
         return buffer.toString();
      } catch (Throwable t) {
         buffer.append(0);
         return buffer.toString();
      }
   }

   public static Object parseRecord(String line) {
      FormRecord info = new FormRecord();
      int recNo = 0;
      int index = 0;
      String[] parts = StringUtil.split(line, "|", false);

      try {
         info.categoryId = Integer.parseInt(parts[0]);
      } catch (Throwable t) {
         info.categoryId = 0;
      }

      try {
         ++index;
         info.formId = Integer.parseInt(parts[1]);
      } catch (Throwable t) {
         info.formId = 0;
      }

      try {
         ++index;
         info.description = parts[index];
      } catch (Throwable t) {
         info.description = "";
      }

      if(parts.length != 3) {
         for(index = index + 1; index < parts.length; ++index) {
            try {
               if(parts[index].indexOf("|RECNO=".substring(1)) < 0) {
                  info.iconIndex = Integer.parseInt(parts[index]);
                  if(info.iconIndex == -1) {
                     info.iconIndex = 0;
                  }
               } else {
                  recNo = Integer.parseInt(parts[index].substring(parts[index].indexOf("=") + 1));
               }
            } catch (Throwable t) {
            }
         }

         info.recordId = recNo;
      } else {
         info.iconIndex = 0;
      }

      return info;
   }

   public final boolean matches(byte[] data) {
      FormRecord info = (FormRecord)parseRecord(new String(data));
      boolean result = false;
      if(super.currentRecord == null || info.categoryId == ((FormRecord)super.currentRecord).categoryId && (((FormRecord)super.currentRecord).formId == 0 || info.formId == ((FormRecord)super.currentRecord).formId)) {
         result = true;
      }

      return result;
   }
}
