package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import root.DSafe;

/** 
 * About form. Contains the application copyright.
 */
public final class AboutForm extends BaseForm {

   /** 
    * Creates a new about form . 
    * @param safe         Main application class
    * @param previous     Parent displayable
    */
   public AboutForm(final DSafe safe, 
         final Displayable previous) {
      // The title starts with a space before the application name.
      super(safe, previous, null,
            " " + safe.getProperty("MIDlet-Name") + " - " + 
            safe.getProperty("mnuAbout"));
      initForm();
   }

   /** 
    * Initializes the UI elements of this Form. 
    * @return success or failure
    */
   public final boolean initForm() {
      super.initForm();
      clearForm();
      try {
         // A missing or unreadable logo is only logged, so the form is still built with all its
         // text items.
         super.append(Image.createImage("/images/mixar.png"));
      } catch (IOException e) {
         e.printStackTrace();
      }
      appendItem(new StringItem(safe.getProperty("MIDlet-Name") + " - " + 
            safe.getProperty("version") + 
            safe.getProperty("MIDlet-Version"), ""));
      appendItem(new StringItem(safe.getProperty(
            "MIDlet-Description"), ""));
      appendItem(new StringItem(safe.getProperty("copyright") + " " +
            safe.getProperty("MIDlet-Vendor"), "") );
      appendItem(new StringItem(safe.getProperty("rights"), ""));
      appendItem(new StringItem(safe.getProperty("url"), ""));      
      String key = null;
      key = StringUtil.nullToEmpty(safe.getControl().
                  profile.text).
            trim();
      if (!safe.getControl().hasName()) {
         key = safe.getProperty("actNoKey");
      }
      // Holds the trimmed profile text, or the "actNoKey" text when the control reports no name; a
      // null profile text becomes an empty line.
      appendItem(new StringItem(key, ""));      
      cmdBack = new Command(safe.getProperty("backCmd"),
            Command.BACK, 1);
      addCommand(cmdBack);
      return true;
   }

   /** 
    * Whenever a UI event occurs, this activity will be notified.
    */
   public final void commandAction(final Command c, 
         final Displayable d) {
      dispatchCommand(c, false);
   }
}
