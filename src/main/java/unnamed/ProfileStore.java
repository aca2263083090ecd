/*
 * Stores profiles as pipe-joined text in the "dsafeprofile" record store through the inherited
 * database helper. Any failed write in insert, update or delete throws a DataException instead of
 * returning false. Its message is looked up through DSafe.getProperty, and dbIsFull is chosen
 * whenever the helper's storeFull flag is set. The read and bulk-delete methods enumerate with
 * this object as both filter and comparator. Because matches accepts every record and compare
 * treats all as equal, they see every record in no set order. serialize and deserialize map a
 * ProfileRecord to and from the stored text.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreNotOpenException;

import root.DSafe;

/**
 * This class implements access to the profiles recordstore.
 *
 */
public final class ProfileStore extends RecordStoreAccess {

	/**
	 * Class constructor.
	 */
	public ProfileStore(MIDlet p_parent) throws DataException {

		super(p_parent, "dsafeprofile");
	}

	public final boolean insert(Object p_row) throws DataException {
		String l_text = serialize(p_row);

		if (super.database.addRecord(l_text))
			return true;
		else {
			throw new DataException(((DSafe) super.midlet).getProperty(
					super.database.storeFull ? "dbIsFull" : "dbInsFail"));
		}
	}

	/**
	 * Overwrites the record named by the row's recordId, so the row must be a ProfileRecord read
	 * back from this store.
	 */
	public final boolean update(Object p_row) throws DataException {
		String l_text = null;

		l_text = serialize(p_row);

		if (super.database.setRecord(((ProfileRecord) p_row).recordId,
				l_text.toString()))
			return true;
		else {
			throw new DataException(((DSafe) super.midlet).getProperty(
					super.database.storeFull ? "dbIsFull" : "dbUpdFail"));
		}
	}

	/**
	 * Deletes the row's record, then passes null to CategoryStore.deleteMatching on a store opened
	 * and closed just for this call; a failed delete throws instead of returning false.
	 */
	public final boolean delete(Object p_row) throws DataException {
		CategoryStore l_categories = null;

		if (super.database.deleteRecord(((ProfileRecord) p_row).recordId)) {
			l_categories = new CategoryStore(super.midlet);
			try {
				l_categories.deleteMatching(null);
			}
			finally {
				// The category store is closed in finally, so it is released even when
				// deleteMatching throws.
				l_categories.closeStore();
			}
			return true;
		}
		else {
			throw new DataException(((DSafe) super.midlet).getProperty(
					super.database.storeFull ? "dbIsFull" : "dbDelFail"));
		}
	}

	/**
	 * Returns the first record whose bytes are not null as a ProfileRecord, or null when none is
	 * found. Any Throwable, including a bad cast or parse, is reported as dbFindFail.
	 */
	public final Object findFirst(Object p_record) throws DataException {
		byte[] l_raw = null;
		RecordEnumeration l_enumerator = null;
		Object l_result = null;

		try {
			super.findFirst(p_record);
			l_enumerator = super.database.recordStore.enumerateRecords(this,
					this, false);
			while (l_enumerator.hasNextElement()) {
				l_raw = super.database.getRecord(l_enumerator.nextRecordId());

				if (l_raw != null) {
					l_result = (ProfileRecord) deserialize(new String(l_raw));
					break;
				}

				// Yields between records so that other threads can run during a long scan.
				Thread.yield();
			}
		}
		catch (Throwable e) {
			throw new DataException(((DSafe) super.midlet).getProperty("dbFindFail"));
		}
		finally {
			// The enumeration is destroyed on every path, including after an exception.
			if (l_enumerator != null)
				l_enumerator.destroy();
		}

		return l_result;
	}

	/**
	 * The result array is sized from numRecords before the loop and filled in enumeration order.
	 */
	public final Object[] loadRecords(Object p_record) throws DataException {
		byte[] l_raw = null;
		RecordEnumeration l_enumerator = null;
		ProfileRecord[] l_output = null;
		int l_index = 0;

		try {
			super.loadRecords(p_record);
			l_enumerator = super.database.recordStore.enumerateRecords(this,
					this, false);
			l_output = new ProfileRecord[l_enumerator.numRecords()];
			while (l_enumerator.hasNextElement()) {
				l_raw = super.database.getRecord(l_enumerator.nextRecordId());
				l_output[l_index] = (ProfileRecord) deserialize(new String(
						l_raw));

				l_index++;
				Thread.yield();
			}
		}
		catch (Throwable e) {
			throw new DataException(((DSafe) super.midlet).getProperty("dbFindFail"));
		}
		finally {
			if (l_enumerator != null)
				l_enumerator.destroy();
		}

		return l_output;
	}

	/**
	 * Every pair compares equal, so the enumeration order is not set here.
	 */
	public final int compare(byte[] p_data, byte[] p_queryData) {
		return 0;
	}

