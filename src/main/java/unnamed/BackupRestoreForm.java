package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import root.DSafe;

/** 
 * Form that handles backup and restore of the stored data through a Bluetooth server.
 */
public final class BackupRestoreForm extends BaseForm {

   // Selects between backup and restore
   private ChoiceGroup modeChoice = null;

   // Displayable to return when the user chooses to back
   private Displayable previous = null;

   // Flag that indicates if it is restoring data from a backup
   private boolean restoring = false;

   /** 
    * Creates a new Backup/Restore Form.
    * @param safe                 Main application class
    * @param _previous            Parent displayable
    */
   public BackupRestoreForm(final DSafe safe, 
         final Displayable _previous) {
      super(safe, _previous, null, " ");
      try {
         previous = _previous;
         initForm();
      } catch (final Throwable t) {
         // If initialization fails, the error is shown and the form is disposed.
         MessageAlertForm.getInstance().show(safe, null, t.getMessage(), displayable);
         cleanup();
      }
   }

   /** 
    * Initializes the UI elements of this Form. 
    * @return success or failure
    */
   public final boolean initForm() {
      setTitle(safe.getProperty("MIDlet-Name") + " - " + 
            safe.getProperty("mnuBackRest"));
      super.initForm();
      clearForm();
      modeChoice = new ChoiceGroup(safe.getProperty("flags"), Choice.EXCLUSIVE);
      modeChoice.append(safe.getProperty("backup"), null);
      modeChoice.append(safe.getProperty("restore"), null);
      super.append(modeChoice);
      safe.getDisplay().setCurrentItem(modeChoice);
      cmdBack = new Command(safe.getProperty("backCmd"),
            Command.BACK, 1);
      addCommand(cmdBack);
      cmdOk = new Command(safe.getProperty("execCmd"),
            Command.SCREEN, 1);
      addCommand(cmdOk);
      return true;
   }

   /** 
    * Shows the result from an operation. 
    * @param   ret   Operation result
    * @param   errors      number of fail records, only used in restore
    */
   private void showResult(final boolean ret, final int errors) {
      setTitle(safe.getProperty("MIDlet-Name") + " - " + 
            safe.getProperty("mnuBackRest") + " - " + 
            safe.getProperty((modeChoice.getSelectedIndex() == 0) ? "backup" : "restore"));
      super.initForm();
      String cad = safe.getProperty(
            (modeChoice.getSelectedIndex() == 0) ? "opCopy" : "opRestore");
      if (!ret) {
         cad = StringUtil.replace(
               safe.getProperty("bakFail"), "{F}", cad);
      } else {
         cad = StringUtil.replace(
               safe.getProperty("opConfirmation"), "{OP}", cad);
      }
      // Restore failures append the count, for example "\n [1]".
      if (errors > 0) {         
         cad += "\n [" + errors + "]";
      }
      appendItem(new StringItem(cad, ""));
      cmdMenu = new Command(safe.getProperty("okCmd"),
            Command.SCREEN, 1);
      addCommand(cmdMenu);
   }

   /** 
    * Whenever a UI event occurs, this activity will be notified.
    */
   public final void commandAction(final Command c, 
         final Displayable d) {
      boolean myEvent = false;
      Command com = c;
      Displayable disp = d;
      // A null command is treated as OK.
      if (com == null)
         com = cmdOk;
      
      if (com == cmdOk) {
         // Marks the event as handled here, so OK is not dispatched any further.
         myEvent = true;
         // Execute
         WaitScreen.getInstance().start(this);

      } else if (com == cmdMenu) {
         // Outside a restore, OK returns to the parent screen and disposes this form before the
         // command is passed on to the parent.
         if (!restoring) {
            disp = previous;
            displayable = previous;
            cleanup();
         } else {
            // Quit the application after an interrupted restore
            safe.destroyApp(true);
         }

      }
      if (!myEvent) {
         dispatchCommandTo(com, disp, false);
      }
   }

   /** 
    * Shows an intermediate step while a transfer takes place.
    * @param   wait   wait screen instance
    * @param   message   message to adorn the step
    * @param   counter   current number of dots
    * @return next number of dots
    */
   private static int logStep(final WaitScreen wait, 
         final String message, int counter) {
      // The dot count cycles: a call with 9 shows nine dots and returns 10, and the next call
      // resets to 1. Starting from 0, the first message shows no dots.
      if (counter > 9) {
         counter = 1;
      }
      wait.showMessage(message + StringUtil.repeat(".", counter) );        
      counter++;      
      return counter;
   }

