/*
 * Holds the session's profile record, loaded from RecordControl, and stamps it with the time of
 * the last activity. The constructor schedules this object with TaskScheduler. onTimer then sends
 * the MIDlet back to its login screen after the idle limit, but only while loggedIn is true, which
 * the constructor leaves false.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import root.DSafe;

public final class SessionControl extends BaseForm {
   public RecordControl controlStore = null;
   public EntryData profile = null;
   public boolean loggedIn = true;

   public SessionControl(DSafe safe, Displayable disp) {
      super(safe, disp, null, " " + safe.getProperty("MIDlet-Name"));

      try {
         this.controlStore = new RecordControl(super.safe);
         this.profile = new EntryData();
         this.loadProfile();
      } catch (DataException ex) {
         MessageAlertForm form = MessageAlertForm.getInstance();
         // If loading fails, an alert is shown and cleanup closes the store and drops the profile,
         // so later calls must cope with a null profile.
         form.show(safe, null, ex.getMessage(), super.displayable);
         this.cleanup();
      }

      this.touch();
      this.loggedIn = false;
      TaskScheduler.getInstance().schedule(this, false, 50, 0);
   }

   public final void commandAction(Command cmd, Displayable disp) {
   }

   public final void cleanup() {
      if(this.controlStore != null) {
         this.controlStore.closeStore();
      }

      this.profile = null;
      super.cleanup();
   }

   public final boolean saveProfile(EntryData profile, boolean update) {
      boolean flag = true;

      try {
         if(update) {
            // With update true the profile is inserted as a new row and then reloaded, which
            // copies the stored record id back onto the caller's object.
            this.controlStore.insert(profile);
            this.loadProfile();
            profile.recordId = this.profile.recordId;
         } else {
            // Otherwise an existing row is overwritten, and its id is looked up first when the
            // caller's object has none.
            if(profile.recordId == 0) {
               this.loadProfile();
               profile.recordId = this.profile.recordId;
            }

            this.controlStore.update(profile);
         }

         this.profile = profile;
         this.touch();
      } catch (DataException ex) {
         flag = false;
         MessageAlertForm form = MessageAlertForm.getInstance();
         // On failure the alert returns to this form and false is returned.
         form.show(super.safe, null, ex.getMessage(), this);
      }

      return flag;
   }

   public final int nextCategoryId(RecordStoreAccess access) {
      return RecordControl.updateMaxA(this.profile, access);
   }

   public final int nextFormId(RecordStoreAccess access) {
      return RecordControl.updateMaxB(this.profile, access);
   }

   public final int nextRecordNumber(RecordStoreAccess item) {
      return RecordControl.updateMaxC(this.profile, item);
   }

   public final void touch() {
      if(this.profile != null) {
         this.profile.timestamp = System.currentTimeMillis();
      }

   }

   public final boolean hasName() {
      boolean flag = true;
      Object profileDeleted = null;
      String text = this.profile == null?"":StringUtil.nullToEmpty(this.profile.text).trim();
      // A literal "null" text counts as no name.
      if(text.equals("") || text.equals("null")) {
         flag = false;
      }

      return flag;
   }

   private void loadProfile() throws DataException {
      this.profile = (EntryData)this.controlStore.findFirst(this.profile);
   }

   // shows the login screen after ten minutes without activity
   private void checkTimeout() {
      if(System.currentTimeMillis() - this.profile.timestamp > 600000L) {
         super.safe.showLogin();
      }

      Thread.yield();
   }

   public final boolean onTimer() {
      boolean flag = true;
      if(this.loggedIn) {
         this.checkTimeout();
      }

      // Always returns true.
      return flag;
   }
}