	/**
	 * Writes ten fields in a fixed order separated by "|", then "RECNO=" and the record id. If
	 * p_data is null or not a ProfileRecord, each field is written as 0 and the record id is left
	 * empty. For example, password "abc", failedTries 2, the other fields 0 and recordId 5 give
	 * "abc|2|0|0|0|0|0|0|0|0|RECNO=5".
	 */
	public static String serialize(Object p_data) {
		StringBuffer l_buffer = new StringBuffer();

		try {
			// A password that holds "|" moves every later field one slot when the record is read back.
			l_buffer.append(((ProfileRecord) p_data).password);
		}
		catch (Throwable e) {
			l_buffer.append(0);
		}
		l_buffer.append("|");
		try {
			l_buffer.append(((ProfileRecord) p_data).failedTries);
		}
		catch (Throwable e) {
			l_buffer.append(0);
		}
		l_buffer.append("|");
		try {
			l_buffer.append(((ProfileRecord) p_data).length);
		}
		catch (Throwable e) {
			l_buffer.append(0);
		}
		l_buffer.append("|");
		try {
			l_buffer.append(((ProfileRecord) p_data).checksum);
		}
		catch (Throwable e) {
			l_buffer.append(0);
		}
		l_buffer.append("|");
		try {
			l_buffer.append(((ProfileRecord) p_data).timeout);
		}
		catch (Throwable e) {
			l_buffer.append(0);
		}
		l_buffer.append("|");
		try {
			l_buffer.append(((ProfileRecord) p_data).retries);
		}
		catch (Throwable e) {
			l_buffer.append(0);
		}
		l_buffer.append("|");
		try {
			l_buffer.append(((ProfileRecord) p_data).mode);
		}
		catch (Throwable e) {
			l_buffer.append(0);
		}
		l_buffer.append("|");
		try {
			l_buffer.append(((ProfileRecord) p_data).priority);
		}
		catch (Throwable e) {
			l_buffer.append(0);
		}
		l_buffer.append("|");
		try {
			l_buffer.append(((ProfileRecord) p_data).level);
		}
		catch (Throwable e) {
			l_buffer.append(0);
		}
		l_buffer.append("|");
		try {
			l_buffer.append(((ProfileRecord) p_data).extra);
		}
		catch (Throwable e) {
			l_buffer.append(0);
		}
		l_buffer.append("|");
		l_buffer.append("RECNO=");
		try {
			l_buffer.append(((ProfileRecord) p_data).recordId);
		}
		catch (Throwable e) {
		}

		return l_buffer.toString();
	}

	/**
	 * Reads the split parts by position. Exactly three parts are taken as password, failedTries
	 * and RECNO. Any other count reads parts 2 to 9 as length through extra, and part 10, if
	 * present, as the record id. A missing or unparsable part leaves that field as the new
	 * ProfileRecord holds it.
	 */
	public static Object deserialize(String p_raw) {
		ProfileRecord l_result = new ProfileRecord();
		String[] l_tempArray = null;
		int l_recordId = 0;

		l_tempArray = StringUtil.split(p_raw, "|", false);
		try {
			l_result.password = l_tempArray[0];
		}
		catch (Throwable e) {
			l_result.password = "";
		}
		try {
			l_result.failedTries = Integer.parseInt(l_tempArray[1]);
		}
		catch (Throwable e) {
		}
		// In the short form, part 2 holds "RECNO=n", and the id is the text after "=".
		if (l_tempArray.length == 3) {
			try {
				l_recordId = Integer
						.parseInt(l_tempArray[2].substring(l_tempArray[2]
								.indexOf("=") + 1));
			}
			catch (Throwable e) {
			}
		}
		else {
			try {
				l_result.length = Integer.parseInt(l_tempArray[2]);
			}
			catch (Throwable e) {
			}
			try {
				l_result.checksum = Integer.parseInt(l_tempArray[3]);
			}
			catch (Throwable e) {
			}
			try {
				l_result.timeout = Integer.parseInt(l_tempArray[4]);
			}
			catch (Throwable e) {
			}
			try {
				l_result.retries = Integer.parseInt(l_tempArray[5]);
			}
			catch (Throwable e) {
			}
			try {
				l_result.mode = Integer.parseInt(l_tempArray[6]);
			}
			catch (Throwable e) {
			}
			try {
				l_result.priority = Integer.parseInt(l_tempArray[7]);
			}
			catch (Throwable e) {
			}
			try {
				l_result.level = Integer.parseInt(l_tempArray[8]);
			}
			catch (Throwable e) {
			}
			try {
				l_result.extra = Integer.parseInt(l_tempArray[9]);
			}
			catch (Throwable e) {
			}
			if (l_tempArray.length > 10) {
				try {
					l_recordId = Integer
							.parseInt(l_tempArray[10].substring(l_tempArray[10]
									.indexOf("=") + 1));
				}
				catch (Throwable e) {
				}
			}
		}
		// The record id stays 0 when no RECNO part could be read.
		l_result.recordId = l_recordId;

		return l_result;
	}

	/**
	 * Accepts every record, so each enumeration in this class covers the whole store.
	 */
	public final boolean matches(byte[] p_data) {
		return true;
	}

	/**
	 * Deletes every record in the store through delete; only the two listed record store
	 * exceptions are turned into a dbDelFail DataException.
	 */
	public final boolean deleteMatching(Object p_record) throws DataException {
		byte[] l_raw = null;
		RecordEnumeration l_enumerator = null;

		try {
			super.deleteMatching(p_record);
			l_enumerator = super.database.recordStore.enumerateRecords(this,
					this, false);
			while (l_enumerator.hasNextElement()) {
				l_raw = super.database.getRecord(l_enumerator.nextRecordId());

				// Each record is read back only to get its recordId, and delete then removes it
				// and runs the category cleanup once per row.
				if (!delete(deserialize(new String(l_raw)))) {
					throw new DataException(((DSafe) super.midlet)
							.getProperty(super.database.storeFull ? "dbIsFull"
									: "dbDelFail"));
				}

				Thread.yield();
			}
		}
		catch (InvalidRecordIDException e) {
			throw new DataException(((DSafe) super.midlet)
					.getProperty(super.database.storeFull ? "dbIsFull" : "dbDelFail"));
		}
		catch (RecordStoreNotOpenException e) {
			throw new DataException(((DSafe) super.midlet)
					.getProperty(super.database.storeFull ? "dbIsFull" : "dbDelFail"));
		}
		finally {
			if (l_enumerator != null)
				l_enumerator.destroy();
		}

		return true;
	}
}
