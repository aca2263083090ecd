/*
 * Lets the user list, insert, edit, delete and move the records of one form in a record database
 * opened with the safe's password. initForm builds the list screen from the form's key fields.
 * commandAction handles each command: it switches mode and rebuilds the screen through the insert,
 * edit, delete-confirm and move builders. Saving, deleting and rebuilding the list happen in
 * onCheck, which takes the WaitScreen started from commandAction and chooses saveRecords, delete
 * or initForm by mode. State shared across calls is mode, records (paired by position with
 * fieldItems when saving), fieldDefs (loaded once) and listLabels (cached until a save or delete
 * clears it).
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import root.DSafe;

public final class RecordEditor extends BaseForm {

  /**
   * Screen states kept in mode; commandAction and onCheck both choose their work by this value.
   */
  private static final int MODE_LIST = 0;
  private static final int MODE_INS = 1;
  private static final int MODE_EDIT = 2;
  private static final int MODE_DEL = 3;
  private static final int MODE_MOVE = 5;

  /**
   * Field type codes as found in a definition's type; type 0 and any code not listed here are
   * treated as plain text.
   */
  private static final int OFFSET_INT = 1;
  private static final int OFFSET_DATE = 2;
  private static final int OFFSET_TIME = 3;
  private static final int OFFSET_DECIMAL = 4;
  private static final int OFFSET_TIMESTAMP = 5;

  // Marker constraints that ask for a date or time chooser instead of a text field.
  private static final int DATE_INPUT = 9998;
  private static final int TIME_INPUT = 9999;

  /**
   * Sizes a date or time field must have to be shown as a chooser, the lengths of a full date such
   * as dd/mm/yyyy and a full time such as hh:mm:ss.
   */
  private static final int DATE_LENGTH = 10;
  private static final int TIME_LENGTH = 8;

  /**
   * Read-only record field: on insert and edit it holds the record number alone, on move it holds
   * "number - text".
   */
  private TextField recordField = null;

  /**
   * Input items built by createFieldItem, paired by position with fieldDefs, or after a successful
   * move check with the target form's definitions.
   */
  private FieldEntry[] fieldItems = null;
  /**
   * Password text fields that a PasswordGeneratorForm may fill; sized by generatedCount and
   * reallocated on each list rebuild.
   */
  private FieldEntry[] generatedItems = null;
  /**
   * Number of password field definitions, counted in initForm while the key field lists are built.
   */
  private int generatedCount = 0;

  private KeyedChoiceGroup listField = null;

  private RecordDatabase dataStore = null;

  private RecordEntry currentRecord = null;
  /**
   * Rows of the record being edited, deleted or moved, or new rows on insert; when saving, row j
   * takes the value of field item j.
   */
  private RecordEntry[] records = null;
  private Displayable parentScreen = null;

  /**
   * One of the MODE_ constants, set by the builder of the current screen.
   */
  private int mode;

  private KeyedChoiceGroup categoryGroup = null;

  private KeyedChoiceGroup formGroup = null;

  /**
   * Cached list labels; null makes initForm search the store again.
   */
  private String[] listLabels;

  /**
   * Supplies currentEntry and categoryChooser, from which the screens take the form's ids, names
   * and icons.
   */
  public FormEditor navigator = null;

  /**
   * Definitions of the current form's fields, loaded on the first initForm call and reused
   * afterwards.
   */
  private ProfileOptions[] fieldDefs = null;

  /**
   * Field orders, as strings, of the key fields shown in the list, and of those key fields that
   * are also masked; a null keyFieldIds means both lists must be rebuilt.
   */
  private String[] keyFieldIds = null;
  private String[] maskedFieldIds = new String[0];

  private PasswordGeneratorForm pwdGenerator = null;

  private Command genPwdCmd = null;
  private Command moveCmd = null;

  /**
   * Whether the form being built has a password field, which decides if the generate command is
   * added.
   */
  private boolean hasGenerate = false;

  /**
   * Opens the record database with the safe's password and creates the navigator over the initial
   * displayable; any failure is shown in an alert and cleanup releases what was opened.
   */
  public RecordEditor(DSafe safe, Displayable parentScreen) {
    super(safe, parentScreen, null, " ");

    try {
      this.parentScreen = parentScreen;
      dataStore = new RecordDatabase(super.safe, super.safe.getPassword());
      currentRecord = new RecordEntry();
      records = null;

      createNavigator(super.displayable);
    } catch (Throwable t) {
      MessageAlertForm.getInstance().show(safe, null, t.getMessage(),
          super.displayable);
      cleanup();
      return;
    }
  }

  /**
   * processed tells whether a command was fully handled here; otherwise it goes to
   * dispatchCommandTo with toCheck as the target screen. Work that needs the store (list rebuild,
   * save, delete) is not done inline but left to onCheck by starting the WaitScreen.
   */
  public final void commandAction(Command c, Displayable d) {
    boolean processed = false;
    Displayable toCheck = d;
    // Back from the list leaves the editor for parentScreen. Back from any other mode returns to
    // the list without clearing listLabels, so the cached labels are shown again.
    if (c == super.cmdBack) {
      switch (mode) {
        case MODE_LIST:
          super.displayable = parentScreen;
          cleanup();
          toCheck = this;
          break;
        case MODE_INS:
        case MODE_EDIT:
        case MODE_DEL:
        case MODE_MOVE:
          mode = MODE_LIST;
          WaitScreen.getInstance().start(this);
          processed = true;
          break;
        default:
      }
    } else if (c == super.cmdInsert) {
      // In the warning, {LF} is turned into line breaks and {URL} is replaced by the url property.
      if (isLimitExceeded()) {
        MessageAlertForm.getInstance().show(
            super.safe,
            AlertType.WARNING,
            StringUtil.replace(StringUtil.replace(super.safe.getProperty("limitExceeded"), "{LF}", "\n"),
            "{URL}",super.safe.getProperty("url")), this);
        processed = true;
      } else {
        showInsertForm();
      }
      toCheck = this;
    } else if (c == this.moveCmd) {
      showMoveForm(getSelectedRecordNumber(), getSelectedText());
      toCheck = this;
    } else if (c == super.cmdEdit) {
      showEditForm(getSelectedRecordNumber());
      toCheck = this;
    } else if (c == genPwdCmd) {
      try {
        // A generator left from an earlier request is cleaned up before a new one is made for the
        // current generatedItems.
        if (pwdGenerator != null) {
          pwdGenerator.cleanup();
          pwdGenerator = null;
        }
        // generatedCount counts password field definitions; without one there is nothing to fill,
        // so an error is shown instead.
        if (this.generatedCount > 0) {
          pwdGenerator = new PasswordGeneratorForm(super.safe, this,
              this.generatedItems);
          toCheck = pwdGenerator;
          // The generator is shown on its own while this editor stays the screen to return to.
          super.displayable = this;
          processed = true;
          BaseForm2.show(super.safe, toCheck);
        } else {
          MessageAlertForm.getInstance().show(super.safe, null,
              super.safe.getProperty("errNoPwd"), this);
          processed = true;
        }
      } catch (Throwable t) {
        toCheck = this;
      }
    } else if (c == super.cmdMenu) {
      if (mode == MODE_DEL) {
        WaitScreen.getInstance().start(this);
        processed = true;
        listLabels = null;
      }
    } else if (c == super.cmdOk) {
      if (mode == MODE_MOVE) {
        // In move mode, moveToForm checks the chosen target form and builds field items for it; a
        // false result leaves processed true, so nothing is saved. The selected key has its last
        // character dropped, so with labels built as "name - (12)" the key "12)" gives form 12.
        processed = !moveToForm(Integer.parseInt(this.formGroup.getSelectedValue().substring(0, this.formGroup.getSelectedValue().length() - 1)));
      }
      if (!processed) {
        int count = this.fieldItems.length;
        for (int j = 0; j < count; j++) {
          // On insert every row is rebuilt. On edit, only a row whose owner, item and group ids
          // are all zero is rebuilt, since it has no stored counterpart. A new row takes the form
          // id and field order from fieldDefs[j] and the record number from recordField, where
          // empty text means 0.
          if (mode == MODE_INS
              || mode == MODE_EDIT && records[j].ownerId == 0
              && records[j].itemId == 0 && records[j].groupId == 0) {
            records[j] = new RecordEntry();
            records[j].ownerId = this.fieldDefs[j].formId;
            records[j].itemId = this.fieldDefs[j].order;
            records[j].groupId = Integer.parseInt(StringUtil
                .defaultZero(this.recordField.getString()));
            // A recordId of -1 marks the row for insertion in saveRecords instead of an
            // update.
            records[j].recordId = -1;
          } else if (mode == MODE_MOVE) {
            // A moved row keeps its ids but gets the target form id as owner, so saveRecords
            // updates it in place.
            records[j].ownerId = Integer.parseInt(this.formGroup.getSelectedValue().substring(0, this.formGroup.getSelectedValue().length() - 1));
          }
          // A null field text leaves the row's previous value; otherwise the trimmed text is
          // stored.
          if (this.fieldItems[j].getString() != null) {
            records[j].value = this.fieldItems[j].getString().trim();
          }
          // Moved values are not validated again. In other modes the first failing field stops the
          // loop with its alert shown, and nothing is saved.
          if (mode != MODE_MOVE) {
            processed = !validateField(records[j]);
            if (processed) {
              break;
            }
          }
        }
        if (!processed) {
          WaitScreen.getInstance().start(this);
          processed = true;
          // Clearing listLabels makes initForm search the store again, so the list shows the
          // change.
          listLabels = null;
        }
      }
    } else if (c == super.cmdDelete) {
      showDeleteConfirm(getSelectedRecordNumber(), getSelectedText());
      toCheck = this;
    }
    if (!processed) {
      super.dispatchCommandTo(c, toCheck, false);
    }
  }

  /**
   * Returns true when the value passes the check for its field type; an empty value is an error
   * only for a required field, and an optional empty field is accepted.
   */
  private boolean validateField(Object o) {
    // fd is looked up by the row's itemId, which holds the field order.
    String msg = null;
    ProfileOptions fd = findFieldDef(((RecordEntry) o).itemId);
    // Three outcomes follow: a non-empty value is checked by its type, an empty optional value
    // passes unchecked, and an empty required value gives errRequired.
    if ((((RecordEntry) o).value != null && !((RecordEntry) o).value.equals(""))
        || !fd.required) {
      if (((RecordEntry) o).value != null && !((RecordEntry) o).value.equals("")) {
        // Type codes other than the five OFFSET values pass without a check, like plain text.
        switch (fd.type) {
          case OFFSET_INT: {
            if (!DecimalValidator.isLong(((RecordEntry) o).value)) {
              msg = StringUtil.replace(super.safe.getProperty("errInvalid"),
                  "{F}", fd.title);
            }
          }
            break;
          case OFFSET_DATE: {
            String date = ((RecordEntry) o).value;
            // A five character date has no year; the current year is added on the side the
            // locale pattern puts it, for example "31/12" becomes "31/12/" plus the four digit
            // year, and "12/31" under a year first pattern the year plus "/" before it.
            if (date.length() == 5 && DateFormatter
                .indexOfField("yyyy") == 0) {
              date = StringUtil.padString(String.valueOf(Calendar
                  .getInstance().get(Calendar.YEAR)), 4, "D", "0")
                  + DateFormatter.getDateSeparator() + date;
            } else if (date.length() == 5) {
              date += DateFormatter.getDateSeparator()
                  + StringUtil.padString(String.valueOf(Calendar.getInstance()
                      .get(Calendar.YEAR)), 4, "D", "0");
            }
            if (!DateFormatter.isValidDate(date)) {
              msg = StringUtil.replace(super.safe.getProperty("errInvalid"),
                  "{F}", fd.title);
            }
          }
            break;
          case OFFSET_TIME: {
            String time = ((RecordEntry) o).value;
            // A five character time is completed with the separator and "00" seconds, so "08:30"
            // is checked as "08:30:00" when the separator is a colon.
            if (time.length() == 5) {
              time += DateFormatter.getTimeSeparator() + "00";
            }
            if (!DateFormatter.isValidTime(time)) {
              msg = StringUtil.replace(super.safe.getProperty("errInvalid"),
                  "{F}", fd.title);
            }
          }
            break;
          case OFFSET_DECIMAL: {
            // The decimal check receives whether the country property is US (ignoring case and
            // spaces) and the number of decimals from the decimals property.
            if (!DecimalValidator.isValidDecimal(
                ((RecordEntry) o).value,
                super.safe.getProperty("country").trim().toUpperCase()
                    .equals("US"),
                Integer.parseInt(super.safe.getProperty("decimals").trim()))) {
              msg = StringUtil.replace(super.safe.getProperty("errInvalid"),
                  "{F}", fd.title);
            }
          }
            break;
          case OFFSET_TIMESTAMP: {
            String datetime = ((RecordEntry) o).value;
            // A full date and time without milliseconds gets ".000"; date and time are checked on
            // the value, the milliseconds on the padded copy.
            if (datetime.length() == 19) {
              datetime += ".000";
            }
            // Date and time are checked on the value as entered; the padded copy must contain a
            // dot.
            if (DateFormatter.isValidDate(((RecordEntry) o).value)
                && DateFormatter.isValidTime(((RecordEntry) o).value)
                && datetime.indexOf(".") >= 0) {
              // The padded copy must be at least as long as the date pattern, plus one when the
              // pattern has no dot; with a 23 character pattern that contains a dot, a 19
              // character value padded to 23 passes.
              if (datetime.length() < DateFormatter
                  .getDatePattern().length()
                  + (DateFormatter.getDatePattern().indexOf(".") < 0 ? 1 : 0)) {
                msg = StringUtil.replace(super.safe.getProperty("errInvalid"),
                    "{F}", fd.title);
              }
            } else {
              msg = StringUtil.replace(super.safe.getProperty("errInvalid"),
                  "{F}", fd.title);
            }
          }
            break;
        }
      }
    } else {
      msg = StringUtil.replace(super.safe.getProperty("errRequired"), "{F}",
          fd.title);
    }
    if (msg != null) {
      MessageAlertForm.getInstance().show(super.safe, null, msg, this);
    }
    // touch is called after each validation, whatever the result.
    super.safe.getControl().touch();
    return msg == null;
  }

  /**
   * Runs the store work that commandAction defers, chosen by mode, and then returns from the wait
   * screen. The result is false when a save or any step failed.
   */
  public final boolean onCheck(WaitScreen w) {
    boolean status = true;
    try {
      super.onCheck(w);
      if (w != null) {
        w.showMessage(super.safe.getProperty("waitMessage"));
      }
      // Each loaded record of the deleted entry is passed to delete, then the list is
      // rebuilt.
      if (mode == MODE_DEL) {
        // These are the rows that showDeleteConfirm loaded for the selected record.
        int count = records.length;
        for (int i = 0; i < count; i++) {
          dataStore.delete(records[i]);
        }
        super.displayable = this;
        initForm();
        BaseForm2.show(super.safe, super.displayable);
      } else if (mode == MODE_INS || mode == MODE_EDIT || mode == MODE_MOVE) {
        // After a failed save the current input form and its values stay; saveRecords has already
        // shown the error.
        status = saveRecords(records);
        if (status) {
          super.displayable = this;
          initForm();
        }
      } else if (mode == MODE_LIST) {
        // Plain list mode, reached through Back, only rebuilds the list.
        initForm();
      }
      if (w != null) {
        w.returnToOwner();
      }
    } catch (Throwable t) {
      status = false;
      MessageAlertForm.getInstance().show(super.safe, AlertType.ERROR,
          t.getMessage(), this);
    }
    super.safe.getControl().touch();
    return status;
  }

  /**
   * Releases the base form, the navigator, the database, the password generator and the query
   * record; called on leaving the editor and after fatal errors.
   */
  public final void cleanup() {
    super.cleanup();
    if (navigator != null) {
      navigator.cleanup();
    }
    if (dataStore != null) {
      dataStore.closeStore();
    }
    if (pwdGenerator != null) {
      pwdGenerator.cleanup();
    }
    currentRecord = null;
  }

  /**
   * Writes each row to the store and saves the control's profile before every write. Returns false
   * after showing the first error, and stops at that row.
   */
  private boolean saveRecords(RecordEntry[] rows) {
    boolean status = true;
    EntryData d = super.safe.getControl().profile;
    try {
      int count = rows.length;
      for (int i = 0; i < count; i++) {
        // Because && binds before ||, insert mode inserts every row, edit mode inserts only rows
        // marked with recordId -1, and move mode always updates.
        if (mode == MODE_INS || mode == MODE_EDIT && rows[i].recordId == -1) {
          // lastIdC takes the number of the record being inserted before the profile is saved.
          d.lastIdC = Integer.parseInt(this.recordField.getString());
          super.safe.getControl().saveProfile(d, false);
          dataStore.insert(rows[i]);
        } else {
          super.safe.getControl().saveProfile(d, false);
          dataStore.update(rows[i]);
        }
      }
    } catch (Throwable t) {
      status = false;
      MessageAlertForm.getInstance().show(super.safe, null, t.getMessage(),
          this);
      if (mode == MODE_INS) {
        d.lastIdC = Integer.parseInt(this.recordField.getString());
      }
    }
    return status;
  }

  /**
   * Shows the noPK error over the current screen and releases the editor; reached after initForm
   * finds no key field.
   */
  public final boolean onTimer() {
    MessageAlertForm.getInstance().show(super.safe, AlertType.ERROR,
        super.safe.getProperty("noPK"), super.displayable);
    cleanup();
    return true;
  }

  /**
   * Builds the move screen: the current category, form and record are shown, then popups for the
   * target category and target form. commandAction validates the choice with moveToForm on save.
   */
  private void showMoveForm(int recordNumber, String recordText) {
    CategoryStore categoryStore = null;
    DataRecord[] tableGroups = null;
    try {
      super.setTitle(" " + super.safe.getProperty("MIDlet-Name") + " - "
          + super.safe.getProperty("mnuData") + " - "
          + super.safe.getProperty("moveCmd"));

      mode = MODE_MOVE;
      // clearForm removes the generate and move commands left from earlier screens before the base
      // form is reset.
      clearForm();
      super.initForm();
      this.loadRecord(navigator.currentEntry.order, 0, recordNumber);
      super.append(new ImageItem(super.safe.getProperty("category"),
          super.safe.getIcons()[navigator.categoryChooser.current.ownerId],
          Item.LAYOUT_LEFT, ""));
      super.appendItem(new StringItem("",String.valueOf(navigator.currentEntry.categoryId)
          + " - "+ navigator.categoryChooser.current.value));
      try {
        super.append(new ImageItem(super.safe.getProperty("form"), Image.createImage("/images/"
            + String.valueOf(navigator.currentEntry.formIndex) + "b.png"), Item.LAYOUT_LEFT, ""));
      } catch (IOException ioe) {
      }
      super.appendItem(new StringItem("",
          String.valueOf(navigator.currentEntry.order) + " - "
              + navigator.currentEntry.description));

      // Unlike on insert and edit, recordField here holds "number - text" with up to 60
      // characters; moveToForm reads the number back from the part before " -".
      this.recordField = new TextField(
          super.safe.getProperty("record"),
          new StringBuffer().append(String.valueOf(recordNumber)).append(" - ").append(recordText).toString(), 60,
          TextField.UNEDITABLE);

      super.append(this.recordField);

      categoryStore = new CategoryStore(super.safe);
      tableGroups = (DataRecord[]) categoryStore.loadRecords(null);

      // Index 0 is a placeholder labelled with the flags property and key 0; each category follows
      // as "value - (groupId)" with the icon at its ownerId.
      categoryGroup = new KeyedChoiceGroup(super.safe.getProperty("category"), Choice.POPUP, "- (");
      categoryGroup.append(new StringBuffer().append(super.safe.getProperty("flags")).append(" - (0)").toString(), null);
      int groupCount  = tableGroups.length;
      for (int j = 0; j < groupCount; j++) {
        categoryGroup.append(new StringBuffer().append(tableGroups[j].value).append(" - (").append(tableGroups[j].groupId).append(")").toString(),
            super.safe.getIcons()[tableGroups[j].ownerId]);
      }
      super.append(categoryGroup);
      // Changing the category reloads the form choices for that category's id; choosing the
      // placeholder at index 0 leaves them as they are.
      this.setItemStateListener(new ItemStateListener() {
        public final void itemStateChanged(Item i) {
          KeyedChoiceGroup ocg = (KeyedChoiceGroup) i;
          if (i.equals(getCategoryGroup(RecordEditor.this))) {
            if (ocg.getSelectedIndex() == 0) {
              return;
            }
            reloadForms(RecordEditor.this, Integer.parseInt(ocg.getSelectedValue().trim().substring(0, ocg.getSelectedValue().trim().length() - 1)));
          }
        }
      });
      super.safe.getDisplay().setCurrentItem(categoryGroup);

      formGroup = new KeyedChoiceGroup(super.safe.getProperty("form"), Choice.POPUP, "- (");
      // The form list starts with the forms of the navigator's current category.
      loadForms(this.navigator.categoryChooser.current.groupId);
      super.append(this.formGroup);
    } catch (Throwable t) {
      MessageAlertForm.getInstance().show(super.safe, null, t.getMessage(),
          super.displayable);
    } finally {
      if (categoryStore != null) {
        categoryStore.closeStore();
      }
      // The commands are added in finally, so Back and save are present even when building the
      // screen failed.
      super.cmdBack = new Command(super.safe.getProperty("backCmd"),
          Command.BACK, 1);
      super.addCommand(super.cmdBack);
      super.cmdOk = new Command(super.safe.getProperty("saveCmd"), Command.SCREEN, 1);
      super.addCommand(super.cmdOk);
    }
  }

  /**
   * Loads the rows of the selected record into records so that onCheck can delete each of them
   * once the question is confirmed. The confirm command is cmdMenu, labelled with okCmd, which
   * commandAction treats as confirmation in delete mode.
   */
  private void showDeleteConfirm(int recordNumber, String recordText) {
    try {
      super.setTitle(" " + super.safe.getProperty("MIDlet-Name") + " - "
          + super.safe.getProperty("mnuData") + " - "
          + super.safe.getProperty("delCmd"));
      mode = MODE_DEL;
      super.initForm();
      this.loadRecord(navigator.currentEntry.order, 0, recordNumber);
      String elem = super.safe.getProperty("record") + ":" + recordNumber
          + " - " +recordText;
      super.appendItem(new StringItem(super.safe
          .getProperty("opDelQuestion"), elem));
      super.cmdBack = new Command(super.safe.getProperty("backCmd"),
          Command.BACK, 1);
      super.addCommand(super.cmdBack);
      super.cmdMenu = new Command(super.safe.getProperty("okCmd"),
          Command.SCREEN, 1);
      super.addCommand(super.cmdMenu);
    } catch (Throwable t) {
      MessageAlertForm.getInstance().show(super.safe, null, t.getMessage(),
          super.displayable);
    }
  }

  /**
   * currentRecord serves as the query: owner is the form order, item 0 and group the record
   * number. Afterwards records holds the matching rows and currentRecord the first of them, or
   * null when nothing matched.
   */
  private void loadRecord(int categoryId, int formId, int indexRecord)
      throws DataException {
    this.currentRecord.ownerId = categoryId;
    this.currentRecord.itemId = formId;
    this.currentRecord.groupId = indexRecord;
    records = null;
    this.records = (RecordEntry[]) dataStore.loadRecords(this.currentRecord);
    if (this.records != null && this.records.length > 0) {
      this.currentRecord = this.records[0];
    } else {
      this.currentRecord = null;
    }
  }

  /**
   * Builds an empty input form for a new record, with one item per field definition in fieldDefs
   * order; the first field gets the focus.
   */
  private void showInsertForm() {
    super.setTitle(" " + super.safe.getProperty("MIDlet-Name") + " - "
        + super.safe.getProperty("mnuData") + " - "
        + super.safe.getProperty("insCmd"));
    mode = MODE_INS;
    super.initForm();
    super.append(new ImageItem(super.safe.getProperty("category"), super.safe.getIcons()[navigator.categoryChooser.current.ownerId],
        Item.LAYOUT_LEFT, ""));
    super.appendItem(new StringItem("",String.valueOf(navigator.currentEntry.categoryId)
        + " - "+ navigator.categoryChooser.current.value));
    try {
      super.append(new ImageItem(super.safe.getProperty("form"),
          Image.createImage("/images/"+ String.valueOf(navigator.currentEntry.formIndex) + "b.png"),
          Item.LAYOUT_LEFT, ""));
    } catch (IOException ioe) {
    }
    super.appendItem(new StringItem("",
        String.valueOf(navigator.currentEntry.order) + " - "+ navigator.currentEntry.description));
    // The record number is the next number the control gives for this database, shown read-only
    // with at most five digits.
    this.recordField = new TextField(super.safe.getProperty("record"),
        String.valueOf(super.safe.getControl().nextRecordNumber(dataStore)), 5,
        TextField.UNEDITABLE | TextField.NUMERIC);
    super.append(this.recordField);
    super.safe.getDisplay().setCurrentItem(this.recordField);

    int count = this.fieldDefs.length;
    this.fieldItems = new FieldEntry[count];
    this.hasGenerate = false;
    // A field is appended as a date or time chooser only when its kind and size agree;
    // otherwise as a text field.
    for (int i = 0; i < this.fieldDefs.length; i++) {
      this.fieldItems[i] = createFieldItem(this.fieldDefs[i], null);
      if (matchesFieldType(this.fieldItems[i], this.fieldDefs[i].size)) {
        super.append((DateTextField) this.fieldItems[i]);
      } else {
        super.append((TextFieldEntry) this.fieldItems[i]);
      }
    }
    if (matchesFieldType(this.fieldItems[0], this.fieldDefs[0].size)) {
      super.safe.getDisplay().setCurrentItem((DateTextField) this.fieldItems[0]);
    } else {
      super.safe.getDisplay().setCurrentItem((TextFieldEntry) this.fieldItems[0]);
    }
    // records starts as an array of nulls; commandAction fills one new row per field when saving.
    this.records = new RecordEntry[count];
    super.cmdBack = new Command(super.safe.getProperty("backCmd"),
        Command.BACK, 1);
    super.addCommand(super.cmdBack);
    // The generate command is added only if createFieldItem met a password field.
    if (this.hasGenerate) {
      genPwdCmd = new Command(super.safe.getProperty("mnuGenPwd"),
          Command.SCREEN, 1);
      super.addCommand(genPwdCmd);
    }
    super.cmdOk = new Command(super.safe.getProperty("saveCmd"), Command.SCREEN, 1);
    super.addCommand(super.cmdOk);
  }

  /**
   * Builds the input form for a stored record, filling each field from the rows that loadRecord
   * finds for the record number.
   */
  private void showEditForm(int recordNumber) {
    try {
      super.setTitle(" " + super.safe.getProperty("MIDlet-Name") + " - "
          + super.safe.getProperty("mnuData") + " - "
          + super.safe.getProperty("editCmd"));
      mode = MODE_EDIT;
      super.initForm();
      this.loadRecord(navigator.currentEntry.order, 0, recordNumber);
      super.append(new ImageItem(super.safe.getProperty("category"), super.safe.getIcons()[navigator.categoryChooser.current.ownerId],
          Item.LAYOUT_LEFT, ""));
      super.appendItem(new StringItem("",String.valueOf(navigator.currentEntry.categoryId)
          + " - "+ navigator.categoryChooser.current.value));
      try {
        super.append(new ImageItem(super.safe.getProperty("form"),
            Image.createImage("/images/"+ String.valueOf(navigator.currentEntry.formIndex) + "b.png"),
            Item.LAYOUT_LEFT, ""));
      } catch (IOException ioe) {
      }
      super.appendItem(new StringItem("", String
          .valueOf(navigator.currentEntry.order)
          + " - " + navigator.currentEntry.description));

      this.recordField = new TextField(" "
          + super.safe.getProperty("record"),
          String.valueOf(recordNumber), 5,
          TextField.UNEDITABLE | TextField.NUMERIC);
      super.append(this.recordField);
      super.safe.getDisplay().setCurrentItem(this.recordField);

      int count = this.fieldDefs.length;
      this.fieldItems = new FieldEntry[count];
      // When the form has more fields than rows stored for the record, records is extended with
      // empty rows at the end so every field has a row; for example, 3 stored rows and 5
      // definitions give 5 rows, the last two new.
      if (count > this.records.length) {
        RecordEntry[] n = new RecordEntry[count];
        for (int i = this.records.length - 1; i < count; i++) {
          n[i] = new RecordEntry();
        }
        System.arraycopy(this.records, 0, n, 0, this.records.length);
        this.records = new RecordEntry[count];
        System.arraycopy(n, 0, this.records, 0, count);
      }
      this.hasGenerate = false;
      for (int j = 0; j < count; j++) {
        // Each field's value is looked up by record number and field order, not by position.
        this.fieldItems[j] = createFieldItem(this.fieldDefs[j], findRecordValue(recordNumber, this.fieldDefs[j].order, this.records, new Integer(0)));
        if (matchesFieldType(this.fieldItems[j], this.fieldDefs[j].size)) {
          super.append((DateTextField) this.fieldItems[j]);
        } else {
          super.append((TextFieldEntry) this.fieldItems[j]);
        }
      }
      if (matchesFieldType(this.fieldItems[0], this.fieldDefs[0].size)) {
        super.safe.getDisplay().setCurrentItem((DateTextField) this.fieldItems[0]);
      } else {
        super.safe.getDisplay().setCurrentItem((TextFieldEntry) this.fieldItems[0]);
      }
      super.cmdBack = new Command(super.safe.getProperty("backCmd"),
          Command.BACK, 1);
      super.addCommand(super.cmdBack);
      if (this.hasGenerate) {
        genPwdCmd = new Command(super.safe.getProperty("mnuGenPwd"),
            Command.SCREEN, 1);
        super.addCommand(genPwdCmd);
      }
      super.cmdOk = new Command(super.safe.getProperty("saveCmd"), Command.SCREEN,
          1);
      super.addCommand(super.cmdOk);
    } catch (Throwable e) {
      MessageAlertForm.getInstance().show(super.safe, null, e.getMessage(),
          super.displayable);
    }
  }

  /**
   * True only for a date with size 10 or a time with size 8, the cases createFieldItem
   * builds as a chooser.
   */
  private static boolean matchesFieldType(FieldEntry fc,
      int size) {
    boolean status = false;
    if (fc.isDateMode() && size == DATE_LENGTH) {
      status = true;
    } else if (fc.isTimeMode() && size == TIME_LENGTH) {
      status = true;
    }
    return status;
  }

  /**
   * Rebuilds the list of records; field definitions and the key and masked field ids are
   * loaded once and reused on later calls.
   */
  public final boolean initForm() {
    boolean status = true;
    StringBuffer title = new StringBuffer();
    ProfileOptions options = null;
    FieldStore formfieldStore = null;
    boolean empty = true;
    int listCount = 0;
    try {
      title.append(" ");
      title.append(super.safe.getProperty("MIDlet-Name"));
      title.append(" - ");
      title.append(super.safe.getProperty("mnuData"));
      title.append(" - ");
      title.append(super.safe.getProperty("listCmd"));
      super.setTitle(title.toString());

      mode = MODE_LIST;
      clearForm();
      super.initForm();

      // currentRecord becomes the search key for the whole form: owner is the form order and the
      // other ids are zero.
      currentRecord.ownerId = this.navigator.currentEntry.order;
      currentRecord.itemId = 0;
      currentRecord.groupId = 0;
      currentRecord.value = "";
      currentRecord.recordId = -1;
      // Definitions are loaded only on the first call; setting keyFieldIds to null makes the key
      // lists below be rebuilt from the fresh definitions.
      if (this.fieldDefs == null) {
        options = new ProfileOptions();
        options.order = 0;
        options.formId = currentRecord.ownerId;
        options.title = "";
        options.recordId = -1;
        formfieldStore = new FieldStore(super.safe, true);
        this.fieldDefs = (ProfileOptions[]) formfieldStore
            .loadRecords(options);
        formfieldStore.closeStore();
        formfieldStore = null;
        this.keyFieldIds = null;
      }
      listCount = this.fieldDefs.length;
      if (this.keyFieldIds == null) {
        this.keyFieldIds = new String[0];
        this.maskedFieldIds = new String[0];
        for (int i = 0; i < listCount; i++) {
          // Key fields make up the list label; those also masked are passed to the search as
          // the second id list.
          if (this.fieldDefs[i].key) {
            empty = false;
            this.keyFieldIds = StringUtil.copyArray(
                this.keyFieldIds, 1);
            this.keyFieldIds[this.keyFieldIds.length - 1] = String
                .valueOf(this.fieldDefs[i].order);
            if (this.fieldDefs[i].masked) {
              this.maskedFieldIds = StringUtil.copyArray(
                  this.maskedFieldIds, 1);
              this.maskedFieldIds[this.maskedFieldIds.length - 1] = String
                  .valueOf(this.fieldDefs[i].order);
            }
          }
          // generatedCount grows only while the key lists are built, which happens once per loaded
          // set of definitions.
          if (this.fieldDefs[i].password) {
            generatedCount++;
          }
        }
        // No field is shown in the list, so go back to the previous screen.
        if (empty) {
          super.displayable = this.parentScreen;
          // The editor is handed to TaskScheduler with a delay of 200; onTimer then shows the noPK
          // alert and cleans up.
          TaskScheduler.getInstance().schedule(this, true, 0, 200);
          return false;
        }
      }
      // A fresh generatedItems array is allocated on each rebuild, and createFieldItem fills its
      // slots with password text fields.
      if (this.generatedCount > 0) {
        this.generatedItems = new FieldEntry[this.generatedCount];
      }
      // The search runs only while listLabels is null, which is the case on the first call and
      // after a save or delete; labels are sorted ignoring case.
      if (listLabels == null) {
        this.listLabels = dataStore.search(currentRecord,
            this.keyFieldIds, this.maskedFieldIds);
        StringUtil.sortIgnoreCase(this.listLabels);
      }

      super.append(new ImageItem(super.safe.getProperty("category"), super.safe.getIcons()[navigator.categoryChooser.current.ownerId],
              Item.LAYOUT_LEFT, ""));
      super.appendItem(new StringItem("",String.valueOf(navigator.currentEntry.categoryId)
              + " - "+ navigator.categoryChooser.current.value));
      try {
        super.append(new ImageItem(super.safe.getProperty("form"), Image
                .createImage("/images/"+ String.valueOf(navigator.currentEntry.formIndex) + "b.png"),
                Item.LAYOUT_LEFT, ""));
      } catch (IOException ioe) {
      }
      super.appendItem(new StringItem("",
              String.valueOf(navigator.currentEntry.order)
              + " - "
              + navigator.currentEntry.description));

      listCount = this.listLabels.length;
      this.listField = new KeyedChoiceGroup(super.safe.getProperty("list"),
          Choice.EXCLUSIVE, this.listLabels, null, "- (");
      super.append(this.listField);
      super.safe.getDisplay().setCurrentItem(this.listField);
    } catch (Throwable t) {
      super.displayable = this.parentScreen;
      MessageAlertForm.getInstance().show(super.safe, AlertType.ERROR,
          t.getMessage(), super.displayable);
      cleanup();
      status = false;
    } finally {
      super.cmdBack = new Command(super.safe.getProperty("backCmd"),
          Command.BACK, 1);
      super.addCommand(super.cmdBack);
      super.cmdInsert = new Command(super.safe.getProperty("insCmd"),
          Command.SCREEN, 1);
      super.addCommand(super.cmdInsert);
      // Edit, move and delete are offered only when listCount is positive, which after a normal
      // build means the list has at least one label.
      if (listCount > 0) {
        super.cmdEdit = new Command(super.safe.getProperty("editCmd"),
            Command.SCREEN, 1);
        super.addCommand(super.cmdEdit);
        this.moveCmd = new Command(super.safe.getProperty("moveCmd"),
            Command.SCREEN, 1);
        super.addCommand(this.moveCmd);
        super.cmdDelete = new Command(super.safe.getProperty("delCmd"),
            Command.SCREEN, 1);
        super.addCommand(super.cmdDelete);
      }
      if (formfieldStore != null) {
        formfieldStore.closeStore();
      }
    }
    return status;
  }

  /**
   * The selected key with its last character dropped is parsed as the record number; for example,
   * the key "7)" gives 7.
   */
  private int getSelectedRecordNumber() {
    int out;
    String s = this.listField.getSelectedValue();
    out = Integer.parseInt(s.substring(0, s.length() - 1));
    return out;
  }

  /**
   * Returns the label of the selected list entry as displayed.
   */
  private String getSelectedText() {
    String s = null;
    try {
      s = ((ChoiceGroup) this.listField).getString(((ChoiceGroup) this.listField).getSelectedIndex());
    } catch (Throwable t) {
      s = "";
    }
    return s;
  }

  /**
   * The navigator is built with this editor and the given parent displayable.
   */
  private void createNavigator(Displayable parent) {
    navigator = new FormEditor(super.safe, this, parent, true);
  }

  /**
   * Scans list from idx for the first row with the given group (record number) and item (field
   * order) and returns its value, or null when none matches.
   */
  private static String findRecordValue(int groupId, int itemId,
      RecordEntry[] list, Integer idx) {
    String value = null;
    int count = list.length;
    int i;
    for (i = idx.intValue(); i < count; i++) {
      if (list[i].groupId == groupId && list[i].itemId == itemId) {
        value = list[i].value;
        break;
      }
    }
    idx = new Integer(i);
    return value;
  }

  /**
   * Chooses the input widget from the field type; dates and times become choosers only when the
   * size fits the full format.
   */
  private FieldEntry createFieldItem(
      ProfileOptions fieldOption, String fieldValue) {
    int mode = -1;
    char sep = 0;
    Item item = null;

    // Text mode per type: numbers get NUMERIC, decimals and timestamps ANY, dates and times the
    // chooser markers, and type 0 or any unknown code SENSITIVE.
    switch (fieldOption.type) {
      case 0:
        mode = TextField.SENSITIVE;
        break;
      case OFFSET_INT: {
        mode = TextField.NUMERIC;
      }
        break;
      case OFFSET_DATE: {
        mode = DATE_INPUT;
        sep = DateFormatter.getDateSeparator().charAt(0);
      }
        break;
      case OFFSET_TIME: {
        mode = TIME_INPUT;
        sep = DateFormatter.getTimeSeparator().charAt(0);
      }
        break;
      case OFFSET_DECIMAL:
        mode = TextField.ANY;
        break;
      case OFFSET_TIMESTAMP:
        mode = TextField.ANY;
        break;
      default:
        mode = TextField.SENSITIVE;
        break;
    }
    // hasGenerate stays true once any field passed here is a password field, until a screen
    // builder resets it.
    if (!hasGenerate) {
      hasGenerate = fieldOption.password;
    }
    // Only a date of size 10 or a time of size 8 becomes a chooser. Its stored text becomes a Date
    // by adding the missing half before toMillis, and it is marked "F".
    if ((mode == DATE_INPUT && fieldOption.size == DATE_LENGTH)
        || (mode == TIME_INPUT && fieldOption.size == TIME_LENGTH)) {
      item = new DateTextField(fieldOption.title, mode == DATE_INPUT ? DateField.DATE
          : DateField.TIME);
      DateFormatter df = new DateFormatter();
      if (fieldValue != null && !fieldValue.equals("")) {
        // A stored time gets the date 01/01/1970 before it; a stored date gets the time 00:00:00.
        ((DateTextField) item).setDate(new Date(DateFormatter
            .toMillis(mode == TIME_INPUT ? "01" + DateFormatter.getDateSeparator() + "01"
                + DateFormatter.getDateSeparator() + "1970 " + fieldValue : fieldValue
                + " 00"
                + DateFormatter.getTimeSeparator()
                + "00"
                + DateFormatter.getTimeSeparator()
                + "00")));
      }
      ((FieldEntry) item).setValue("F");
    } else {
      // A date or time whose size does not fit a chooser falls back to a plain text field.
      if (mode == DATE_INPUT || mode == TIME_INPUT) {
        mode = TextField.SENSITIVE;
      }
      // The text field keeps the definition's size as its maximum length and is marked "T" when it
      // is a password field, "F" otherwise.
      item = new TextFieldEntry(fieldOption.title, fieldValue,
          fieldOption.size, mode);
      ((FieldEntry) item).setValue(fieldOption.password ? "T" : "F");
    }
    ((FieldEntry) item).setFallback(fieldOption.title);
    // A password text field goes into the first free slot of generatedItems, the array handed to
    // PasswordGeneratorForm; when all slots are taken it is left out.
    if (((FieldEntry) item).getValue().equals("T")) {
      for (int i = 0; i < this.generatedCount; i++) {
        if (this.generatedItems[i] == null) {
          this.generatedItems[i] = (FieldEntry) item;
          break;
        }
      }
    }
    return (FieldEntry) item;
  }

  /**
   * Returns the first definition with the given field order, or null when none matches.
   */
  private ProfileOptions findFieldDef(int order) {
    ProfileOptions out = null;
    int count = this.fieldDefs.length;
    for (int i = 0; i < count; i++) {
      if (this.fieldDefs[i].order == order) {
        out = this.fieldDefs[i];
        break;
      }
    }
    return out;
  }

  // Without pending text the store is limited to 15 records.
  private boolean isLimitExceeded() {
    // With empty or "null" profile text, 15 records give true and 14 give false; with any other
    // profile text the result is false whatever the count.
    return (super.safe.getControl().profile.text != null
        && !super.safe.getControl().profile.text.trim().equals("null")
        && !super.safe.getControl().profile.text.trim().equals("") || dataStore.getRecordCount() < 15) ? false : true;
  }

  /**
   * Besides the base clearing, the generate and move commands are removed; a failure to remove one
   * is ignored.
   */
  public final void clearForm() {
    super.clearForm();
    if (genPwdCmd != null) {
      try {
        super.removeCommand(genPwdCmd);
      } catch (Throwable t) {
      }
    }
    if (this.moveCmd != null) {
      try {
        super.removeCommand(this.moveCmd);
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Fills formGroup with the forms of a category: index 0 is a placeholder with key 0, then each
   * form as "description - (order)" with the icon at its formIndex. Errors are shown in an alert,
   * and the store is closed in any case.
   */
  private void loadForms(int categoryId) {
    FormStore formStore = null;
    try {
      formStore = new FormStore(super.safe);
      TableInfo currentTable = new TableInfo();

      currentTable.categoryId = categoryId;

      TableInfo[] details = (TableInfo[]) formStore
          .loadRecords(currentTable);

      this.formGroup.deleteAll();
      this.formGroup.append(new StringBuffer().append(super.safe.getProperty("flags")).append(" - (0)").toString(), null);
      int formCount = details.length;
      for (int i = 0; i < formCount; i++) {
        this.formGroup.append(new StringBuffer().append(details[i].description).append(" - (").append(details[i].order).append(")").toString(),
            super.safe.getIcons()[details[i].formIndex]);
      }
    } catch (Throwable t) {
      MessageAlertForm.getInstance().show(super.safe, null, t.getMessage(),
          super.displayable);
    } finally {
      if (formStore != null) {
        formStore.closeStore();
      }
    }
  }

  /**
   * Checks that the record can move to the target form and prepares the field items and rows for
   * saving. Returns false after showing an alert when no form was chosen, the target has more
   * fields, or a field differs in type or order.
   */
  private boolean moveToForm(int formId) {
    FieldStore formFieldStore = null;
    ProfileOptions[] details2 = null;
    boolean status = true;
    int i = 0;
    int count2 = 0;
    // step records how far the method got and is included in the second alert when something
    // throws.
    int step = 0;
    try {
      if (formId > 0) {
        step = 1;
        ProfileOptions options = new ProfileOptions();
        options.order = 0;
        options.formId = formId;
        options.title = "";
        options.recordId = -1;
        step = 2;
        formFieldStore = new FieldStore(super.safe, true);
        details2 = (ProfileOptions[]) formFieldStore
            .loadRecords(options);
        step = 3;
        formFieldStore.closeStore();
        formFieldStore = null;
        // The target may have fewer fields but not more; the target field at position i must match
        // the current field at i first in type and then in order.
        if ((count2 = details2.length) <= this.fieldDefs.length) {
          i = 0;
          boolean differentType = false;
          boolean differentField = false;
          for (int count1 = count2; i < count1; i++) {
            step = 5;
            if (details2[i].type != this.fieldDefs[i].type) {
              differentType = true;
              break;
            } else if (details2[i].order != this.fieldDefs[i].order) {
              differentField = true;
              break;
            }
          }
          if (differentType) {
            MessageAlertForm.getInstance().show(
                super.safe,
                null,
                super.safe
                    .getProperty("moveFieldsInvalidType")
                    , asDisplayable());
            status = false;
          } else if (differentField) {
            MessageAlertForm.getInstance().show(
                super.safe,
                null,
                super.safe
                    .getProperty("moveFieldsInvalidPosition")
                    , asDisplayable());
            status = false;
          }
          if (status) {
            // These field items only carry the stored values into records for commandAction and
            // are not added to the form; records is padded as in showEditForm when the target has
            // more fields than stored rows.
            this.fieldItems = new FieldEntry[count2];
            if (count2 > this.records.length) {
              RecordEntry[] n = new RecordEntry[count2];
              for (step = 6, i = this.records.length - 1; i < count2; i++) {
                n[i] = new RecordEntry();
              }
              System.arraycopy(this.records, 0, n, 0, this.records.length);
              this.records = new RecordEntry[count2];
              System.arraycopy(n, 0, this.records, 0, count2);
            }
            for (i = 0; i < count2; i++) {
              step = 7;
              // The record number is the part of recordField before " -"; for example, "7 - text"
              // gives 7.
              this.fieldItems[i] = createFieldItem(details2[i], findRecordValue(
                  Integer.parseInt(this.recordField.getString().substring(0, this.recordField.getString().indexOf(" -"))),
                  details2[i].order, this.records, new Integer(0)));
            }
          }
        } else {
          step = 4;
          MessageAlertForm.getInstance().show(
              super.safe,
              null,
              super.safe.getProperty("moveFieldsInvalidSize"),
              asDisplayable());
          status = false;
        }
      } else {
        step = 8;
        MessageAlertForm.getInstance().show(
            super.safe,
            null,
            super.safe.getProperty("selectElementRequired"), asDisplayable());
        status = false;
      }
    } catch (Throwable t) {
      MessageAlertForm.getInstance().show(super.safe, null, t.getMessage(),
          super.displayable);
      MessageAlertForm.getInstance().show(
          super.safe,
          null,
          "[Data.setMoveToFormAttributes] errorControl: " + step + " - Error: " + t.toString(), super.displayable);
      status = false;
    } finally {
      if (formFieldStore != null) {
        formFieldStore.closeStore();
      }
    }
    return status;
  }

  /**
   * Static access for the anonymous listener in showMoveForm, to recognise the category popup.
   */
  public static KeyedChoiceGroup getCategoryGroup(
      RecordEditor listForm) {
    return listForm.categoryGroup;
  }

  /**
   * Static access for the same listener, to refill the form popup for a category id.
   */
  public static void reloadForms(RecordEditor listForm,
      int categoryId) {
    listForm.loadForms(categoryId);
  }
}
