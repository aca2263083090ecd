/*
 * Wraps one RMS record store and turns each failure into a false or null result instead of an
 * exception. Records are stored as text without a record-number part. addRecord and setRecord
 * strip any "|RECNO=" part before writing, and getRecord appends "|RECNO=id" on reading, so
 * callers learn which record they got. The public storeFull flag is set when an operation hits
 * RecordStoreFullException and cleared when one succeeds, which lets callers choose their error
 * message. openStore must succeed before any record method is used.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStoreHandler {
	
	private String storeName = null;
	
	public RecordStore recordStore = null;

	public boolean open = false;
	public boolean storeFull = false;

	public RecordStoreHandler() {

	}

	/**
	 * A failure prints a stack trace only when create is true, and in every failure case it leaves
	 * the handler closed with no store name.
	 */
	public final boolean openStore(String storeName, boolean create) {
        boolean success = true;
		try {
			recordStore = RecordStore.openRecordStore(storeName, create);
			this.storeName = storeName;
			open = true;
			storeFull = false;
		} catch (Throwable t) {
			if (create) { t.printStackTrace(); }
			recordStore = null;
			this.storeName = null;
			open = false;
			success = false;
		}
		return success;
	}

	public final boolean closeStore() {
        boolean success = true;
		try {
			recordStore.closeRecordStore();
		} catch (Throwable t) {
			t.printStackTrace();
            success = false;
		}
		open = false;
		storeFull = false;
		recordStore = null;
        return success;
	}

	/**
	 * Reports success without doing anything when listRecordStores returns null, which RMS does
	 * when the MIDlet has no stores. Otherwise it closes the store first, because RMS will not
	 * delete a store that is still open, then deletes it by the name saved in openStore.
	 */
	public final boolean deleteStore() {
        boolean success = true;

		String[] stores = RecordStore.listRecordStores();
		if (stores != null) {
			try {
                if (recordStore != null) {
                    closeStore();
                }
				RecordStore.deleteRecordStore(this.storeName);
                success = true;

                storeFull = false;
            } catch (RecordStoreFullException r) {
				r.printStackTrace();
				storeFull = true;
                success = false;
			} catch (Throwable t) {
				t.printStackTrace();
                success = false;
			}
		}
        return success;
	}

	public final boolean deleteRecord(int recordId) {
		boolean success = true;
		try {
			recordStore.deleteRecord(recordId);
            success = true;

            storeFull = false;
		} catch (RecordStoreFullException r) {
			r.printStackTrace();
			storeFull = true;
			success = false;
		} catch (Throwable t) {
			t.printStackTrace();
            success = false;
		}

        return success;
    }

	public final boolean addRecord(String data) {
        String input = null;
		boolean success = true;
		try {
            input = stripRecNo(data);
			byte[] b = input.getBytes();
			recordStore.addRecord(b, 0, b.length);
            success = true;

            storeFull = false;
        } catch (RecordStoreFullException r) {
			r.printStackTrace();
			storeFull = true;
            success = false;
		} catch (Throwable t) {
			t.printStackTrace();
            success = false;
		}
		return success;
	}

	public final byte[] getRecord(int recordId) {
		String s = null;
        StringBuffer sbuf = null;
		try {
			s = new String(recordStore.getRecord(recordId));
            sbuf = new StringBuffer(s);
            sbuf.append("|RECNO=");
            sbuf.append(recordId);

            storeFull = false;
        } catch (RecordStoreFullException r) {
			r.printStackTrace();
			storeFull = true;
        } catch (Throwable t) {
			t.printStackTrace();
		}

        // Returns null when the read fails, for example when the record id was deleted.
        return (sbuf!=null)?sbuf.toString().getBytes():null;
    }

	/**
	 * Unlike addRecord, success starts out false, so every failure path returns false.
	 */
	public final boolean setRecord(int recordId, String data) {
		boolean success = false;
        String input = null;
		try {
            input = stripRecNo(data);
			byte[] b = input.getBytes();
			recordStore.setRecord(recordId, b, 0, b.length);
            success = true;

            storeFull = false;
		} catch (RecordStoreFullException r) {
			r.printStackTrace();
			storeFull = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
        return success;
	}

    /**
     * Example: "1|2|3|v|RECNO=7" becomes "1|2|3|v"; text without the marker comes back unchanged.
     */
    private static String stripRecNo(String data) {
        String output = data;
        int idx = data.indexOf("|RECNO=");
        if (idx>=0) {
            output = output.substring(0,idx);
        }
        return output;
    }

}