   /** 
    * Convenience method that indicates if a row starts with a prefix.
    * @param row  line
    * @param prefix  to compare against
    * @return true or false
    */
   private static boolean matchesPrefix(final StringBuffer row, 
         final String prefix) {
      return (row.toString().startsWith(prefix));
   }

   /** 
    * Records are key=value pairs. This method extracts the 
    * value out of a key=value pair.    
    * @param   row   key=value
    * @return value part, or null if there is none
    */
   private static String parseValue(final StringBuffer row) {
      String value = null;
      int limit = 0;
      // An empty row has no value.
      if (row != null && row.length() <= limit) {
         return null;
      }
      limit = (row.toString()).indexOf("=");
      // A missing '=' (-1) or an empty key (0) both yield null.
      if (limit <= 0) {
         return null;
      }
      value = row.toString().substring(limit + 1);
      // A blank value counts as missing.
      if (value != null && value.trim().equals("")) {
         value = null;
      }
      return value;
   }
   
   /** 
    * Sends one backup record to the server.
    * @param   control   the bluetooth control
    * @param   encryptor cipher used on the record
    * @param   wait      wait screen instance
    * @param   line      current number of dots in the progress message
    * @param   row       the key=value record to send, may be empty
    * @param   endSignal send the end of data mark
    * @return next number of dots
    * @throws Exception on error
    */
   private int sendRecord(final BluetoothRequester control,
         final Rc4Cipher encryptor,         
         final WaitScreen wait,
         final int line, final String row,
         final boolean endSignal)
         throws Exception {
      int pos = line;      
      pos = logStep(wait, safe.getProperty("btTransf"), line);
      // An empty row without the end flag sends nothing but still advances the progress and closes
      // the request.
      if (row.length() > 0 || endSignal) {
         int rounds = 0;
         String ret = null;
         do {
            // The payload order is the null append, then the ciphered row, then the end mark if
            // requested.
            if (row.length() > 0) {
               // Put the row data
               control.appendPayload(null);
               control.appendPayload(encryptor.transform(row, 
                     false, true));
            }
            if (endSignal) {
               control.appendPayload("<EOF>");
            }
            // Send the block
            ret = control.sendRequest();
            // "ERROR" is retried with a one second pause. The 11th consecutive "ERROR" throws, so
            // there are at most 11 attempts and 10 pauses.
            if (ret.equals("ERROR")) {
               if (rounds >= 10) {
                  throw new Exception(StringUtil.replace(
                        safe.getProperty("bakFail"),
                        "{F}", safe.getProperty("opCopy")));
               } else {
                  Thread.sleep(1000);
               }
            } else {
               // Leave the retry loop
               rounds = 11;
            }
            rounds++;
            Thread.yield();
         } while (rounds <= 10);
      }
      // End the request
      control.appendPayload(null);
      pos = logStep(wait, safe.getProperty("waitMessage"), pos);
      safe.getControl().touch();
      System.gc();
      return pos;
   }
   
   /** 
    * Receives one backup record from the server.
    * @param   control   the bluetooth control
    * @param   encryptor cipher used on the record
    * @param   wait      wait screen instance
    * @param   row       a buffer to store the received key=value record
    * @param   line      current number of dots in the progress message
    * @param   recNo     the record number to ask for
    * @return -1 when there is no more data, else the next number of dots
    * @throws Exception on error
    */
   private int receiveRecord(final BluetoothRequester control,         
         final Rc4Cipher encryptor,
         final WaitScreen wait,
         final StringBuffer row, 
         final int line, final int recNo)
         throws Exception {
      int pos = line;
      String ret = null;
      // attempts made so far
      int rounds = 0;
      pos = logStep(wait, safe.getProperty("btTransf"), line);
      do {
         // Ask for the rec no.
         row.setLength(0);
         control.appendPayload(null);        
         control.appendPayload(String.valueOf(recNo));
         ret = control.sendRequest();
         // Same retry rule as sendRecord: at most 11 attempts, then the exception.
         if (ret != null && ret.equals("ERROR")) {
            if (rounds >= 10) {
               throw new Exception(StringUtil.replace(
                     safe.getProperty("bakFail"),
                     "{F}", safe.getProperty("opRestore")));
            } else {
               Thread.sleep(1000);
            }
         } else {
            // Leave the retry loop
            rounds = 11;
         }
         rounds++;
         Thread.yield();
      } while (rounds <= 10);
      pos = logStep(wait, safe.getProperty("waitMessage"), pos);
      // Transform response data
      boolean e = true;
      if (ret != null) {
         // A null reply, or one containing "<EOF>", marks the end. The mark is removed before
         // decrypting, so any data sent with it is still returned in the row.
         e = ret.indexOf("<EOF>") >= 0;
         ret = StringUtil.removeAll(ret, "<EOF>");
         if (ret.length() > 0) {
            row.append(encryptor.transform(ret, true, false));
         }
      }
      safe.getControl().touch();
      System.gc();
      if (e) {
         pos = -1;
      }
      return pos;
   }
   
