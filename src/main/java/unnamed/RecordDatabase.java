/*
 * Stores data entries in the RMS store "dsafedata", each as one "owner|item|group|value" string.
 * Writers run the value through the Rc4Cipher, serialize the entry and hand it to the base class's
 * store handler. Readers enumerate the records, parse them back and run the value through the
 * cipher with the opposite flags. The class is also the enumeration's filter and comparator:
 * matches tests each record against the filter record held by the base class, and compare orders
 * records by group, item and owner. The searching flag is set only while search runs and widens
 * matches to every record of the filter's owner.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreNotOpenException;

import root.DSafe;

public final class RecordDatabase extends RecordStoreAccess {

	private Rc4Cipher crypto = null;
	private boolean searching = false;

	/**
	 * With a null key no cipher is created, yet every read and write method here calls the cipher,
	 * so a key is needed before any of them is used.
	 */
	public RecordDatabase(MIDlet midlet, String key) throws DataException {

		// 1) Initialize record store
		super(midlet, "dsafedata");

		// 2) Initialize encryption
		if (key != null) {
			crypto = new Rc4Cipher(key);
		}
	}

    /**
     * Inserts a record in the database.
     *
     * @param data the complete RecordEntry object to insert
     * @return true on success
     *
     * @throws DataException if the insert fails
     */
    public final boolean insert(Object data) throws DataException {
        // The caller's entry is changed in place: after the call, its value field holds the
        // encoded text rather than the plain text.
        RecordEntry entry = (RecordEntry) data;
        String encodedValue = crypto.transform(StringUtil.nullToEmpty(entry.value), false, true);
        entry.value = encodedValue;

        String s = serialize(data);
        boolean success = database.addRecord(s);
        // The message key depends on the handler's storeFull flag: "dbIsFull" when the store ran
        // out of space, otherwise "dbInsFail".
        if (!success) {
            throw new DataException(((DSafe) midlet).getProperty(!database.storeFull?
                        "dbInsFail":
                        "dbIsFull"));
        }
        return success;
    }

    /**
     * Updates a record
     * 
     * @param data the complete RecordEntry object to update
     * @return true on success
     *
     * @throws DataException if the update fails
     */
    public final boolean update(Object data) throws DataException {
        RecordEntry entry = null;
        entry = (RecordEntry) data;
        String encodedValue = crypto.transform(StringUtil.nullToEmpty(entry.value), false, true);
        entry.value = encodedValue;

        String s = serialize(data);
        // recordId must name an existing record; the handler strips the RECNO suffix that
        // serialize adds before it writes.
        boolean success = database.setRecord(entry.recordId, s.toString());
        if (!success) {
            throw new DataException(((DSafe) midlet).getProperty(!database.storeFull?
                        "dbUpdFail":
                        "dbIsFull"));
        }
        return success;
    }

	public final void reencryptAll(String newPassword) throws DataException {
		RecordEntry[] records = null;

        // Order matters here. All records are loaded and decoded under the current key first, then
        // the key is switched, and each update re-encodes the plain values with the new key.
        // Switching the key first would decode the old data with the wrong key.
        try {
			// 1) Decrypt all records and re-save them encrypted with new key
			records = (RecordEntry[])loadRecords(null);
            int count = records.length;
			if (!crypto.setKey(newPassword)) {
				throw new DataException(((DSafe) midlet).getProperty("dbUpdFail"));
			}
			for (int i=0;i<count;i++) {
				update(records[i]);
			}

		} catch(Throwable e) {
			// Any error, including a DataException thrown by update or setKey, is reported as the
			// same "dbUpdFail" message.
			throw new DataException(((DSafe) midlet).getProperty("dbUpdFail"));
		}
	}

	public final boolean delete(Object data) throws DataException {
		RecordEntry record = (RecordEntry)data;
		if (!database.deleteRecord(record.recordId)) {
			throw new DataException(((DSafe) midlet).getProperty(!database.storeFull?
					"dbDelFail":
					"dbIsFull"));
		}
		return true;
	}

	/**
	 * Deletes every record that matches accepts for the filter the base class sets from data. Each
	 * record id comes from the RECNO suffix that getRecord adds and parseRecord reads back.
	 */
	public final boolean deleteMatching(Object data) throws DataException {

		byte[] b = null;
		RecordEnumeration records = null;
		try {
			super.deleteMatching(data);
            // Passing this as the filter makes the enumeration call matches for each record; with
            // no comparator, the order is unspecified.
            records = database.recordStore.enumerateRecords(this, null, false);
            while (records.hasNextElement()) {
            	b = database.getRecord(records.nextRecordId());
            	boolean deleted = delete(parseRecord(new String(b)));
                if (!deleted) {
                	throw new DataException(((DSafe) midlet).getProperty(!database.storeFull?
								"dbDelFail":
								"dbIsFull"));
                }
                // Yielding lets other threads, such as the UI, run between the records of a long
                // loop.
                Thread.yield();
            }

		} catch (InvalidRecordIDException i) {
			throw new DataException(((DSafe) midlet).getProperty(!database.storeFull?
					"dbDelFail":
					"dbIsFull"));
		} catch (RecordStoreNotOpenException n) {
			throw new DataException(((DSafe) midlet).getProperty(!database.storeFull?
					"dbDelFail":
					"dbIsFull"));
		} finally {
			// The enumeration is destroyed on every exit path, including the exception paths, to
			// release it.
			if (records != null) records.destroy();
		}

		return true;
	}

	/**
	 * Returns the first matching record with its value decoded, or null when no record matches;
	 * "first" follows the unsorted enumeration order.
	 */
	public final Object findFirst(Object data) throws DataException {
		RecordEntry record = null;
		byte[] b = null;
		RecordEnumeration records = null;
		try {
			super.findFirst(data);
			records = database.recordStore.enumerateRecords(this, null, false);
			while (records.hasNextElement()) {
				b = database.getRecord(records.nextRecordId());
				if (b != null) {
					record = (RecordEntry) parseRecord(new String(b));
					String encodedValue = crypto.transform(StringUtil.nullToEmpty(record.value), true, false);
					record.value = encodedValue;
					break;
				}
                Thread.yield();
            }

        } catch (Throwable r) {
            throw new DataException(((DSafe) midlet).getProperty("dbFindFail"));
        } finally {
            if (records != null) records.destroy();
        }

        return record;
    }

	/**
	 * Inspects all RecordEntry objects for specified ownerId/itemId/groupId
	 */
	public final String[] search(Object data, String selectedValues[], String maskedValues[]) throws DataException {
		// Builds one display string per group from the selected items. Trace: group 1 holds item 1
		// "a" and item 3 "b", and group 2 holds item 1 "c". "a" opens column " a", "b" extends it
		// to " a b", and group 2 closes it as " a b - (1)" and opens " c". After the loop this
		// becomes " c - (2)".
		String[] output = new String[0];
		byte[] b = null;
		RecordEntry record = null;
		String prevKey = "";
		String maskKey = "";
		String prevLine = null;
		int prevGroup = -1;
		RecordEnumeration records = null;

		try {

			searching = true;
			super.loadRecords(data);
            // Without a filter record the enumeration gets no filter or comparator. With one,
            // compare sorts by group first, so each group's records arrive together and the
            // group-change test makes exactly one column per group.
            records = database.recordStore.enumerateRecords((currentRecord == null)?null:this, (currentRecord == null)?null:this, false);
            int count = selectedValues.length;
            for (int i=0;i<count;i++) {
                // Ids are wrapped as "_id_" so the lookup matches whole ids: for {"1","13"} the
                // key is "_1__13_", and item 3 looks for "_3_", which is absent.
                prevKey = prevKey + "_" + selectedValues[i] + "_";
            }
            count = maskedValues.length;
            for (int i=0;i<count;i++) {
                maskKey = maskKey + "_" + maskedValues[i] + "_";
            }
            while (records.hasNextElement()) {
                b = database.getRecord(records.nextRecordId());
				record = (RecordEntry) parseRecord(new String(b));
				String encodedValue = crypto.transform(StringUtil.nullToEmpty(record.value), true, false);
				record.value = encodedValue;
				if (prevKey.indexOf("_"+String.valueOf(record.itemId)+"_")>=0) {
					String currentItem = encodedValue;
					if (maskKey.indexOf("_"+String.valueOf(record.itemId)+"_")>=0) {
						// Items whose id is in the masked list show "****" instead of their
						// decoded value.
						currentItem = "****";
					}
					int outputLength = output.length;
					if (prevGroup!=record.groupId) {
						// New group - insert new column
						if (outputLength>0) {
							// add groupid to previous column
							output[outputLength-1] = output[outputLength-1] + " - (" + prevLine + ")";
						}
						// create space for new col
						output = StringUtil.copyArray(output, 1);
						output[outputLength] = " " + currentItem;
						prevGroup = record.groupId;
						prevLine = String.valueOf(record.groupId);
					} else {
						// Append to current column
						output[outputLength-1] = output[outputLength-1] + " " + currentItem;
					}
				}
            }

            int outputLength = output.length;
            // The last column never gets its group suffix inside the loop, so it is added here;
            // the record!=null test skips this when nothing was read.
            if (outputLength>0 && !output[outputLength-1].endsWith(") ") && record!=null) {
                output[outputLength-1] = output[outputLength-1] + " - (" + prevLine + ")";
            }

        } catch (Throwable t) {
			t.printStackTrace();
			throw new DataException(((DSafe) midlet).getProperty("dbFindFail"));
		} finally {
			searching = false;
			if (records != null) records.destroy();
		}

		return output;
	}

	/**
	 * Returns every record that matches accepts, with values decoded. When a filter record is set,
	 * the result is reordered by item id: each record goes to slot itemId-1 of an array sized by
	 * the largest item id, then the filled slots are copied back in order. Example: item ids 3 and
	 * 1 fill slots 2 and 0 of a three-slot array, giving the order 1, 3. This needs every item id
	 * to be at least 1; a lower id throws, and the error is reported as a DataException.
	 */
	public final Object[] loadRecords(Object data) throws DataException {

		RecordEnumeration records = null;
        RecordEntry[] recordsOut = null;
		byte[] b = null;
        int j = 0;
        int maxCount = 0;
        try {
            super.loadRecords(data);
            records = database.recordStore.enumerateRecords(this, this, false);
            int count = records.numRecords();
            recordsOut = new RecordEntry[count];
            while (records.hasNextElement()) {
                b = database.getRecord(records.nextRecordId());
                recordsOut[j] = (RecordEntry) parseRecord(new String(b));
                String encodedValue = crypto.transform(StringUtil.nullToEmpty(recordsOut[j].value), true, false);
                recordsOut[j].value = encodedValue;
                if (recordsOut[j].itemId>maxCount) {
                    maxCount = recordsOut[j].itemId;
                }
                j++;
                Thread.yield();
            }

            // Sort records on Item ID when a filter record is set
            if (currentRecord != null) {
                RecordEntry[] recordsTmp = new RecordEntry[maxCount];
                RecordEntry t = null;
                for (int i=0;i<recordsOut.length;i++) {
                    t = new RecordEntry();
                    t.itemId = recordsOut[i].itemId;
                    t.ownerId = recordsOut[i].ownerId;
                    t.groupId = recordsOut[i].groupId;
                    t.recordId = recordsOut[i].recordId;
                    t.value = recordsOut[i].value;
                    recordsTmp[t.itemId-1]=t;
                    Thread.yield();
                }

                j = 0;
                recordsOut = new RecordEntry[recordsOut.length];
                for (int i=0;i<recordsTmp.length;i++) {
                    if (recordsTmp[i]!=null) {
                        t = new RecordEntry();
                        t.itemId = recordsTmp[i].itemId;
                        t.ownerId = recordsTmp[i].ownerId;
                        t.groupId = recordsTmp[i].groupId;
                        t.recordId = recordsTmp[i].recordId;
                        t.value = recordsTmp[i].value;
                        recordsOut[j]=t;
                        j++;
                    }
                    Thread.yield();
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
            throw new DataException(t.toString());
        } finally {
            if (records != null) records.destroy();
        }
        return recordsOut;
    }

    /**
     * Orders raw records by a key built from the group, item and owner tokens (indexes 2, 1, 0),
     * each passed to StringUtil.padString with width 10 and "0", then compared as strings.
     * Example: "4|2|5|x" contributes 5, then 2, then 4. The String comparison result is mapped to
     * the RMS PRECEDES, EQUIVALENT or FOLLOWS constants.
     */
    public final int compare(byte[] oldBytes, byte[] newBytes) {
        int compare = 0;
        String[] olds = StringUtil.split(new String(oldBytes), "|", false);
        String[] news = StringUtil.split(new String(newBytes), "|", false);
        StringBuffer oldSbuf = new StringBuffer();
        oldSbuf.append(StringUtil.padString(olds[2], 10, "D", "0"));
        oldSbuf.append(StringUtil.padString(olds[1], 10, "D", "0"));
        oldSbuf.append(StringUtil.padString(olds[0], 10, "D", "0"));
        String oldOwner = oldSbuf.toString();
        StringBuffer newSbuf = new StringBuffer();
        newSbuf.append(StringUtil.padString(news[2], 10, "D", "0"));
        newSbuf.append(StringUtil.padString(news[1], 10, "D", "0"));
        newSbuf.append(StringUtil.padString(news[0], 10, "D", "0"));
        String newOwner = newSbuf.toString();
        compare = oldOwner.compareTo(newOwner);
        if (compare < 0) {
            compare = RecordComparator.PRECEDES;
        } else if (compare == 0) {
            compare = RecordComparator.EQUIVALENT;
        } else if (compare > 0) {
            compare = RecordComparator.FOLLOWS;
        }
        return compare;
    }

    /**
     * Writes "owner|item|group|value|RECNO=recordId". If data is not a RecordEntry, each failed
     * field falls back to 0 or to empty text. Example: owner 2, item 1, group 3, value "v" and
     * record 7 give "2|1|3|v|RECNO=7".
     */
    public static String serialize(Object data) {
        StringBuffer sbuf = new StringBuffer();
        try {
            sbuf.append(((RecordEntry) data).ownerId);
        } catch (Throwable t) {
            sbuf.append(0);
        }
        sbuf.append("|");
        try {
            sbuf.append(((RecordEntry) data).itemId);
        } catch (Throwable t) {
            sbuf.append(0);
        }
        sbuf.append("|");
        try {
            sbuf.append(((RecordEntry) data).groupId);
        } catch (Throwable t) {
            sbuf.append(0);
        }
        sbuf.append("|");
        try {
            sbuf.append(((RecordEntry) data).value);
        } catch (Throwable t) {
            sbuf.append("");
        }
        sbuf.append("|RECNO=");
        try {
            sbuf.append(((RecordEntry) data).recordId);
        } catch (Throwable t) {
            sbuf.append(0);
        }
        return sbuf.toString();
    }

    /**
     * Reverses serialize. A missing or non-numeric id stays 0, and a missing value becomes empty.
     * The record id is read after the "=" of the fifth token, so "RECNO=7" gives 7. Stored bytes
     * hold only four fields, so recordId is set only when getRecord has added the suffix.
     */
    public static Object parseRecord(String string) {
        RecordEntry record = new RecordEntry();
        String[] tokens = StringUtil.split(string, "|", false);
        try { record.ownerId = Integer.parseInt((tokens[0])); } catch (Throwable t) {}
        try { record.itemId = Integer.parseInt((tokens[1])); } catch (Throwable t) {}
        try { record.groupId = Integer.parseInt((tokens[2])); } catch (Throwable t) {}
        try { record.value = tokens[3]; } catch (Throwable t) { record.value = ""; }
        int recNo = 0;
        if (tokens.length>4) {
            try { recNo = Integer.parseInt(tokens[4].substring(tokens[4].indexOf("=")+1)); } catch (Throwable t) {}
        }
        record.recordId = recNo;
        return record;
    }

    /**
     * Filter callback for RMS enumerations: it compares the stored record (obj) with the base
     * class's filter record, tries the rules in order, and accepts on the first one that holds.
     */
    public final boolean matches(byte[] bytes) {
        RecordEntry obj = (RecordEntry)parseRecord(new String(bytes));
        boolean match = false;

        // No current record, accept all
        if (currentRecord==null) {
            match = true;

        // Searching, accept every record of the same owner
        } else if (searching && obj.ownerId==((RecordEntry)currentRecord).ownerId) {
            match = true;

        // S1: Selected specified Owner (e.g. Payment card)
        // S2: Selected specified Group (e.g. Group 005)
        // R ->Match if A.ownerId==B.ownerId && B.itemId==0 && A.groupId==B.groupId
        } else if (obj.ownerId==((RecordEntry)currentRecord).ownerId &&
                (((RecordEntry)currentRecord).itemId==0 && ((RecordEntry)currentRecord).groupId==obj.groupId)) {
            match = true;

        // S1: Selected specified Owner (e.g. Payment card)
        // S2: Selected specified Group 0
        // R ->Match if A.ownerId==B.ownerId && B.itemId==0 && B.groupId==0
        } else if (obj.ownerId==((RecordEntry)currentRecord).ownerId &&
                (((RecordEntry)currentRecord).itemId==0 && ((RecordEntry)currentRecord).groupId==0)) {
            match = true;

        // S1: Selected All Owners
        // S2: Selected specified Group (e.g. Group 003)
        // R ->Match if obj A.groupId=B.groupId && B.ownerId=0 && B.itemId=0 && B.groupId!=0
        } else if (((((RecordEntry)currentRecord).ownerId==0 && ((RecordEntry)currentRecord).itemId==0) && ((RecordEntry)currentRecord).groupId!=0) &&
                obj.groupId==((RecordEntry)currentRecord).groupId) {
            match = true;

        // S1: Selected specified Owner (e.g. Payment card)
        // S2: Selected specified Item (e.g. Card number)
        // S3: Selected specified Group | All group (e.g. Group 005 or all groups)
        // R ->Match if A.ownerId=B.ownerId && A.itemId=B.itemId && (B.groupId=0 || A.groupId=B.groupId)
        } else if (obj.ownerId==((RecordEntry)currentRecord).ownerId &&
                (obj.itemId==((RecordEntry)currentRecord).itemId &&
                (((RecordEntry)currentRecord).groupId==0 || obj.groupId==((RecordEntry)currentRecord).groupId))) {
            // Example: a filter of owner 4, item 2 and group 0 accepts owner 4's item 2 in every
            // group.
            match = true;

        }

        return match;
    }

}
