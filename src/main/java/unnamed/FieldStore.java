/*
 * Stores form field definitions as ProfileOptions records in the "dsafefields" record store, each
 * kept as one pipe-separated text line written by serialize and read back by parseRecord. The
 * finder and delete methods first pass the filter record to the base class. They then enumerate
 * the store with this object as both RecordFilter and RecordComparator, so matches() picks rows by
 * form id and optional field order while compare() fixes their order. Deleting a field also
 * removes the RecordDatabase entries keyed to its form and order, and storage failures surface as
 * a DataException with a message looked up in the MIDlet properties.
 */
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
      // Passing true for sortById makes compare order rows by field order before title.
      sortByText = !sortById;
   }

   public final boolean insert(Object record) throws DataException {
      boolean insertSuccess = false;
      String text = serialize(record);
      // On failure the message key is "dbIsFull" when the database reports its store full and
      // "dbInsFail" otherwise; success always returns true.
      if(!super.database.addRecord(text)) {
         String error = !super.database.storeFull?"dbInsFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      } else {
         insertSuccess = true;
         return insertSuccess;
      }
   }

   public final boolean update(Object record) throws DataException {
      boolean ok = false;
      String text = serialize(record);
      // The stored row is located by recordId, so the object must carry the id set by parseRecord.
      if(!super.database.setRecord(((ProfileOptions)record).recordId, text)) {
         String error = !super.database.storeFull?"dbUpdFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      } else {
         ok = true;
         return ok;
      }
   }

   public final boolean delete(Object record) throws DataException {
      boolean deleted = false;
      if(!super.database.deleteRecord(((ProfileOptions)record).recordId)) {
         String error = !super.database.storeFull?"dbDelFail":"dbIsFull";
         String msg = ((DSafe)super.midlet).getProperty(error);
         throw new DataException(msg);
      } else {
         // Once the field row is gone, entries whose ownerId equals the field's formId and whose
         // itemId equals its order are removed from the RecordDatabase store, which is closed in
         // finally even if that removal throws.
         RecordDatabase store = new RecordDatabase(super.midlet, null);
         RecordEntry filter;
         (filter = new RecordEntry()).ownerId = ((ProfileOptions)record).formId;
         filter.itemId = ((ProfileOptions)record).order;
         filter.groupId = 0;
         try {
            store.deleteMatching(filter);
         } finally {
            store.closeStore();
         }
         deleted = true;
         return deleted;
      }
   }

   public final boolean deleteMatching(Object record) throws DataException {
      int recordId = 0;
      boolean ok = false;

      RecordEnumeration re = null;
      try {
         // The base call receives the filter that matches() later reads as currentRecord; each
         // enumerated row then goes through delete(), so its linked entries are removed too.
         super.deleteMatching(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);

         while(re.hasNextElement()) {
            recordId = re.nextRecordId();
            Object found = this.parseRecord(new String(super.database.getRecord(recordId)));
            if(!this.delete(found)) {
               String e = super.database.storeFull?"dbIsFull":"dbDelFail";
               String msg = ((DSafe)super.midlet).getProperty(e);
               throw new DataException(msg);
            }

            Thread.yield();
         }

         ok = true;
         return ok;
      } catch (InvalidRecordIDException ex) {
         // An invalid id or a closed store becomes a DataException, with "dbIsFull" chosen
         // whenever the store reports full.
         String e = ((DSafe)super.midlet).getProperty(!super.database.storeFull?"dbDelFail":"dbIsFull");
         throw new DataException(e);
      } catch (RecordStoreNotOpenException ex) {
         String e = ((DSafe)super.midlet).getProperty(super.database.storeFull?"dbIsFull":"dbDelFail");
         throw new DataException(e);
      } finally {
         if(re != null) re.destroy();
      }
   }

   public final Object findFirst(Object record) throws DataException {
      byte[] data = null;
      ProfileOptions result = null;

      RecordEnumeration re = null;
      try {
         super.findFirst(record);
         // Rows arrive filtered by matches() and ordered by compare(), so this returns the lowest
         // row by title, or by order when sortById was set, and null when nothing matches.
         re = super.database.recordStore.enumerateRecords(this, this, false);

         while(re.hasNextElement()) {
            if((data = super.database.getRecord(re.nextRecordId())) != null) {
               result = (ProfileOptions)this.parseRecord(new String(data));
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
      ProfileOptions[] result = null;
      int maxOrder = 0;

      RecordEnumeration re = null;
      try {
         super.loadRecords(record);
         re = super.database.recordStore.enumerateRecords(this, this, false);
         result = new ProfileOptions[re.numRecords()];

         while(re.hasNextElement()) {
            result[count] = (ProfileOptions)this.parseRecord(new String(super.database.getRecord(re.nextRecordId())));
            if(result[count].order > maxOrder) {
               maxOrder = result[count].order;
            }

            ++count;
            Thread.yield();
         }

         // With a filter set, rows are re-sorted by field order; otherwise they keep compare()
         // order.
         if(super.currentRecord != null) {
            // sort the records by their field order, then pack them without gaps
            ProfileOptions[] byOrder = new ProfileOptions[maxOrder];
            ProfileOptions copy = null;

            int i;
            for(i = 0; i < result.length; ++i) {
               copy = new ProfileOptions();
               copy.order = result[i].order;
               copy.formId = result[i].formId;
               copy.title = result[i].title;
               copy.key = result[i].key;
               copy.masked = result[i].masked;
               copy.recordId = result[i].recordId;
               copy.required = result[i].required;
               copy.size = result[i].size;
               copy.type = result[i].type;
               copy.password = result[i].password;
               // Each copy lands at slot order - 1, so orders 3, 1 and 2 fill slots 2, 0 and 1 and
               // pack back as 1, 2, 3. An order of 0 or less indexes outside the array and ends as
               // a "dbFindFail" DataException, and two rows sharing an order leave only the later
               // one.
               byOrder[copy.order - 1] = copy;
               Thread.yield();
            }

            copy = null;
            // i now equals the number of rows read, so the packed array keeps that length; slots
            // lost to shared orders stay null at its end.
            result = new ProfileOptions[i];
            int packed = 0;

            for(i = 0; i < byOrder.length; ++i) {
               if(byOrder[i] != null) {
                  copy = new ProfileOptions();
                  copy.order = byOrder[i].order;
                  copy.formId = byOrder[i].formId;
                  copy.title = byOrder[i].title;
                  copy.key = byOrder[i].key;
                  copy.masked = byOrder[i].masked;
                  copy.recordId = byOrder[i].recordId;
                  copy.required = byOrder[i].required;
                  copy.size = byOrder[i].size;
                  copy.type = byOrder[i].type;
                  copy.password = byOrder[i].password;
                  result[packed++] = copy;
               }

               Thread.yield();
            }
         }

         return result;
      } catch (Throwable ex) {
         String e = ((DSafe)super.midlet).getProperty("dbFindFail");
         throw new DataException(e);
      } finally {
         if(re != null) re.destroy();
      }
   }

   public final int compare(byte[] data1, byte[] data2) {
      ProfileOptions field1 = (ProfileOptions)this.parseRecord(new String(data1));
      ProfileOptions field2 = (ProfileOptions)this.parseRecord(new String(data2));
      int result = 0;
      if(this.sortByText) {
         result = field1.title.compareTo(field2.title);
      } else {
         // The sort key is the order run through StringUtil.padString with width 2 and fill "0",
         // followed by the title, and the keys are compared as strings.
         StringBuffer key1 = new StringBuffer(StringUtil.padString(String.valueOf(field1.order), 2, "D", "0"));
         key1.append(field1.title);
         StringBuffer key2 = new StringBuffer(StringUtil.padString(String.valueOf(field2.order), 2, "D", "0"));
         key2.append(field2.title);
         result = key1.toString().compareTo(key2.toString());
      }

      // Collapsing to -1, 0 or 1 matches the RecordComparator constants PRECEDES, EQUIVALENT and
      // FOLLOWS that the enumeration expects.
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
      // Fields go out as formId, order, title, required, key, masked, type, size, password, then
      // "RECNO=" and the record id, e.g. "3|1|PIN|true|false|true|2|4|true|RECNO=17". A title
      // holding "|" would add a part and shift every later field on parsing.
      StringBuffer buffer = new StringBuffer();
      buffer.append(((ProfileOptions)record).formId);
      buffer.append("|");
      buffer.append(((ProfileOptions)record).order);
      buffer.append("|");
      buffer.append(((ProfileOptions)record).title);
      buffer.append("|");
      buffer.append(((ProfileOptions)record).required);
      buffer.append("|");
      buffer.append(((ProfileOptions)record).key);
      buffer.append("|");
      buffer.append(((ProfileOptions)record).masked);
      buffer.append("|");
      buffer.append(((ProfileOptions)record).type);
      buffer.append("|");
      buffer.append(((ProfileOptions)record).size);
      buffer.append("|");
      buffer.append(((ProfileOptions)record).password);
      buffer.append("|RECNO=");
      buffer.append(((ProfileOptions)record).recordId);
      return buffer.toString();
   }

   public static Object parseRecord(String line) {
      ProfileOptions options = new ProfileOptions();
      int recNo = 0;
      // The first eight parts are required; fewer parts or a non-numeric number part makes parsing
      // throw.
      String[] parts = StringUtil.split(line, "|", false);
      options.formId = Integer.parseInt(parts[0]);
      options.order = Integer.parseInt(parts[1]);
      options.title = parts[2];
      options.required = parts[3].equals("true");
      options.key = parts[4].equals("true");
      options.masked = parts[5].equals("true");
      options.type = Integer.parseInt(parts[6]);
      options.size = Integer.parseInt(parts[7]);
      // A ninth part without "RECNO=" is the password flag, and the record number is then read
      // from the tenth part. A ninth part that carries "RECNO=" means the line has no password
      // part, so password keeps its default. With no RECNO part at all, recordId stays 0.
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
      ProfileOptions options = (ProfileOptions)this.parseRecord(new String(data));
      boolean result = false;
      // With no filter every row matches; otherwise formId must equal the filter's, and a filter
      // order of 0 accepts any field order of that form.
      if(super.currentRecord == null || options.formId == ((ProfileOptions)super.currentRecord).formId && (((ProfileOptions)super.currentRecord).order == 0 || options.order == ((ProfileOptions)super.currentRecord).order)) {
         result = true;
      }

      return result;
   }
}
