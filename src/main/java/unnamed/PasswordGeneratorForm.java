/*
 * Generates a random password of a chosen length from chosen character sets, and can write it into
 * one of a list of target text fields. initForm builds the setup screen; with targets, the
 * selected field's maximum size and input constraints preset the length and sets, and an item
 * listener reloads them when the choice changes. The generate command runs generatePassword and
 * shows the result through showPassword, whose OK command either rebuilds the setup screen or
 * stores the password in the chosen field and leaves. The anonymous listener reaches the form's
 * state through the static accessors at the end.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import root.DSafe;

public final class PasswordGeneratorForm extends BaseForm {

   private ChoiceGroup fieldGroup;
   private TextField sizeField = null;
   private ChoiceGroup flagsGroup = null;

   /**
    * Entries are cast to TextField wherever they are used; null means standalone mode with no
    * target list.
    */
   private FieldEntry[] embeddedFields;
   /**
    * Index of the target in embeddedFields; it survives rebuilds of the form.
    */
   private int selectedFieldIndex;
   private String generatedPassword = null;

   /**
    * Start values for the size field and the flags; a zero length becomes 5 in initForm.
    */
   private int passwordLength;
   private boolean lowerLetters, upperLetters, numbers, specialChars;

   public PasswordGeneratorForm(DSafe midlet, Displayable returnScreen) {
      this(midlet, returnScreen, null);
   }

   public PasswordGeneratorForm(DSafe midlet, Displayable returnScreen,
         FieldEntry[] embeddedFields) {
      super(midlet, returnScreen, null, " " + midlet.getProperty("MIDlet-Name")
            + " - " + midlet.getProperty("mnuGenPwd"));

      // A failure while building the form shows its message and calls cleanup.
      try {

         // show form (see: initForm())
         this.embeddedFields = embeddedFields;
         selectedFieldIndex = 0;
         initForm();

      } catch (Throwable t) {
         MessageAlertForm.getInstance()
               .show(midlet, null, t.getMessage(), displayable);
         cleanup();
      }

   }

   public final PasswordGeneratorForm self() {
      return this;
   }

   /**
    * Builds the setup screen and always returns true. In standalone mode the typed size and ticked
    * flags of the previous screen carry over; with targets they are reset from the selected field.
    */
   public final boolean initForm() {
      
      clearForm();
      super.initForm();

      if (embeddedFields != null) {
         fieldGroup = new ChoiceGroup(safe.getProperty("embeddedFields"),
               ChoiceGroup.EXCLUSIVE);
         
         for (int i = 0; i < embeddedFields.length; i++) {
            
            TextField field = (TextField) embeddedFields[i];
            
            // Null entries add no choice.
            if (field != null) {
               fieldGroup.append(embeddedFields[i].getFallback(), null);
            }
         }
         append(fieldGroup);
         fieldGroup.setSelectedIndex(selectedFieldIndex, true);

         TextField field = (TextField) embeddedFields[selectedFieldIndex];
         // A NUMERIC field turns on digits only; because TextField.ANY is 0 the ANY test always
         // holds, so every other field turns on lower and upper letters. Special characters start
         // off.
         passwordLength = field.getMaxSize();
         numbers = (field.getConstraints() & TextField.NUMERIC) == TextField.NUMERIC;
         lowerLetters = !numbers && (field.getConstraints() & TextField.ANY) == TextField.ANY;
         upperLetters = !numbers && (field.getConstraints() & TextField.ANY) == TextField.ANY;
         specialChars = false;

         // Nulling these makes the code below take the presets instead of the previous screen's
         // entries.
         flagsGroup = null;
         sizeField = null;
      }

      // Standalone mode has no field to copy from, and a zero maximum size falls back here too.
      if (passwordLength == 0) {
         passwordLength = 5;
      }

      // Three numeric digits allow lengths up to 999.
      sizeField = new TextField(safe.getProperty("size"),
            (sizeField != null) ? sizeField.getString() : String
                  .valueOf(passwordLength), 3, TextField.NUMERIC);
      append(sizeField);

      if (embeddedFields == null) {
         safe.getDisplay().setCurrentItem(sizeField);
      }

      boolean[] selectedFlags = new boolean[4];

      // On the first standalone build all four flags are false, which generatePassword turns into
      // lowercase only.
      if (flagsGroup == null) {
         selectedFlags[0] = lowerLetters;
         selectedFlags[1] = upperLetters;
         selectedFlags[2] = numbers;
         selectedFlags[3] = specialChars;
      } else {
         flagsGroup.getSelectedFlags(selectedFlags);
      }

      flagsGroup = new ChoiceGroup(safe.getProperty("flags"),
            ChoiceGroup.MULTIPLE);
      flagsGroup.append(safe.getProperty("lowerLetters"), null);
      flagsGroup.append(safe.getProperty("upperLetters"), null);
      flagsGroup.append(safe.getProperty("numbers"), null);
      flagsGroup.append(safe.getProperty("specialChars"), null);

      flagsGroup.setSelectedFlags(selectedFlags);
      append(flagsGroup);
      
      // Choosing another target loads its presets into the size field and flags, then shows this
      // form again.
      setItemStateListener(new ItemStateListener() {
         private final PasswordGeneratorForm form;
         {
            this.form = PasswordGeneratorForm.this;
         }
         public void itemStateChanged(Item item) {

            if (item.equals(PasswordGeneratorForm.getFieldGroup(form))) {
               PasswordGeneratorForm.setSelectedFieldIndex(form,
                     ((ChoiceGroup) item).getSelectedIndex());
               TextField field = (TextField) PasswordGeneratorForm.getEmbeddedFields(
                     form)[((ChoiceGroup) item).getSelectedIndex()];
               PasswordGeneratorForm.setPasswordLength(form, field.getMaxSize());
               PasswordGeneratorForm.setNumbers(form,
                     (field.getConstraints() & TextField.NUMERIC) == TextField.NUMERIC);
               PasswordGeneratorForm.setLowerLetters(form,
                     !PasswordGeneratorForm.isNumbers(form)
                           && (field.getConstraints() & TextField.ANY) == TextField.ANY);
               PasswordGeneratorForm.setUpperLetters(form,
                     !PasswordGeneratorForm.isNumbers(form)
                           && (field.getConstraints() & TextField.ANY) == TextField.ANY);
               PasswordGeneratorForm.setSpecialChars(form, false);
               PasswordGeneratorForm.getSizeField(form).setString(
                     String.valueOf(PasswordGeneratorForm.getPasswordLength(form)));

               boolean[] selectedFlags = new boolean[4];
               selectedFlags[0] = PasswordGeneratorForm.isLowerLetters(form);
               selectedFlags[1] = PasswordGeneratorForm.isUpperLetters(form);
               selectedFlags[2] = PasswordGeneratorForm.isNumbers(form);
               selectedFlags[3] = PasswordGeneratorForm.isSpecialChars(form);
               PasswordGeneratorForm.getFlagsGroup(form).setSelectedFlags(
                     selectedFlags);
               PasswordGeneratorForm.showAlert(form, safe, form.self());
            }
         }
      });

      cmdBack = new Command(safe.getProperty("backCmd"), Command.BACK, 1);
      addCommand(cmdBack);
      cmdOk = new Command(safe.getProperty("generateCmd"), Command.SCREEN, 1);
      addCommand(cmdOk);

      return true;
   }

   /**
    * Replaces the setup items with the generated password and an OK command that commandAction
    * handles as cmdMenu.
    */
   private boolean showPassword() {
      super.initForm();
      clearForm();

      StringItem passwordItem = new StringItem(
            new StringBuffer().append(safe.getProperty("pwd")).append(":")
                  .toString(), generatedPassword);
      appendItem(passwordItem);
      cmdMenu = new Command(safe.getProperty("okCmd"), Command.SCREEN, 1);
      addCommand(cmdMenu);

      return true;
   }

   /**
    * cmdOk generates and stays on this form; cmdMenu either rebuilds the setup screen or writes
    * the password into the selected target and returns to displayable; any other command, such as
    * Back, passes a null return screen.
    */
   public final void commandAction(Command c, Displayable d) {

      Displayable returnScreen = null;
      if (c == cmdOk) {
         returnScreen = this;

         // generate password
         boolean[] selectedFlags = new boolean[4];

         // selected character sets
         flagsGroup.getSelectedFlags(selectedFlags);
         // Only an empty size is caught here, as the NUMERIC field keeps out letters; "{F}" in the
         // message is replaced by the size label.
         if (sizeField.getString().trim().equals("")) {
            MessageAlertForm.getInstance().show(safe, null, StringUtil.replace(
                  safe.getProperty("errRequired"), "{F}", safe.getProperty("size")), this);
            return;
         }
         generatedPassword = this.generatePassword((Integer
               .parseInt(sizeField.getString())), selectedFlags[0],//lower
               selectedFlags[1],//upper
               selectedFlags[2], //number
               selectedFlags[3]);//special
         showPassword();

      } else if (c == cmdMenu) {
         if (embeddedFields == null) {
            returnScreen = this;
            initForm();
         } else {
            // TextField.setString throws IllegalArgumentException when the text exceeds the
            // field's maximum size or breaks its constraints; the alert names the field and
            // returns to displayable.
            try {
               ((TextField) embeddedFields[selectedFieldIndex])
                     .setString(generatedPassword);
            } catch (Throwable t) {
               MessageAlertForm.getInstance().show(safe, null, StringUtil.replace(
                     safe.getProperty("errInvalid"), "{F}",
                     embeddedFields[selectedFieldIndex].getFallback()), displayable);
               return;
            }

            returnScreen = displayable;
         }
      }

      super.dispatchCommandTo(c, returnScreen, false);
   }

   /**
    * Builds passwordSize characters, each from a randomly drawn enabled set, and rebuilds the
    * whole password until every enabled set occurs; when passwordSize is below the number of
    * enabled sets the first result is kept. Example: size 2 with lowercase and digits rejects "ab"
    * and keeps "a7".
    */
   private static String generatePassword(int passwordSize,
         boolean addLowerLetters, boolean addUpperLetters,
         boolean addNumbers, boolean addSpecialChars) {

      int seq = -1;
      int index = 0;
      String seqElement = null;
      String lowerLettersSet = "abcdefghijklmnopqrstuvwxyz";
      String upperLettersSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      String numbersSet = "0123456789";
      String specialCharsSet = ".,-!?@:/&\";'^~|%$#=+*()[]{}";

      // Seeded from the clock, so two calls in the same millisecond give the same password.
      Random random = new Random(System.currentTimeMillis());
      String s = "";
      boolean valid = false;
      int set;
      // a password shorter than the number of chosen sets can't hold each of them
      int sets = (addLowerLetters ? 1 : 0) + (addUpperLetters ? 1 : 0)
            + (addNumbers ? 1 : 0) + (addSpecialChars ? 1 : 0);

      do {
         s = "";

         // true when an enabled character set is missing
         boolean setMissing = false;

         for (int i = 0; i < passwordSize; i++) {
            boolean found = false;

            do {
               // nextInt() % 4 ranges from -3 to 3; negative values and disabled sets match no
               // branch, so the draw repeats until an enabled set comes up.
               set = random.nextInt() % 4;
               if (set == 0 && addLowerLetters) {
                  seq = 0;
                  found = true;
               } else if (set == 1 && addUpperLetters) {
                  seq = 1;
                  found = true;
               } else if (set == 2 && addNumbers) {
                  seq = 2;
                  found = true;
               } else if (set == 3 && addSpecialChars) {
                  seq = 3;
                  found = true;
               } else {
                  // With no set enabled lowercase is switched on, so the check below then requires
                  // a lowercase letter.
                  if (!addLowerLetters && !addUpperLetters && !addNumbers
                        && !addSpecialChars) {
                     addLowerLetters = true;
                     seq = 0;
                     found = true;
                  }
               }
               // Gives other threads a chance to run during the retry loops.
               Thread.yield();
            } while (!found);

            // The character within the set is picked by remainder, e.g. 53 % 26 = 1 picks 'b'.
            index = Math.abs(random.nextInt());
            switch (seq) {
            case 0:
               seqElement = "" + lowerLettersSet.charAt(index % 26);
               break;
            case 1:
               seqElement = "" + upperLettersSet.charAt(index % 26);
               break;
            case 2:
               seqElement = "" + numbersSet.charAt(index % 10);
               break;
            case 3:
               seqElement = "" + specialCharsSet.charAt(index % specialCharsSet.length());
               break;
            default:
               seqElement = "" + lowerLettersSet.charAt(index % 26);
            }
            s += seqElement;
         }

         // check
         if (addLowerLetters) {
            // Each check scans for one character of its set; setMissing ends true only when none
            // is found, and a missing set skips the later checks.
            for (int i = 0; i < s.length(); i++) {
               int pos = lowerLettersSet.indexOf(s.substring(i, i + 1));
               if (pos >= 0) {
                  setMissing = false;
                  break;
               } else {
                  setMissing = true;
               }
            }
         }
         if (!setMissing && addUpperLetters) {
            for (int i = 0; i < s.length(); i++) {
               int pos = upperLettersSet.indexOf(s.substring(i, i + 1));
               if (pos >= 0) {
                  setMissing = false;
                  break;
               } else {
                  setMissing = true;
               }
            }
         }
         if (!setMissing && addNumbers) {
            for (int i = 0; i < s.length(); i++) {
               int pos = numbersSet.indexOf(s.substring(i, i + 1));
               if (pos >= 0) {
                  setMissing = false;
                  break;
               } else {
                  setMissing = true;
               }
            }
         }
         if (!setMissing && addSpecialChars) {
            for (int i = 0; i < s.length(); i++) {
               int pos = specialCharsSet.indexOf(s.substring(i, i + 1));
               if (pos >= 0) {
                  setMissing = false;
                  break;
               } else {
                  setMissing = true;
               }
            }
         }

         // Example: size 1 with lowercase and digits gives sets = 2, so a single character is kept
         // though one set can't appear; size 0 yields "" at once, as no check loop runs.
         valid = !setMissing || passwordSize < sets;

         Thread.yield();

      } while (!valid);

      return s;
   }

   public final void cleanup() {
      super.cleanup();
      // Removing the listener after the base cleanup stops field choices from reaching this form.
      setItemStateListener(null);
   }

   // / ////////////////////////// SYNTHETIC METHODS USED FOR INNER CLASS
   // ACCESS /////////////////////////////

   public static ChoiceGroup getFieldGroup(PasswordGeneratorForm form) {
      // Static accessors for the anonymous listener in initForm; each setter returns the value it
      // stored.
      return form.fieldGroup;
   }

   public static FieldEntry[] getEmbeddedFields(PasswordGeneratorForm form) {
      return form.embeddedFields;
   }

   public static int setSelectedFieldIndex(PasswordGeneratorForm form, int index) {
      return form.selectedFieldIndex = index;
   }

   public static int setPasswordLength(PasswordGeneratorForm form, int length) {
      return form.passwordLength = length;
   }

   public static boolean setNumbers(PasswordGeneratorForm form, boolean value) {
      return form.numbers = value;
   }

   public static boolean setLowerLetters(PasswordGeneratorForm form, boolean value) {
      return form.lowerLetters = value;
   }

   public static boolean isNumbers(PasswordGeneratorForm form) {
      return form.numbers;
   }

   public static boolean setUpperLetters(PasswordGeneratorForm form, boolean value) {
      return form.upperLetters = value;
   }

   public static boolean setSpecialChars(PasswordGeneratorForm form, boolean value) {
      return form.specialChars = value;
   }

   public static int getPasswordLength(PasswordGeneratorForm form) {
      return form.passwordLength;
   }

   public static TextField getSizeField(PasswordGeneratorForm form) {
      return form.sizeField;
   }

   public static boolean isLowerLetters(PasswordGeneratorForm form) {
      return form.lowerLetters;
   }

   public static boolean isUpperLetters(PasswordGeneratorForm form) {
      return form.upperLetters;
   }

   public static boolean isSpecialChars(PasswordGeneratorForm form) {
      return form.specialChars;
   }

   public static ChoiceGroup getFlagsGroup(PasswordGeneratorForm form) {
      return form.flagsGroup;
   }

   public static void showAlert(PasswordGeneratorForm form, MIDlet midlet,
         Displayable next) {

      // form is not used; the call only makes next the current screen.
      BaseForm2.show(midlet, next);
   }
}
