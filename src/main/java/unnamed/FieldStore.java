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
      if(!super.database.setRecord(((ProfileOptions)record).flags, recordDeleted.toString())) {
         String error = !super.database.storeFull?"dbUpdFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      } else {
         insertSuccess = true;
         return insertSuccess;
      }
   }

   public final boolean validateRecord(Object record) throws DataException {
      Object flag = null;
      Object recordDeleted = null;
      boolean insertSuccess = false;
      if(!super.database.deleteRecord(((ProfileOptions)record).flags)) {
         String error = !super.database.storeFull?"dbDelFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      } else {
         RecordDatabase store = new RecordDatabase(super.midlet, null);
         RecordEntry record1;
         (record1 = new RecordEntry()).ownerId = ((ProfileOptions)record).recordSize;
         record1.itemId = ((ProfileOptions)record).recordId;
         record1.groupId = 0;
         try {
            store.updateRecord(record1);
         } finally {
            ((RecordStoreAccess)store).closeStore();
         }
         insertSuccess = true;
         return insertSuccess;
      }
   }

   public final boolean updateRecord(Object record) throws DataException {
      int recordId = 0;
      Object flag = null;
      boolean insertSuccess = false;

      RecordEnumeration recordDeleted1 = null;
      try {
         super.updateRecord(record);
         recordDeleted1 = super.database.recordStore.enumerateRecords(this, this, false);

         while(recordDeleted1.hasNextElement()) {
            recordId = recordDeleted1.nextRecordId();
            Object record1 = this.parseRecord(new String(super.database.getRecord(recordId)));
            if(!this.validateRecord(record1)) {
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

   public final Object insertRecord(Object record) throws DataException {
      int recordId = 0;
      Object recordDeleted = null;
      Object recordId2 = null;
      ProfileOptions record2 = null;

      RecordEnumeration re = null;
      try {
         super.insertRecord(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);

         while(re.hasNextElement()) {
            if((recordDeleted = super.database.getRecord(recordId = re.nextRecordId())) != null) {
               record2 = (ProfileOptions)this.parseRecord(new String((byte[])recordDeleted));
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
      ProfileOptions[] record2 = null;
      int maxRecordId = 0;

      RecordEnumeration re = null;
      try {
         super.loadRecords(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);
         record2 = new ProfileOptions[re.numRecords()];

         while(re.hasNextElement()) {
            record2[recordId] = (ProfileOptions)this.parseRecord(new String(super.database.getRecord(re.nextRecordId())));
            if(record2[recordId].recordId > maxRecordId) {
               maxRecordId = record2[recordId].recordId;
            }

            ++recordId;
            Thread.yield();
         }

         if(super.currentRecord != null) {
            // order the records by their id, then pack them without gaps
            ProfileOptions[] record1 = new ProfileOptions[maxRecordId];
            ProfileOptions record3 = null;

            int recordDeleted1;
            for(recordDeleted1 = 0; recordDeleted1 < record2.length; ++recordDeleted1) {
               record3 = new ProfileOptions();
               record3.recordId = record2[recordDeleted1].recordId;
               record3.recordSize = record2[recordDeleted1].recordSize;
               record3.title = record2[recordDeleted1].title;
               record3.locked = record2[recordDeleted1].locked;
               record3.visible = record2[recordDeleted1].visible;
               record3.flags = record2[recordDeleted1].flags;
               record3.active = record2[recordDeleted1].active;
               record3.capacity = record2[recordDeleted1].capacity;
               record3.offset = record2[recordDeleted1].offset;
               record3.enabled = record2[recordDeleted1].enabled;
               record1[record3.recordId - 1] = record3;
               Thread.yield();
            }

            record3 = null;
            record2 = new ProfileOptions[recordDeleted1];
            int deletedIndex = 0;

            for(recordDeleted1 = 0; recordDeleted1 < record1.length; ++recordDeleted1) {
               if(record1[recordDeleted1] != null) {
                  record3 = new ProfileOptions();
                  record3.recordId = record1[recordDeleted1].recordId;
                  record3.recordSize = record1[recordDeleted1].recordSize;
                  record3.title = record1[recordDeleted1].title;
                  record3.locked = record1[recordDeleted1].locked;
                  record3.visible = record1[recordDeleted1].visible;
                  record3.flags = record1[recordDeleted1].flags;
                  record3.active = record1[recordDeleted1].active;
                  record3.capacity = record1[recordDeleted1].capacity;
                  record3.offset = record1[recordDeleted1].offset;
                  record3.enabled = record1[recordDeleted1].enabled;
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
      ProfileOptions recordId1 = (ProfileOptions)this.parseRecord(new String(data1));
      ProfileOptions record2 = (ProfileOptions)this.parseRecord(new String(data2));
      int recordId2 = 0;
      if(this.sortByText) {
         recordId2 = recordId1.title.compareTo(record2.title);
      } else {
         StringBuffer recordDeleted = new StringBuffer(StringUtil.padString(String.valueOf(recordId1.recordId), 2, "D", "0"));
         recordDeleted.append(recordId1.title);
         StringBuffer recordDeleted1 = new StringBuffer(StringUtil.padString(String.valueOf(record2.recordId), 2, "D", "0"));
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
      recordDeleted.append(((ProfileOptions)recordId).recordSize);
      recordDeleted.append("|");
      recordDeleted.append(((ProfileOptions)recordId).recordId);
      recordDeleted.append("|");
      recordDeleted.append(((ProfileOptions)recordId).title);
      recordDeleted.append("|");
      recordDeleted.append(((ProfileOptions)recordId).active);
      recordDeleted.append("|");
      recordDeleted.append(((ProfileOptions)recordId).locked);
      recordDeleted.append("|");
      recordDeleted.append(((ProfileOptions)recordId).visible);
      recordDeleted.append("|");
      recordDeleted.append(((ProfileOptions)recordId).offset);
      recordDeleted.append("|");
      recordDeleted.append(((ProfileOptions)recordId).capacity);
      recordDeleted.append("|");
      recordDeleted.append(((ProfileOptions)recordId).enabled);
      recordDeleted.append("|RECNO=");
      recordDeleted.append(((ProfileOptions)recordId).flags);
      return recordDeleted.toString();
   }

   public static Object parseRecord(String line) {
      ProfileOptions options = new ProfileOptions();
      Object value = null;
      int recNo = 0;
      String[] parts = StringUtil.split(line, "|", false);
      options.recordSize = Integer.parseInt(parts[0]);
      options.recordId = Integer.parseInt(parts[1]);
      options.title = parts[2];
      options.active = parts[3].equals("true");
      options.locked = parts[4].equals("true");
      options.visible = parts[5].equals("true");
      options.offset = Integer.parseInt(parts[6]);
      options.capacity = Integer.parseInt(parts[7]);
      if(parts.length > 8 && parts[8].indexOf("|RECNO=".substring(1)) < 0) {
         options.enabled = parts[8].equals("true");
         if(parts.length > 9) {
            recNo = Integer.parseInt(parts[9].substring(parts[9].indexOf("=") + 1));
         }
      } else if(parts.length > 8 && parts[8].indexOf("|RECNO=".substring(1)) >= 0) {
         recNo = Integer.parseInt(parts[8].substring(parts[8].indexOf("=") + 1));
      }

      options.flags = recNo;
      return options;
   }

   public final boolean matches(byte[] data) {
      ProfileOptions options = (ProfileOptions)this.parseRecord(new String(data));
      boolean result = false;
      if(super.currentRecord == null || options.recordSize == ((ProfileOptions)super.currentRecord).recordSize && (((ProfileOptions)super.currentRecord).recordId == 0 || options.recordId == ((ProfileOptions)super.currentRecord).recordId)) {
         result = true;
      }

      return result;
   }
}
