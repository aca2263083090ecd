/*
 * Shows a message on one shared form that carries a single OK command and a title made of the app
 * name and a text chosen by the alert type. Each showWithExit call clears the form, stores the
 * MIDlet, return screen and exit choice, and makes the form current; commandAction then either
 * destroys the MIDlet or goes back to the stored screen. Because there is a single instance, each
 * call replaces the state of the one before.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import root.DSafe;

public final class MessageAlertForm extends BaseForm2 implements CommandListener {

   private Displayable returnScreen = null;
   private MIDlet midlet = null;
   private static final MessageAlertForm instance = new MessageAlertForm();
   private Command okCommand = null;
   private boolean exitOnOk = false;

   private MessageAlertForm() {
      super(".");
   }

   public static MessageAlertForm getInstance() {
      return instance;
   }

   /**
    * Returns to returnScreen on OK and never exits.
    */
   public final void show(MIDlet midlet, AlertType alertType, String text,
         Displayable returnScreen) {
      this.showWithExit(midlet, alertType, text, returnScreen, false);
   }

   public final void showWithExit(MIDlet midlet, AlertType alertType, String text,
         Displayable returnScreen, boolean exit) {
      String title = null;
      // A null type is titled as a warning; an error, for example, gets the MIDlet-Name property,
      // " - " and the error text.
      if (alertType == null || alertType == AlertType.WARNING) {
         title = ((DSafe) midlet).getProperty("warning");
      } else if (alertType == AlertType.INFO) {
         title = ((DSafe) midlet).getProperty("info");
      } else if (alertType == AlertType.ERROR) {
         title = ((DSafe) midlet).getProperty("error");
      } else if (alertType == AlertType.CONFIRMATION) {
         title = ((DSafe) midlet).getProperty("confirmation");
      }

      title = ((DSafe) midlet).getProperty("MIDlet-Name") + " - " + title;

      // clear form
      while (size() > 0) {
         try {
            delete(0);
         } catch (Throwable t) {

         }
      }

      // The old command is dropped and built again, so its label comes from the MIDlet of this
      // call.
      if (okCommand != null) {
         try {
            removeCommand(okCommand);
         } catch (Throwable t) {

         }
         okCommand = null;
      }

      if (text == null)
         text = "";

      MessageAlertForm.getInstance().returnScreen = returnScreen;
      MessageAlertForm.getInstance().midlet = midlet;

      this.exitOnOk = exit;

      MessageAlertForm.getInstance().setTitle(title);
      // The text goes into the item's label, with empty content.
      appendItem(new StringItem(text, ""));

      if (okCommand == null) {
         okCommand = new Command(((DSafe) midlet).getProperty("okCmd"),
               Command.SCREEN, 1);
         addCommand(okCommand);
         setCommandListener(MessageAlertForm.getInstance());
      }

      Display.getDisplay(midlet).setCurrent(MessageAlertForm.getInstance());
   }

   /**
    * OK is the only command added; with exitOnOk the MIDlet is destroyed, otherwise a null
    * returnScreen leaves this form showing.
    */
   public final void commandAction(Command c, Displayable d) {
      if (this.exitOnOk) {
         ((DSafe) midlet).destroyApp(true);
      } else if (returnScreen != null) {
         BaseForm2.show(midlet, returnScreen);
      }
   }

}
