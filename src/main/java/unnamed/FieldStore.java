package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreNotOpenException;

import root.DSafe;

public final class FieldStore extends RecordStoreAccess {
   private boolean sortByText = true;

   public FieldStore(MIDlet midlet) throws DataException {
      this(midlet, false);
   }

   public FieldStore(MIDlet midlet, boolean sortById) throws DataException {
      super(midlet, "dsafefields");
      sortByText = !sortById;
   }

   public final boolean insert(Object record) throws DataException {
      boolean insertSuccess = false;
      String recordDeleted = serialize(record);
      if(!super.database.addRecord(recordDeleted)) {
         String error = !super.database.storeFull?"dbInsFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      } else {
         insertSuccess = true;
         return insertSuccess;
      }
   }

   public final boolean update(Object record) throws DataException {
      Object flag = null;
      boolean insertSuccess = false;
      String recordDeleted = serialize(record);
      if(!super.database.setRecord(((FieldRecord)record).recordId, recordDeleted.toString())) {
         String error = !super.database.storeFull?"dbUpdFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      } else {
         insertSuccess = true;
         return insertSuccess;
      }
   }

   public final boolean delete(Object record) throws DataException {
      Object flag = null;
      Object recordDeleted = null;
      boolean insertSuccess = false;
      if(!super.database.deleteRecord(((FieldRecord)record).recordId)) {
         String error = !super.database.storeFull?"dbDelFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      } else {
         RecordDatabase store = new RecordDatabase(super.midlet, null);
         RecordEntry record1;
         (record1 = new RecordEntry()).ownerId = ((FieldRecord)record).formId;
         record1.itemId = ((FieldRecord)record).order;
         record1.groupId = 0;
         try {
            store.deleteMatching(record1);
         } finally {
            ((RecordStoreAccess)store).closeStore();
         }
         insertSuccess = true;
         return insertSuccess;
      }
   }

