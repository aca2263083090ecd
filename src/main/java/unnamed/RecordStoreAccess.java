/*
 * Base class for access to one record store, where subclasses supply the ordering and filtering
 * the record store API calls back through compare and matches. The constructor opens the store
 * through a RecordStoreHandler. The other methods read the record count and first id, close or
 * delete that store, or act as overridable load and delete hooks.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreNotOpenException;

import root.DSafe;

public abstract class RecordStoreAccess implements RecordComparator, RecordFilter
{

    public RecordStoreHandler database;
    public MIDlet midlet;
    public Object currentRecord;

    public RecordStoreAccess(MIDlet midlet, String dbFile) throws DataException
    {

        this(midlet, dbFile, true);
    }

    public RecordStoreAccess(MIDlet midlet, String dbFile, boolean createIfMissing) throws DataException
    {

        this.database = null;
        this.midlet = null;
        this.currentRecord = null;

        this.midlet = midlet;
        this.database = new RecordStoreHandler();
        // A null file name skips opening entirely.
        if (dbFile != null)
        {
            // When creation is allowed, a failed open is not reported. Only a missing store with
            // creation turned off raises DataException, whose message is read from the MIDlet's
            // properties, so midlet must be a DSafe.
            if (!this.database.openStore(dbFile, createIfMissing))
            {
                // A store that may not be created must already exist
                if (!createIfMissing)
                {
                    throw new DataException(((DSafe) this.midlet).getProperty("dbNotFound"));
                }

            }
        }

    }

    /**
     * The default hooks load, match and delete nothing and return false or null. All but delete
     * keep their argument in currentRecord.
     */
    public boolean delete(Object p)
            throws DataException
    {

        boolean result;

        result = false;
        return (result);
    }

    public boolean deleteMatching(Object p)
            throws DataException
    {

        boolean result;

        result = false;
        this.currentRecord = p;
        return (result);
    }

    public Object findFirst(Object p)
            throws DataException
    {

        Object result;

        result = null;

        this.currentRecord = p;
        return (result);

    }

    public Object[] loadRecords(Object p)
            throws DataException
    {
        Object[] result;

        result = null;

        this.currentRecord = p;
        return (result);
    }

    public final int getFirstRecordId() throws DataException
    {
        int retval;
        RecordEnumeration re = null;

        retval = 0;
        try
        {
            // Without a filter or comparator the enumeration order is not defined, so this gives
            // the id of whichever record the enumeration yields first, not necessarily the lowest
            // id.
            re = this.database.recordStore.enumerateRecords(null, null, false);
            if (re != null)
            {

                retval = re.nextRecordId();
            }
        }
        catch (Exception e)
        {
            // An empty store makes nextRecordId throw, so empty or unreadable stores give 0, which
            // is never a valid record id.
            retval = 0;
        }
        finally
        {
            // The finally block releases the enumeration on every path, including when
            // nextRecordId throws.
            if (re != null)
            {
                re.destroy();
            }
        }

        return (retval);
    }

    public abstract int compare(byte[] rec1, byte[] rec2);

    public abstract boolean matches(byte[] candidate);

    public final void closeStore()
    {

        if (this.database != null)
        {
            if (this.database.open == true)
            {
                this.database.closeStore();
            }
        }

    }

    public final int getRecordCount()
    {
        int result;

        result = 0;
        // A store that is not open reports 0 records instead of throwing.
        try
        {
            result = this.database.recordStore.getNumRecords();
        }
        catch (RecordStoreNotOpenException ex)
        {
        }

        return (result);

    }

    public final void deleteStore()
    {

        this.database.deleteStore();
    }
}