   /** 
    * Runs the selected backup or restore while the wait screen is shown.
    * @param   wait   wait screen instance
    * @return true on success
    */
   public final boolean onCheck(final WaitScreen wait) {
      boolean success = true;
      // Each connect message starts with no dots.
      final int line = 0;      
      int recNo = 0;
      int pos = line;
         
      BluetoothRequester control = null;
      Rc4Cipher encryptor = null;
      RecordControl recordCtrl = null;
      CategoryStore categories = null; 
      RecordDatabase database = null; 
      FormStore forms = null; 
      FieldStore fields = null; 
      ProfileStore profile = null;
      // Current record
      DataRecord category = null;      
      TableInfo form = null;
      ProfileOptions fd = null;
      String sLine = null;
      final StringBuffer buffer = new StringBuffer();
      int errorCount = 0;
      RecordEntry r = null;      
      ProfileRecord p = null;
      int index = 0;
      
      try {
         super.onCheck(wait);
         restoring = false;
         switch (modeChoice.getSelectedIndex()) {
         case 0: // Copy
            encryptor = new Rc4Cipher(safe.getPassword());
            pos = logStep(wait, safe.getProperty("btConn"), line);
            control = new BluetoothRequester(
                  StringUtil.nullToEmpty(
                        safe.getControl().profile.text).trim(), 
                        safe.getProps(), true);
            if (!control.connected) {
               throw new Exception(safe.getProperty("bakNoSrv") );
            }
            // Header info (name and version)
            buffer.setLength(0);
            buffer.append("header=");
            buffer.append(safe.getProperty("MIDlet-Name"));
            buffer.append(" v");
            buffer.append(safe.getProperty("MIDlet-Version"));
            // The header goes first, because the restore reads record 0 and expects "header=" in
            // it.
            pos = sendRecord(control, encryptor, wait, pos, buffer.toString(), false);            
            // Record controls
            recordCtrl = safe.getControl().controlStore;
            Object[] keyRec = 
               recordCtrl.loadRecords(null);
            for (int i = 0; i < keyRec.length; i++) {
               buffer.setLength(0);
               buffer.append("ctrl_rec_");
               buffer.append(i);
               buffer.append("=");
               buffer.append(RecordControl.serialize(keyRec[i]));
               pos = sendRecord(control, encryptor, wait, pos, buffer.toString(), false);
            }           
            safe.getControl().touch();
            // Categories
            categories = new CategoryStore(safe);
            keyRec = categories.loadRecords(null);
            for (int i = 0; i < keyRec.length; i++) {
               buffer.setLength(0);
               buffer.append("ctg_rec_");
               buffer.append(i);
               buffer.append("=");
               buffer.append(CategoryStore.serialize(keyRec[i]));
               pos = sendRecord(control, encryptor, wait, pos, buffer.toString(), false);
            }
            categories.closeStore();           
            safe.getControl().touch();
            // Forms
            forms = new FormStore(safe);
            keyRec = forms.loadRecords(null);
            for (int i = 0; i < keyRec.length; i++) {
               buffer.setLength(0);
               buffer.append("frm_rec_");
               buffer.append(i);
               buffer.append("=");
               buffer.append(FormStore.serialize(keyRec[i]));
               pos = sendRecord(control, encryptor, wait, pos, buffer.toString(), false);
            }
            forms.closeStore();           
            safe.getControl().touch();
            // Fields
            fields = new FieldStore(safe);
            keyRec = fields.loadRecords(null);
            for (int i = 0; i < keyRec.length; i++) {
               buffer.setLength(0);
               buffer.append("fld_rec_");
               buffer.append(i);
               buffer.append("=");
               buffer.append(FieldStore.serialize(keyRec[i]));
               pos = sendRecord(control, encryptor, wait, pos, buffer.toString(), false);
            }
            fields.closeStore();                 
            safe.getControl().touch();
            // Data
            database = new RecordDatabase(safe, safe.getPassword()); 
            keyRec = database.loadRecords(null);
            for (int i = 0; i < keyRec.length; i++) {
               buffer.setLength(0);
               buffer.append("dat_rec_");
               buffer.append(i);
               buffer.append("=");
               buffer.append(RecordDatabase.serialize(keyRec[i]));
               pos = sendRecord(control, encryptor, wait, pos, buffer.toString(), false);
            }
            database.closeStore();            
            safe.getControl().touch();
            // Profile info for DSafe
            profile = new ProfileStore(safe);
            keyRec = profile.loadRecords(null);
            for (int i = 0; i < keyRec.length; i++) {
               buffer.setLength(0);
               buffer.append("prf_rec_");
               buffer.append(i);
               buffer.append("=");
               buffer.append(ProfileStore.serialize(keyRec[i]));
               pos = sendRecord(control, encryptor, wait, pos, buffer.toString(), false);
            }
            profile.closeStore();
            safe.getControl().touch();
            // End of data sent
            sendRecord(control, encryptor, wait, pos, "", true);
            break;

            // RESTORE
         case 1: // Restore      
            // The transfer is ciphered with the user's password
            encryptor = new Rc4Cipher(safe.getPassword());
            pos = logStep(wait, safe.getProperty("btConn"), line);
            control = new BluetoothRequester(
                  StringUtil.nullToEmpty(
                        safe.getControl().profile.text).trim(), 
                        safe.getProps(), false);
            if (!control.connected) {
               throw new Exception(safe.getProperty("bakNoSrv") );
            }
            // Header info. first of all
            pos = receiveRecord(control, encryptor, wait,
                  buffer, pos, recNo);
            recNo++;
            index = buffer.toString().indexOf("header=");
            // Compare both versions, with the dots removed
            String pre = null;
            String current = null;
            String cad = null;
            if (index < 0) {
               throw new Exception(safe.getProperty("errInvalidCopy") );
            }
            cad = buffer.toString().substring(index +
                  "header=".length());
            // Only this literal prefix is stripped. If any other text is left besides digits and
            // dots, parseInt throws and the restore fails before any data is deleted.
            cad = StringUtil.removeAll(cad, "dSAFE v");
            // Versions are compared as integers with the dots removed: "1.2.3" gives 123 and
            // "1.3.0" gives 130, so the copy is accepted. A backup made by a newer version is
            // rejected.
            pre = StringUtil.removeAll(cad.trim(), ".");
            current = StringUtil.removeAll(
                  safe.getProperty("MIDlet-Version").trim(), ".");
            if (Integer.parseInt(pre) > Integer.parseInt(
                  current)) {
               throw new Exception(
                     safe.getProperty("errInvalidVersion") );
            }            
            // From here on the old data is being deleted, so the OK command quits the application
            // instead of returning. It is reset to false only after every record has been
            // restored, so any later failure leaves it set.
            restoring = true;
            try {
               // Trash previous data            
               pos = logStep(wait, safe.getProperty("btDel"), pos);
               database = new RecordDatabase(safe, safe.getPassword()); 
               database.deleteMatching(null);
               database.closeStore();
               safe.getControl().touch();
               System.gc();
            } catch (final Throwable e) {
               // Do nothing
            }
            try {
               pos = logStep(wait, safe.getProperty("btDel"), pos);
               fields = new FieldStore(safe);
               fields.deleteMatching(null);
               fields.closeStore();
               safe.getControl().touch();
               System.gc();
            } catch (final Throwable e) {
               // Do nothing
            }
            try {
               pos = logStep(wait, safe.getProperty("btDel"), pos);
               forms = new FormStore(safe);
               forms.deleteMatching(null);
               forms.closeStore();
               safe.getControl().touch();
               System.gc();
            } catch (final Throwable e) {
               // Do nothing
            }
            try {
               pos = logStep(wait, safe.getProperty("btDel"), pos);
               categories = new CategoryStore(safe); 
               categories.deleteMatching(null);
               categories.closeStore();
               safe.getControl().touch();
               System.gc();
            } catch (final Throwable e) {
               // Do nothing
            }
            try {
               pos = logStep(wait, safe.getProperty("btDel"), pos);
               recordCtrl = new RecordControl(safe);
               recordCtrl.deleteMatching(null);
               recordCtrl.closeStore();
               safe.getControl().touch();
               System.gc();
            } catch (final Throwable e) {
               // Do nothing
            }
            try {
               pos = logStep(wait, safe.getProperty("btDel"), pos);
               profile = new ProfileStore(safe);
               profile.deleteMatching(null);
               profile.closeStore();
               safe.getControl().touch();
               System.gc();
            } catch (final Throwable e) {
               // Do nothing
            }    
            
            /** **************************************** 
             * Restore backup data
             */            
            do {
               // Record 0 was the header. Numbering continues from 1, in the order the backup sent
               // them.
               pos = receiveRecord(control, encryptor, wait, 
                     buffer, pos, recNo);
               recNo++;
               sLine = parseValue(buffer);
               Object obj = null;
               // A record with no '=', an empty key or a blank value ends the restore quietly,
               // just like the end of data.
               if (sLine == null) {
                  break;
               } else if (matchesPrefix(buffer, "ctrl_rec")) {
                  // Each record opens and closes its own store. Records whose prefix matches none
                  // of these are skipped.
                  recordCtrl = new RecordControl(safe);
                  try {
                     // Restore one record
                     obj = RecordControl.deserialize(sLine);
                     recordCtrl.insert((EntryData) obj);
                  } catch (final DataException e) {
                     errorCount++;
                  }
                  recordCtrl.closeStore();
                  // Only a DataException is counted, and the loop stops at the first one, so
                  // errorCount is at most 1. Other exceptions go straight to the outer catch.
                  if (errorCount > 0) {
                     break;
                  }
               } else if (matchesPrefix(buffer, "dat_rec")) {
                  database = new RecordDatabase(safe, safe.getPassword());
                  try {
                     // Restore one record
                     r = (RecordEntry) RecordDatabase.
                     parseRecord(sLine);
                     database.insert(r);
                  } catch (final DataException e) {
                     errorCount++;
                  }
                  database.closeStore();
                  if (errorCount > 0) {
                     break;
                  }
               } else if (matchesPrefix(buffer, "fld_rec")) {
                  fields = new FieldStore(safe);
                  try {
                     // Restore one record
                     fd = (ProfileOptions) FieldStore.
                     parseRecord(sLine);
                     fields.insert(fd);
                  } catch (final DataException e) {
                     errorCount++;
                  }
                  fields.closeStore();
                  if (errorCount > 0) {
                     break;
                  }
               } else if (matchesPrefix(buffer, "frm_rec")) {
                  forms = new FormStore(safe);
                  try {
                     // Restore one record
                     form = (TableInfo) FormStore.
                     parseRecord(sLine);
                     forms.insert(form);
                  } catch (final DataException e) {
                     errorCount++;
                  }
                  forms.closeStore();
                  if (errorCount > 0) {
                     break;
                  }
               } else if (matchesPrefix(buffer, "ctg_rec")) {
                  categories = new CategoryStore(safe);
                  try {
                     // Restore one record
                     category = (DataRecord) CategoryStore.
                     parseRecord(sLine);
                     categories.insert(category);
                  } catch (final DataException e) {
                     errorCount++;
                  }
                  categories.closeStore();
                  if (errorCount > 0) {
                     break;
                  }
               } else if (matchesPrefix(buffer, "prf_rec")) {                  
                  profile = new ProfileStore(safe);
                  try {
                     // Restore one record
                     p = (ProfileRecord) ProfileStore.
                     deserialize(sLine);
                     profile.insert(p);
                  } catch (final DataException e) {
                     errorCount++;
                  }
                  profile.closeStore();
                  if (errorCount > 0) {
                     break;
                  }
               }
               // Checked after the record is processed, because the last record can arrive in the
               // same response as the end mark.
               if (pos == -1) {
                  break;
               } else {
                  safe.getControl().touch();
               }
            } while (true);
            // A record that could not be restored fails the restore
            if (errorCount > 0) {
               throw new Exception(safe.getProperty("errInvalidCopy"));
            }
            restoring = false;
            System.gc();
         // Reached by fall-through after a successful restore; it only breaks.
         default:
            break;
         } // End switch
         
      } catch (final Throwable t) {
         success = false;
         safe.getControl().touch();
         showResult(false, errorCount);
         if (wait != null) {
            wait.returnToOwner();
         }
         return success;
      }

      safe.getControl().touch();
      showResult(true, errorCount);
      if (wait != null) {
         wait.returnToOwner();
      } 
      
      return success;
   }
}
