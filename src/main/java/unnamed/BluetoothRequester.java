/*
 * Finds a Bluetooth service and exchanges one text request with it. The constructor blocks: it
 * starts a general inquiry and waits until inquiryCompleted wakes it, then searchDevices runs
 * service searches on the devices found and keeps the first record that servicesDiscovered
 * reports, from which connectionUrl is built. The caller may add to the data field with
 * appendPayload and then calls sendRequest, which writes the fields joined by '|' and ended by
 * "<EOM>"; readResponse then replaces messageParts with the fields of the reply. The listener
 * callbacks and the waiting constructor share the device list, handle table and search counter,
 * and hand off through wait and notifyAll on this object.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothRequester implements DiscoveryListener {

   /**
    * The second argument false makes this parse as a 128-bit UUID; searchDevices looks for it
    * together with the serial port UUID.
    */
   public static final UUID serviceUuid = new UUID(
         "F1E2D3C4B5A670609080200504030010", false);
   /**
    * Holds the outgoing fields and, after readResponse, the reply's fields; it is null when the
    * constructor threw, which makes appendPayload do nothing.
    */
   public String[] messageParts = new String[4];

   // 0 - command (RST or BKP)
   // 1 - key passed to the constructor
   // 2 - data (used for restore and backup)
   // 3 - status flag

   private DiscoveryAgent discoveryAgent;
   // devices found during search
   private Vector foundDevices;
   // search handles (for cancelling running searches)
   private int[] searchHandles;
   // maximum concurrent service searches on device
   private int maxTransactions = 0;
   // number of service searches still running
   private int pendingSearches;
   // result connection url
   private String connectionUrl;
   // will be true if all initialization went ok
   public boolean connected = false;

   /**
    * Source of the localized error texts used when no device is found or the reply can't be read.
    */
   private ResourceStrings resources = null;

   /** class constructor * */
   public BluetoothRequester(String key, ResourceStrings resources,
         boolean backup) {

      // The public path always starts with a null data field; appendPayload fills it before
      // sendRequest.
      this(key, resources, backup, null);

   }

   /** class constructor * */
   private BluetoothRequester(String key, ResourceStrings resources,
         boolean backup, String pwd) {

      // Any failure below, including the no-device exception, is caught at the end and leaves
      // messageParts, serviceRecord and connectionUrl null.
      try {

         this.resources = resources;

         connected = false;
         // backup selects BKP, otherwise RST; sendRequest adds the data field only for these two
         // commands.
         String cmd = (backup) ? "BKP" : "RST";

         messageParts = new String[4];
         messageParts[0] = cmd;
         messageParts[1] = key;
         messageParts[2] = pwd;
         // "T" is the flag sent with the request; sendRequest sets it to "F" when it finishes.
         messageParts[3] = "T";

         discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
         foundDevices = new Vector();
         
         serviceRecord = null;
         
         try {
            // If the property is missing or not a number the parse throws NumberFormatException,
            // maxTransactions stays 0 and the handle table is empty.
            maxTransactions = Integer.parseInt(LocalDevice
                  .getProperty("bluetooth.sd.trans.max"));
         } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
         }
         // -1 marks a free slot in the handle table.
         searchHandles = new int[maxTransactions];
         for (int i = 0; i < maxTransactions; i++)
            searchHandles[i] = -1;

         // The monitor is taken before startInquiry, so inquiryCompleted, which needs the same
         // monitor, can't notify before wait has released it.
         synchronized (this) {
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            try {
               wait();
            } catch (Exception ex) {
            }
         }
         // Every device the inquiry reports is kept, with no filter on its class; an empty list
         // ends construction through the catch below.
         if (foundDevices.size() <= 0) {
            throw new Exception(resources.get("btNoDevice"));
         }

         RemoteDevice[] devices = new RemoteDevice[foundDevices.size()];
         foundDevices.copyInto(devices);
         // A false result means no device offered a matching record; returning here leaves
         // connectionUrl null.
         if (!searchDevices(devices))
            return;

         connected = true;

         // 0 asks for neither authentication nor encryption, and false means this side doesn't
         // need the master role.
         connectionUrl = serviceRecord.getConnectionURL(0, false);

      } catch (Throwable t) {
         messageParts = null;
         serviceRecord = null;
         connectionUrl = null;
         t.printStackTrace();
      }
   }

   /**
    * Appends s to the data field so a payload can be passed in pieces; null clears the field.
    * Example: calls with "ab" then "cd" leave "abcd".
    */
   public final void appendPayload(String s) {
      if (messageParts != null) {
         if (s == null)
            messageParts[2] = null;
         else if (messageParts[2] == null)
            messageParts[2] = new String(s);
         else
            messageParts[2] = new StringBuffer().append(messageParts[2])
                  .append(new String(s)).toString();
      }
   }

   public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
      try {
         // Called by the inquiry for each device; devices are only collected here and searched
         // after the constructor wakes.
         foundDevices.addElement(btDevice);
      } catch (Exception ex) {
         connectionUrl = null;
         connected = false;
      }
   }

   public final void inquiryCompleted(int discType) {
      synchronized (this) {
         try {
            // Wakes the constructor waiting in its synchronized block; the inquiry reports here
            // whether it ended normally, was cancelled or failed.
            notifyAll();
         } catch (Exception ex) {
         }
      }
   }

   public final void serviceSearchCompleted(int transID, int respCode) {
      // Frees the slot so addSearchHandle can reuse it, then lowers the count searchDevices waits
      // on; cancelled searches also end here, so the count still reaches zero.
      removeSearchHandle(transID);
      synchronized (this) {
         pendingSearches--;
         notifyAll();
      }
   }

   private ServiceRecord serviceRecord;

   public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {

      // Only the first reported record is kept and later results are ignored; cancelling the other
      // searches makes them finish early through serviceSearchCompleted.
      if (serviceRecord == null) {
         // take the first service found
         serviceRecord = servRecord[0];
         // cancel other searches
         for (int i = 0; i < searchHandles.length; i++)
            if (searchHandles[i] != -1)
               discoveryAgent.cancelServiceSearch(searchHandles[i]);
      }

   }

   /**
    * Builds CMD|key|data|flag, e.g. "BKP|k1|abc|T<EOM>" for a backup with key k1 and data abc,
    * sends it on a new connection and returns field 2 of the reply, or "ERROR" when sending or
    * reading fails.
    */
   public final String sendRequest() {
      OutputStream out = null;
      StreamConnection streamConn = null;
      String cmd = null;

      try {
         // refer to BluetoothRequester constructor
         cmd = messageParts[0] + "|" + messageParts[1] + "|";
         if (messageParts[0].equals("RST")) {
            cmd = cmd + messageParts[2];
         } else if (messageParts[0].equals("BKP")) {
            cmd = cmd + messageParts[2];
         }
         cmd = cmd + "|" + messageParts[3];

         streamConn = (StreamConnection) Connector.open(connectionUrl);

         // send data
         out = streamConn.openOutputStream();
         // The terminator marks the end of the message because the connection stays open for the
         // reply; getBytes uses the platform default encoding.
         out.write((cmd + "<EOM>").getBytes());
         out.flush();
         // Only the output side is closed; the connection stays open for readResponse.
         out.close();
         out = null;

         // Cleared so field 2 no longer holds the sent payload before the reply arrives.
         messageParts[2] = null;

         // receive server response
         readResponse(streamConn);

      } catch (Throwable t) {
         messageParts[2] = "ERROR";
      } finally {
         // Writes into whatever array messageParts holds by now, the reply's fields when
         // readResponse succeeded.
         messageParts[3] = "F";
         try {
            if (out != null)
               out.close();
         } catch (Throwable t) {
         }
         try {
            if (streamConn != null)
               streamConn.close();
         } catch (Throwable t) {
         }
      }

      // With the reply "BKP|k1|ok|T" this returns "ok".
      return messageParts[2];
   }

   /**
    * Stores the handle in the first free slot; when all slots are taken the handle isn't recorded
    * and servicesDiscovered can't cancel that search.
    */
   private void addSearchHandle(int handle) {
      for (int i = 0; i < searchHandles.length; i++) {
         if (searchHandles[i] == -1) {
            searchHandles[i] = handle;
            return;
         }
      }
   }

   /**
    * Frees the slot holding this handle; an unknown handle changes nothing.
    */
   private void removeSearchHandle(int handle) {
      for (int i = 0; i < searchHandles.length; i++) {
         if (searchHandles[i] == handle) {
            searchHandles[i] = -1;
            return;
         }
      }
   }

   private boolean searchDevices(RemoteDevice[] devices) {

      // searchServices reports only records holding every UUID in the set, so a match needs both
      // the serial port UUID 0x1101 and serviceUuid.
      UUID[] searchUuidSet = new UUID[2];
      searchUuidSet[0] = new UUID(0x1101);
      searchUuidSet[1] = serviceUuid;

      for (int i = 0; i < devices.length; i++) {
         // start a service search on each device until a service record is found

         if (serviceRecord != null)
            return true;

         boolean started = false;
         try {
            // A null attribute set requests only the default attributes of each record.
            int handle = discoveryAgent.searchServices(null, searchUuidSet,
                  devices[i], this);
            addSearchHandle(handle);
            started = true;
         } catch (BluetoothStateException bse) {
            bse.printStackTrace();
         }

         synchronized (this) {
            // incrementing a number of pending searches
            if (started)
               pendingSearches++;
            // Once as many searches run as the device allows, the loop blocks until
            // serviceSearchCompleted frees one; with a limit of 1, devices are searched one after
            // another.
            if (pendingSearches == maxTransactions) {
               try {
                  wait();
               } catch (Exception ex) {
               }
            }
         }

      }

      // wait for all pending transaction done
      synchronized (this) {
         // Waiting for every search to end also lets cancelled ones report back before
         // serviceRecord is tested.
         while (pendingSearches > 0) {
            try {
               wait();
            } catch (Exception ex) {
            }
         }
      }

      return serviceRecord != null;
   }

   /**
    * Reads until "<EOM>" appears, strips it and hands the reply to StringUtil.split with '|' as
    * separator to refill messageParts; any failure sets field 2 to "ERROR" instead.
    */
   private void readResponse(StreamConnection streamConn) {

      InputStream in = null;
      String s = "";
      byte[] buffer;
      int c;

      try {
         in = streamConn.openInputStream();

         // buffer size
         int bufSize = 1000;

         // room for the data plus the terminator
         buffer = new byte[bufSize + "<EOM>".length()];

         // read until the terminator string is received; the bytes are
         // decoded as a whole so that no character is split between reads
         ByteArrayOutputStream received = new ByteArrayOutputStream();
         do {
            // End of stream before the terminator counts as an error and ends in "ERROR" through
            // the catch.
            if ((c = in.read(buffer)) == -1) {
               throw new IOException(resources.get("btCantReadData"));
            }
            received.write(buffer, 0, c);
         } while ((s = new String(received.toByteArray())).indexOf("<EOM>") < 0);

      } catch (Throwable t) {
         s = "";
      } finally {
         try {
            if (in != null)
               in.close();
         } catch (IOException e1) {
         }

         // An empty s means reading failed.
         if (s.length() > 0) {

            // trim
            if (s.endsWith("<EOM>")) {
               // Removes the terminator, and a second one if it came doubled: "BKP|k1|ok|T<EOM>"
               // becomes "BKP|k1|ok|T"; bytes after the terminator leave s untrimmed.
               s = s.substring(0, s.length() - "<EOM>".length());
               if (s.endsWith("<EOM>"))
                  s = s.substring(0, s.length() - "<EOM>".length());
            }

            // split
            messageParts = StringUtil.split(s, "|", false);
         } else {
            messageParts[2] = "ERROR";
         }

         s.length();

      }

   }
}
