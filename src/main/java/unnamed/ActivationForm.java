/*
 * Shows a registration form and checks the activation key the user types against a key derived
 * from the other entries. initForm builds the company, person, date, serial and key fields plus
 * the back and save commands. On save, commandAction joins the app name and those fields, hashes
 * the result with Sha1Hash and turns the hex digest into a number with Sha1Hash.checksum. Only
 * when the key field equals that number is it stored in the control's profile, after which the
 * main menu behind the form is rebuilt and shown. Every other command goes to the base dispatcher.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import root.DSafe;

public final class ActivationForm extends BaseForm
{

    private TextFieldEntry companyField;
    private TextFieldEntry personField;
    private TextFieldEntry serialField;
    private TextFieldEntry keyField;
    private DateTextField dateField;

    public ActivationForm(DSafe app, Displayable backForm)
    {
        super(app, backForm, null, app.getProperty("MIDlet-Name") + " - " + app.getProperty("mnuRegistry"));

        this.companyField = null;
        this.personField = null;
        this.serialField = null;
        this.keyField = null;
        this.dateField = null;

        // Any throwable raised while building the fields is shown as a message over
        // this.displayable, and cleanup then tears down the partly built form.
        try
        {
            this.initForm();
        }
        catch (Throwable e)
        {
            MessageAlertForm.getInstance().show(app, null, e.getMessage(), this.displayable);
            this.cleanup();
        }
    }

    public final boolean initForm()
    {
        boolean result;
        DateFormatter df;

        super.initForm();

        this.clearForm();

        this.companyField = new TextFieldEntry(this.safe.getProperty("actCompany"), "", 40, TextField.INITIAL_CAPS_WORD);
        this.append(this.companyField);
        this.safe.getDisplay().setCurrentItem(this.companyField);

        this.personField = new TextFieldEntry(this.safe.getProperty("actPerson"), "", 30, TextField.INITIAL_CAPS_WORD);
        this.append(this.personField);

        this.dateField = new DateTextField(this.safe.getProperty("actDate"), DateField.DATE);

        df = new DateFormatter();
        this.dateField.setDate(new Date());
        this.append(this.dateField);

        this.serialField = new TextFieldEntry(this.safe.getProperty("actSN"), "", 6, TextField.NUMERIC);
        this.append(this.serialField);

        // The key field takes up to 20 digits, and the expected key is always 15 digits long: five
        // three-digit group sums from checksum.
        this.keyField = new TextFieldEntry(this.safe.getProperty("actKey"), "", 20, TextField.NUMERIC);
        this.append(this.keyField);

        this.cmdBack = new Command(this.safe.getProperty("backCmd"), Command.BACK, 1);
        this.addCommand(this.cmdBack);
        this.cmdOk = new Command(this.safe.getProperty("saveCmd"), Command.SCREEN, 1);
        this.addCommand(this.cmdOk);

        result = true;
        return (result);
    }

    public final void commandAction(Command c, Displayable s)
    {
        boolean processed;

        processed = false;

        if (c == this.cmdOk)
        {
            // Upper-casing the name fields and removing every space make the key ignore case and
            // spacing there. For example, company 'ab c' and person 'd e' give 'ABCDE' after the
            // app-name prefix. The date and serial are used as typed.
            String actKeyPs = this.safe.getProperty("MIDlet-Name").toUpperCase() + "-" + ((TextField) this.companyField).getString().trim().toUpperCase() + ((TextField) this.personField).getString().trim().toUpperCase() + this.dateField.getString().trim() + ((TextField) this.serialField).getString().trim();
            actKeyPs = StringUtil.removeAll(actKeyPs, " ");
            Sha1Hash sh = new Sha1Hash();
            actKeyPs = sh.hash(actKeyPs);
            // The hex digest is five space-separated groups of eight characters, and checksum
            // joins the character-code sum of each group into one decimal number.
            String checksum = String.valueOf(Sha1Hash.checksum(actKeyPs));
            // The typed key gets the same upper-casing and space removal before the plain string
            // comparison, so spaces typed between digits do not matter.
            actKeyPs = ((TextField) this.keyField).getString().trim().toUpperCase();
            actKeyPs = StringUtil.removeAll(actKeyPs, " ");
            if (!actKeyPs.equals(checksum))
            {
                MessageAlertForm.getInstance().show(this.safe, AlertType.ERROR, this.safe.getProperty("errInvalidActKey"), this);
                processed = true;
            }
            else
            {
                // The saved entry keeps the profile's record id and last-id values, and only its
                // text becomes the checksum.
                EntryData ed = new EntryData();
                ed.text = checksum;
                ed.lastIdA = this.safe.getControl().profile.lastIdA;
                ed.lastIdC = this.safe.getControl().profile.lastIdC;
                ed.lastIdB = this.safe.getControl().profile.lastIdB;
                ed.recordId = this.safe.getControl().profile.recordId;
                if (this.safe.getControl().saveProfile(ed, false))
                {
                    MessageAlertForm.getInstance().show(this.safe, AlertType.CONFIRMATION, StringUtil.replace(this.safe.getProperty("opConfirmation"), "{OP}", this.safe.getProperty("opUpdate")), this.displayable);
                    // The screen behind this form must be a MainMenu at this point, or the cast
                    // fails. Its last menu entry is deleted and the menu rebuilt before it is
                    // shown again.
                    MainMenu mm = (MainMenu) this.displayable;
                    mm.menuList.delete(mm.menuList.size() - 1);
                    mm.initForm();
                    BaseForm2.show(this.safe, this.displayable);
                    processed = true;
                }
            }

        }

        // A failed save leaves processed false, so the OK command also falls through to the
        // default dispatch, as do back and all other commands.
        if (!processed)
        {
            this.dispatchCommandTo(c, s, false);
        }

    }
}