   public final boolean deleteMatching(Object record) throws DataException {
      int recordId = 0;
      Object flag = null;
      boolean insertSuccess = false;

      RecordEnumeration recordDeleted1 = null;
      try {
         super.deleteMatching(record);
         recordDeleted1 = super.database.recordStore.enumerateRecords(this, this, false);

         while(recordDeleted1.hasNextElement()) {
            recordId = recordDeleted1.nextRecordId();
            Object record1 = this.parseRecord(new String(super.database.getRecord(recordId)));
            if(!this.delete(record1)) {
               String e = super.database.storeFull?"dbIsFull":"dbDelFail";
               String msg = ((DSafe)super.midlet).getProperty(e);
               throw new DataException(msg);
            }

            Thread.yield();
         }

         insertSuccess = true;
         return insertSuccess;
      } catch (InvalidRecordIDException ex) {
         String e = ((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull");
         throw new DataException(e);
      } catch (RecordStoreNotOpenException ex) {
         String e = ((DSafe)super.midlet).getProperty(super.database.storeFull?"dbIsFull":"dbDelFail");
         throw new DataException(e);
      } finally {
         if(recordDeleted1 != null) recordDeleted1.destroy();
      }
   }

   public final Object findFirst(Object record) throws DataException {
      int recordId = 0;
      Object recordDeleted = null;
      Object recordId2 = null;
      FieldRecord record2 = null;

      RecordEnumeration re = null;
      try {
         super.findFirst(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);

         while(re.hasNextElement()) {
            if((recordDeleted = super.database.getRecord(recordId = re.nextRecordId())) != null) {
               record2 = (FieldRecord)this.parseRecord(new String((byte[])recordDeleted));
               break;
            }

            Thread.yield();
         }

         return record2;
      } catch (Throwable ex) {
         String e = ((DSafe)super.midlet).getProperty("dbFindFail");
         throw new DataException(e);
      } finally {
         if(re != null) re.destroy();
      }
   }

   public final Object[] loadRecords(Object record) throws DataException {
      int recordId = 0;
      Object recordId2 = null;
      FieldRecord[] record2 = null;
      int maxRecordId = 0;

      RecordEnumeration re = null;
      try {
         super.loadRecords(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);
         record2 = new FieldRecord[re.numRecords()];

         while(re.hasNextElement()) {
            record2[recordId] = (FieldRecord)this.parseRecord(new String(super.database.getRecord(re.nextRecordId())));
            if(record2[recordId].order > maxRecordId) {
               maxRecordId = record2[recordId].order;
            }

            ++recordId;
            Thread.yield();
         }

         if(super.currentRecord != null) {
            // order the records by their id, then pack them without gaps
            FieldRecord[] record1 = new FieldRecord[maxRecordId];
            FieldRecord record3 = null;

            int recordDeleted1;
            for(recordDeleted1 = 0; recordDeleted1 < record2.length; ++recordDeleted1) {
               record3 = new FieldRecord();
               record3.order = record2[recordDeleted1].order;
               record3.formId = record2[recordDeleted1].formId;
               record3.title = record2[recordDeleted1].title;
               record3.key = record2[recordDeleted1].key;
               record3.masked = record2[recordDeleted1].masked;
               record3.recordId = record2[recordDeleted1].recordId;
               record3.required = record2[recordDeleted1].required;
               record3.size = record2[recordDeleted1].size;
               record3.type = record2[recordDeleted1].type;
               record3.password = record2[recordDeleted1].password;
               record1[record3.order - 1] = record3;
               Thread.yield();
            }

            record3 = null;
            record2 = new FieldRecord[recordDeleted1];
            int deletedIndex = 0;

            for(recordDeleted1 = 0; recordDeleted1 < record1.length; ++recordDeleted1) {
               if(record1[recordDeleted1] != null) {
                  record3 = new FieldRecord();
                  record3.order = record1[recordDeleted1].order;
                  record3.formId = record1[recordDeleted1].formId;
                  record3.title = record1[recordDeleted1].title;
                  record3.key = record1[recordDeleted1].key;
                  record3.masked = record1[recordDeleted1].masked;
                  record3.recordId = record1[recordDeleted1].recordId;
                  record3.required = record1[recordDeleted1].required;
                  record3.size = record1[recordDeleted1].size;
                  record3.type = record1[recordDeleted1].type;
                  record3.password = record1[recordDeleted1].password;
                  record2[deletedIndex++] = record3;
               }

               Thread.yield();
            }
         }

         return record2;
      } catch (Throwable ex) {
         String e = ((DSafe)super.midlet).getProperty("dbFindFail");
         throw new DataException(e);
      } finally {
         if(re != null) re.destroy();
      }
   }

   public final int compare(byte[] data1, byte[] data2) {
      FieldRecord recordId1 = (FieldRecord)this.parseRecord(new String(data1));
      FieldRecord record2 = (FieldRecord)this.parseRecord(new String(data2));
      int recordId2 = 0;
      if(this.sortByText) {
         recordId2 = recordId1.title.compareTo(record2.title);
      } else {
         StringBuffer recordDeleted = new StringBuffer(StringUtil.padString(String.valueOf(recordId1.order), 2, "D", "0"));
         recordDeleted.append(recordId1.title);
         StringBuffer recordDeleted1 = new StringBuffer(StringUtil.padString(String.valueOf(record2.order), 2, "D", "0"));
         recordDeleted1.append(record2.title);
         recordId2 = recordDeleted.toString().compareTo(recordDeleted1.toString());
      }

      if(recordId2 < 0) {
         recordId2 = -1;
      } else if(recordId2 == 0) {
         recordId2 = 0;
      } else if(recordId2 > 0) {
         recordId2 = 1;
      }

      return recordId2;
   }

   public static String serialize(Object recordId) {
      StringBuffer recordDeleted = new StringBuffer();
      recordDeleted.append(((FieldRecord)recordId).formId);
      recordDeleted.append("|");
      recordDeleted.append(((FieldRecord)recordId).order);
      recordDeleted.append("|");
      recordDeleted.append(((FieldRecord)recordId).title);
      recordDeleted.append("|");
      recordDeleted.append(((FieldRecord)recordId).required);
      recordDeleted.append("|");
      recordDeleted.append(((FieldRecord)recordId).key);
      recordDeleted.append("|");
      recordDeleted.append(((FieldRecord)recordId).masked);
      recordDeleted.append("|");
      recordDeleted.append(((FieldRecord)recordId).type);
      recordDeleted.append("|");
      recordDeleted.append(((FieldRecord)recordId).size);
      recordDeleted.append("|");
      recordDeleted.append(((FieldRecord)recordId).password);
      recordDeleted.append("|RECNO=");
      recordDeleted.append(((FieldRecord)recordId).recordId);
      return recordDeleted.toString();
   }

   public static Object parseRecord(String line) {
      FieldRecord options = new FieldRecord();
      Object value = null;
      int recNo = 0;
      String[] parts = StringUtil.split(line, "|", false);
      options.formId = Integer.parseInt(parts[0]);
      options.order = Integer.parseInt(parts[1]);
      options.title = parts[2];
      options.required = parts[3].equals("true");
      options.key = parts[4].equals("true");
      options.masked = parts[5].equals("true");
      options.type = Integer.parseInt(parts[6]);
      options.size = Integer.parseInt(parts[7]);
      if(parts.length > 8 && parts[8].indexOf("|RECNO=".substring(1)) < 0) {
         options.password = parts[8].equals("true");
         if(parts.length > 9) {
            recNo = Integer.parseInt(parts[9].substring(parts[9].indexOf("=") + 1));
         }
      } else if(parts.length > 8 && parts[8].indexOf("|RECNO=".substring(1)) >= 0) {
         recNo = Integer.parseInt(parts[8].substring(parts[8].indexOf("=") + 1));
      }

      options.recordId = recNo;
      return options;
   }

   public final boolean matches(byte[] data) {
      FieldRecord options = (FieldRecord)this.parseRecord(new String(data));
      boolean result = false;
      if(super.currentRecord == null || options.formId == ((FieldRecord)super.currentRecord).formId && (((FieldRecord)super.currentRecord).order == 0 || options.order == ((FieldRecord)super.currentRecord).order)) {
         result = true;
      }

      return result;
   }
}
