/*
 * Screen that lists the entries of the category chosen in a CategoryScreen and lets the user
 * insert, edit, copy or delete them, or open their field editor; in pick mode it only lets the
 * user choose one entry. The mode field decides what the single form shows: initForm builds the
 * list (mode 0), and the show...Form methods rebuild the form as an insert, edit, copy or delete
 * form. commandAction routes each command by mode, but saving and deleting are not done there;
 * they are deferred to onCheck after a WaitScreen is started. currentEntry is shared by all steps
 * as query key, loaded record and record to store.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import root.DSafe;

public final class FormEditor
   extends BaseForm {
  private TextField numberField = null;
  private TextField  descriptionField = null;
  /**
   * Icon picker; its selected index is stored as the entry's formIndex and indexes the safe's icon
   * array.
   */
  private KeyedChoiceGroup iconChoice = null;
  /**
   * Entry list built by initForm; selectedEntryId reads the chosen entry number from it.
   */
  private KeyedChoiceGroup listView = null;
  private FormStore entryStore = null;
  /**
   * Used by every mode as query key, loaded record and record to store; it becomes null when a
   * load fails or after cleanup.
   */
  public TableInfo currentEntry = null;
  /**
   * Screen reached on Back from the list outside pick mode; in pick mode it is cast to BaseForm,
   * so it must be one.
   */
  private Displayable parentScreen = null;
  // 0 list, 1 insert, 2 edit, 3 delete, 4 copy
  private int mode;
  /**
   * Fields command, added in list mode when entries exist and in edit mode; clearForm removes it
   * again.
   */
  private Command fieldCommand = null;
  public CategoryScreen categoryChooser = null;
  public FieldEditScreen fieldScreen = null;
  /**
   * When true the list offers only Back and OK, and OK loads the selected entry and hands control
   * to the parent screen.
   */
  private boolean pickMode = false;
  /**
   * Screen used on Back in pick mode and when no category is chosen.
   */
  private Displayable returnScreen = null;
  public Command copyAsCommand = null;
  /**
   * Entry number whose field rows are copied under the new entry when a copy is saved.
   */
  public int copySourceId = 0;
  public FormEditor(DSafe safe, Displayable owner, boolean pickMode) {
    // The owner doubles as the return screen.
    this(safe, owner, owner, pickMode);
  }
  public FormEditor(DSafe safe, Displayable owner, Displayable returnOwner, boolean pickMode) {
    super(safe, owner, null, " ");
    try {
      this.parentScreen = owner;
      entryStore = new FormStore(super.safe);
      currentEntry = new TableInfo();
      this.pickMode = pickMode;
      returnScreen = returnOwner;
      // returnScreen must already be assigned here, because the chooser is given it.
      createCategoryChooser();
    }
    catch(Throwable e) {
      // Any setup failure is reported over the current displayable, and the store and chooser are
      // released.
      MessageAlertForm.getInstance().show(safe, null, e.getMessage(), super.displayable);
      cleanup();
    }
  }
  /**
   * Removes the two commands this class adds itself, ignoring removal errors so the base clearing
   * always runs.
   */
  public final void clearForm() {
    if(fieldCommand != null) {
      try {this.removeCommand(fieldCommand);}
      catch(Throwable e) {}
    }
    if(copyAsCommand != null) {
      try {this.removeCommand(copyAsCommand);}
      catch(Throwable e) {}
    }
    super.clearForm();
  }
  public final void commandAction(Command c, Displayable d) {
    // btnAction is the screen passed to dispatchCommandTo; disp set to true means the command was
    // handled here and is not dispatched.
    Displayable btnAction = d;
    boolean disp = false;
    // In pick mode a null command is treated as the OK (menu) command.
    if(c == null && pickMode) c = super.cmdMenu;
    if(c == super.cmdBack) { //*************************** BACK
      switch(mode) {
        // From the list, Back leaves the editor, to the parent screen or in pick mode to the
        // return screen, and releases its resources.
        case 0:
          btnAction = this;
          if(!pickMode) super.displayable = parentScreen;
          else super.displayable = returnScreen;
          cleanup();
          break;
        // From any form, Back discards the input and rebuilds the list.
        case 1:
        case 2:
        case 3:
        case 4:
          btnAction = this;
          super.displayable = this;
          initForm();
          break;
      }
    }
    else if(c == super.cmdInsert) { //*************************** INSERT
      showInsertForm();
      btnAction = this;
    }
    else if(c == copyAsCommand) { //*************************** COPY AS
      // The selected list entry is the copy's source.
      showCopyForm(selectedEntryId());
      btnAction = this;
    }
    else if(c == super.cmdEdit) { //*************************** EDIT
      showEditForm(selectedEntryId());
      btnAction = this;
    }
    else if(c == fieldCommand) { //*************************** FIELDS
      // From the list the selected entry is loaded first; in edit mode currentEntry already holds
      // the entry being edited.
      if(mode == 0) {
        try {
          currentEntry.categoryId = categoryChooser.current.groupId;
          currentEntry.order = selectedEntryId();
          currentEntry = (TableInfo)entryStore.findFirst(currentEntry);
        }
        catch(Throwable e) {
          e.printStackTrace();
          // the field screen is not opened on an entry that could not be loaded
          MessageAlertForm.getInstance().show(super.safe, null, e.getMessage(), this);
          return;
        }
      }
      openFieldView();
      btnAction = fieldScreen;
    }
    else if(c == super.cmdMenu) { //*************************** MENU
      // In delete mode this is the confirmation; the removal itself is done by onCheck for mode 3.
      if(!pickMode && mode == 3) {
        WaitScreen.getInstance().start(this);
        disp = true;
      }
      else if(pickMode) {
        try {
          this.loadEntry(categoryChooser.current.groupId, selectedEntryId());
        }
        catch(Throwable e) {currentEntry = null;}
        disp = true;
        mode = 0;
        WaitScreen.getInstance().start((BaseForm)this.parentScreen);
      }
    }
    else if(c == super.cmdOk) { //*************************** OK
      // Only new entries (insert, copy) take category and number from the form, so a number field
      // of '12' gives order 12; an edited entry keeps those loaded by loadEntry.
      if(mode == 1 || mode == 4) {
        currentEntry.categoryId = categoryChooser.current.groupId;
        currentEntry.order = Integer.parseInt(StringUtil.defaultZero(numberField.getString()));
        currentEntry.status = -1;
      }
      // Description and icon are read in every saving mode; if the check fails, disp stays true,
      // nothing is dispatched and the input stays on screen.
      currentEntry.description = descriptionField.getString().trim();
      currentEntry.formIndex = iconChoice.getSelectedIndex();
      disp = !this.validateEntry(currentEntry);
      if(!disp) {
        WaitScreen.getInstance().start(this);
        disp = true;
      }
    }
    else if(c == super.cmdDelete) {//****************************** DELETE
      // Delete first shows a confirmation; nothing is removed until OK.
      this.showDeleteForm(selectedEntryId());
      btnAction = this;
    }
    if(!disp) this.dispatchCommandTo(c, btnAction, false);
  }
  /**
   * Returns true when the entry may be saved; otherwise it shows errRequired with {F} replaced by
   * the missing field's label. In insert mode an order of 0 reports the number field and skips the
   * description check; in every other case a blank or whitespace-only description is reported.
   */
  private boolean validateEntry(TableInfo entry) {
    String errProp = null;
    if(mode == 1 && entry.order == 0) {
      errProp = super.safe.getProperty("form");
    }
    else {
      if(entry.description == null || entry.description.trim().equals("")) {
        errProp = super.safe.getProperty("description");
      }
    }
    if(errProp != null) {
      MessageAlertForm.getInstance().show(super.safe, null,
                                   StringUtil.replace(super.safe.getProperty("errRequired"),
                                                      "{F}", errProp),
                                    this);
    }
    return errProp == null;
  }
  /**
   * Does the deferred work for the current mode and returns false on any failure. Delete (3)
   * removes currentEntry, rebuilds the list and shows it; insert, edit and copy (1, 2, 4) store
   * the entry and rebuild the list only when storing succeeds, so a failed save keeps the input.
   * The wait screen is returned to its owner on both paths before any error alert.
   */
  public final boolean onCheck(WaitScreen ws) {
    boolean ok = true;
    try {
      super.onCheck(ws);
      if(ws != null) ws.showMessage(super.safe.getProperty("waitMessage"));
      if(mode == 3) {
        entryStore.delete(currentEntry);
        super.displayable = this;
        this.initForm();
        BaseForm2.show(super.safe, super.displayable);
      }
      else if(mode == 2 || mode == 1 || mode == 4) {
        ok = this.storeEntry(currentEntry);
        if(ok) {
          super.displayable = this;
          this.initForm();
        }
      }
      if(ws != null) ws.returnToOwner();
    }
    catch(Throwable e) {
      ok = false;
      if(ws != null) ws.returnToOwner();
      MessageAlertForm.getInstance().show(super.safe, AlertType.ERROR, e.getMessage(), this);
    }
    return ok;
  }
  /**
   * Closes the entry store and releases the chooser; currentEntry is set to null.
   */
  public final void cleanup() {
    super.cleanup();
    if(categoryChooser != null) categoryChooser.cleanup();
    if(entryStore != null) entryStore.closeStore();
    currentEntry = null;
  }
  /**
   * Saves the control profile and the entry, and returns false after showing an alert on any
   * failure. For insert and copy, the profile's lastIdB is set to the new entry number and saved
   * before the insert; an edit saves the profile unchanged before the update.
   */
  private boolean storeEntry(TableInfo entry) {
    boolean ok = true;
    // The control's profile record, changed in place.
    EntryData data = super.safe.getControl().profile;
    try {
      if(mode == 1 || mode == 4) { //INSERT
        data.lastIdB = entry.order;
        super.safe.getControl().saveProfile(data, false);
        entryStore.insert(entry);
      }
      else { //UPDATE
        super.safe.getControl().saveProfile(data, false);
        entryStore.update(entry);
      }
      // A copy also duplicates every field row of the source entry under the new entry id, with
      // record id reset to -1.
      if(mode == 4) {
        FieldStore fStore = null;
        try {
          fStore = new FieldStore(super.safe, true);
          // Filter that selects the field rows of the source entry.
          ProfileOptions flt;
          (flt = new ProfileOptions()).formId = copySourceId;
          // Order 0 in the filter loads all fields of the source entry.
          flt.order = 0;
          ProfileOptions[] flds = (ProfileOptions[])fStore.loadRecords(flt);
          // Each new row keeps the source row's order, title, key, flags, size and type but
          // belongs to the new entry's number.
          for(int n = 0; n < flds.length; n++) {
            flt = new ProfileOptions();
            flt.formId = entry.order;
            flt.order = flds[n].order;
            flt.title = flds[n].title;
            flt.key = flds[n].key;
            flt.masked = flds[n].masked;
            flt.required = flds[n].required;
            flt.size = flds[n].size;
            flt.type = flds[n].type;
            flt.password = flds[n].password;
            flt.recordId = -1;
            fStore.insert(flt);
          }
        }
        catch(Throwable e) {
          // a field that could not be copied fails the copy
          throw e;
        }
        finally {
          // The field store is closed whether or not the copy finished; errors reach the outer
          // catch and make the result false.
          if(fStore != null) fStore.closeStore();
        }
      }
    }
    catch(Throwable e) {
      ok = false;
      MessageAlertForm.getInstance().show(super.safe, null, e.getMessage(), this);
      if(mode == 1) data.lastIdB = entry.order;
    }
    return ok;
  }
  /**
   * Turns the screen into a delete confirmation for entry id of the current category, showing
   * 'form:order - description'. Its OK command is cmdMenu, so confirming goes through
   * commandAction's MENU branch with mode 3.
   */
  private void showDeleteForm(int id) {
    StringBuffer sb = null;
    try {
      sb = new StringBuffer();
      sb.append(" ");
      sb.append(super.safe.getProperty("MIDlet-Name"));
      sb.append(" - ");
      sb.append(super.safe.getProperty("mnuForms"));
      sb.append(" - ");
      sb.append(super.safe.getProperty("delCmd"));
      this.setTitle(sb.toString());
      mode = 3;
      clearForm();
      super.initForm();
      // If the load fails, currentEntry is null and the next access throws into the catch below.
      this.loadEntry(categoryChooser.current.groupId, id);
      sb = new StringBuffer();
      sb.append(super.safe.getProperty("form"));
      sb.append(":");
      sb.append(currentEntry.order);
      sb.append(" - ");
      sb.append(currentEntry.description);
      this.appendItem(new StringItem(super.safe.getProperty("opDelQuestion"), sb.toString()));
      super.cmdBack = new Command(super.safe.getProperty("backCmd"), Command.BACK, 1);
      this.addCommand(super.cmdBack);
      super.cmdMenu = new Command(super.safe.getProperty("okCmd"), Command.SCREEN, 1);
      this.addCommand(super.cmdMenu);
    }
    catch(Throwable e) {
      MessageAlertForm.getInstance().show(super.safe, null, e.getMessage(), super.displayable);
    }
  }
  /**
   * Replaces currentEntry with the first stored entry that matches category and entry number. Any
   * failure, including a null currentEntry on entry, leaves it null and shows an error alert that
   * returns to the parent screen. Nothing is rethrown, so callers see a failure only as a null
   * currentEntry.
   */
  private void loadEntry(int categoryId, int entryId) throws DataException {
    try {
      currentEntry.categoryId = categoryId;
      currentEntry.order = entryId;
      currentEntry = (TableInfo)entryStore.findFirst(currentEntry);
    }
    catch(Throwable e) {
      currentEntry = null;
      MessageAlertForm.getInstance().show(super.safe, AlertType.ERROR,
          new StringBuffer().append("Forms.recover - Erro: ").
          append(e.toString()).toString(), (BaseForm)this.parentScreen);
    }
  }
  /**
   * New entries get the next form id from the control's counter in an uneditable field, so the
   * user can only set description and icon.
   */
  private void showInsertForm() {
    this.setTitle(new StringBuffer().append(" ").append(super.safe.getProperty("MIDlet-Name")).
                               append(" - ").append(super.safe.getProperty("mnuForms")).
                               append(" - ").append(super.safe.getProperty("insCmd")).toString());
    mode = 1;
    clearForm();
    super.initForm();
    // A fresh record, so no key from a previously loaded entry carries over.
    currentEntry = new TableInfo();
    // The category's ownerId indexes the icon array for the header image.
    this.append(new ImageItem(super.safe.getProperty("category"),
            super.safe.getIcons()[categoryChooser.current.ownerId], Item.LAYOUT_LEFT, ""));
    this.appendItem(new StringItem("", new StringBuffer().append(String.valueOf(categoryChooser.current.groupId)).
                                       append(" - ").append(categoryChooser.current.value).toString()));
    numberField = new TextField(super.safe.getProperty("form"),
                              String.valueOf(super.safe.getControl().nextFormId(this.entryStore)),
                              5, TextField.NUMERIC | TextField.UNEDITABLE);
    this.append(numberField);
    descriptionField = new TextField(super.safe.getProperty("description"), "", 20,
                                     TextField.INITIAL_CAPS_WORD);
    this.append(descriptionField);
    super.safe.getDisplay().setCurrentItem(descriptionField);
    // Every choice label is a blank so only icons show; with one choice per icon, the selected
    // index is the icon index saved as formIndex.
    String[] desc = new String[super.safe.getIcons().length];
    for(int n = 0; n < desc.length; n++) desc[n] = " ";
    iconChoice = new KeyedChoiceGroup(super.safe.getProperty("icon"),
                                      ChoiceGroup.EXCLUSIVE,
                                      desc,
                                      super.safe.getIcons());
    this.append(iconChoice);
    super.cmdBack = new Command(super.safe.getProperty("backCmd"), Command.BACK, 1);
    this.addCommand(super.cmdBack);
    super.cmdOk = new Command(super.safe.getProperty("saveCmd"), Command.SCREEN, 1);
    this.addCommand(super.cmdOk);
  }
  /**
   * Same form as insert, but in mode 4 and with the source entry remembered. The source itself is
   * not loaded; its field rows are copied only when the copy is saved.
   */
  private void showCopyForm(int copySourceId) {
    this.setTitle(new StringBuffer().append(" ").append(super.safe.getProperty("MIDlet-Name")).
                               append(" - ").append(super.safe.getProperty("mnuForms")).
                               append(" - ").append(super.safe.getProperty("copyAsCmd")).toString());
    mode = 4;
    clearForm();
    super.initForm();
    currentEntry = new TableInfo();
    // this. is needed because the parameter has the field's name.
    this.copySourceId = copySourceId;
    this.append(new ImageItem(super.safe.getProperty("category"),
       super.safe.getIcons()[categoryChooser.current.ownerId], Item.LAYOUT_LEFT, ""));
    this.appendItem(new StringItem("", new StringBuffer().append(String.valueOf(categoryChooser.current.groupId)).
                                       append(" - ").append(categoryChooser.current.value).toString()));
    numberField = new TextField(super.safe.getProperty("form"),
                              String.valueOf(super.safe.getControl().nextFormId(this.entryStore)),
                              5, TextField.NUMERIC | TextField.UNEDITABLE);
    this.append(numberField);
    descriptionField = new TextField(super.safe.getProperty("description"), "", 20,
                                         TextField.INITIAL_CAPS_WORD);
    this.append(descriptionField);
    super.safe.getDisplay().setCurrentItem(descriptionField);
    String[] desc = new String[super.safe.getIcons().length];
    for(int n = 0; n < desc.length; n++) desc[n] = " ";
    iconChoice = new KeyedChoiceGroup(super.safe.getProperty("icon"),
                                      ChoiceGroup.EXCLUSIVE,
                                      desc,
                                      super.safe.getIcons());
    this.append(iconChoice);
    super.cmdBack = new Command(super.safe.getProperty("backCmd"), Command.BACK, 1);
    this.addCommand(super.cmdBack);
    super.cmdOk = new Command(super.safe.getProperty("saveCmd"), Command.SCREEN, 1);
    this.addCommand(super.cmdOk);
  }
  /**
   * Edit form for entry id: the number stays uneditable, description and icon are prefilled from
   * the loaded entry, and a Fields command is offered. If loading fails, the null currentEntry
   * throws and the catch shows the message.
   */
  private void showEditForm(int id) {
    try {
      this.setTitle(new StringBuffer().append(" ").append(super.safe.getProperty("MIDlet-Name")).
                               append(" - ").append(super.safe.getProperty("mnuForms")).
                               append(" - ").append(super.safe.getProperty("editCmd")).toString());
      mode = 2;
      clearForm();
      super.initForm();
      this.loadEntry(categoryChooser.current.groupId, id);
      this.append(new ImageItem(super.safe.getProperty("category"),
         super.safe.getIcons()[categoryChooser.current.ownerId], Item.LAYOUT_LEFT, ""));
      this.appendItem(new StringItem("", new StringBuffer().append(String.valueOf(categoryChooser.current.groupId)).
                                         append(" - ").append(categoryChooser.current.value).toString()));
      numberField = new TextField(super.safe.getProperty("form"), String.valueOf(currentEntry.order), 5,
                                TextField.NUMERIC | TextField.UNEDITABLE);
      this.append(numberField);
      descriptionField = new TextField(super.safe.getProperty("description"), currentEntry.description, 20,
                                           TextField.INITIAL_CAPS_WORD);
      this.append(descriptionField);
      super.safe.getDisplay().setCurrentItem(descriptionField);
      String[] desc = new String[super.safe.getIcons().length];
      for(int n = 0; n < desc.length; n++) desc[n] = " ";
      iconChoice = new KeyedChoiceGroup(super.safe.getProperty("icon"),
                                        ChoiceGroup.EXCLUSIVE,
                                        desc,
                                        super.safe.getIcons());
      // Preselects the stored icon; formIndex must lie within the icon array.
      iconChoice.setSelectedIndex(currentEntry.formIndex, true);
      this.append(iconChoice);
      super.cmdBack = new Command(super.safe.getProperty("backCmd"), Command.BACK, 1);
      this.addCommand(super.cmdBack);
      fieldCommand = new Command(super.safe.getProperty("fieldCmd"), Command.SCREEN, 1);
      this.addCommand(fieldCommand);
      super.cmdOk = new Command(super.safe.getProperty("saveCmd"), Command.SCREEN, 1);
      this.addCommand(super.cmdOk);
    }
    catch(Throwable e) {
      MessageAlertForm.getInstance().show(super.safe, null, e.getMessage(), super.displayable);
    }
  }
  /**
   * Rebuilds the list for the chosen category and returns false on failure. With no chosen
   * category (none, or groupId 0) it goes to the return screen, and on any other error to the
   * parent screen. In both failure cases it also releases the editor.
   */
  public final boolean initForm() {
    StringBuffer sb = null;
    int n;
    boolean ok = true;
    String[] desc = null;
    Image[] icons = null;
    boolean err = false;
    TableInfo[] entries = null;
    try {
      sb = new StringBuffer();
      sb.append(" ");
      sb.append(super.safe.getProperty("MIDlet-Name"));
      sb.append(" - ");
      sb.append(super.safe.getProperty("mnuForms"));
      sb.append(" - ");
      sb.append(super.safe.getProperty("listCmd"));
      this.setTitle(sb.toString());
      clearForm();
      super.initForm();
      mode = 0;
      if(categoryChooser.current == null || categoryChooser.current.groupId == 0) {
        err = true;
        throw new DataException(super.safe.getProperty("noCategoryChoose"));
      }
      // currentEntry serves as the query key here: the chooser's category, with order,
      // description, icon and status reset.
      currentEntry.categoryId = categoryChooser.current.groupId;
      currentEntry.order = 0;
      currentEntry.description = "";
      currentEntry.formIndex = 0;
      currentEntry.status = -1;
      entries = (TableInfo[])entryStore.loadRecords(currentEntry);


      this.append(new ImageItem(super.safe.getProperty("category"),
        super.safe.getIcons()[categoryChooser.current.ownerId], Item.LAYOUT_LEFT, ""));
      this.appendItem(new StringItem("", new StringBuffer().append(String.valueOf(categoryChooser.current.groupId)).
                                         append(" - ").append(categoryChooser.current.value).toString()));


      // A null or empty result gives an empty list.
      n = (entries == null || entries.length <= 0)?0:entries.length;
      desc = new String[n];
      icons = new Image[n];
      // Label example: description 'Bank' with order 12 gives ' Bank - (12)', shown with the icon
      // at that entry's formIndex.
      for(n = 0; n < desc.length; n++) {
        sb.setLength(0);
        sb.append(" ");
        sb.append(entries[n].description);
        sb.append(" - (");
        sb.append(entries[n].order);
        sb.append(")");
        desc[n] = sb.toString();
        icons[n] = super.safe.getIcons()[entries[n].formIndex];
      }
      // selectedEntryId relies on these labels ending in the entry number and ')'.
      listView = new KeyedChoiceGroup(super.safe.getProperty("list"),
                                      ChoiceGroup.EXCLUSIVE,
                                      desc,
                                      icons, "- (");
      this.append(listView);
      super.safe.getDisplay().setCurrentItem(listView);
      super.cmdBack = new Command(super.safe.getProperty("backCmd"), Command.BACK, 1);
      this.addCommand(super.cmdBack);
      if(!pickMode) {
        super.cmdInsert = new Command(super.safe.getProperty("insCmd"), Command.SCREEN, 1);
        this.addCommand(super.cmdInsert);
        // After the loop n equals the number of entries, so edit, copy, delete and fields are
        // offered only when the list is not empty.
        if(n > 0) {
          super.cmdEdit = new Command(super.safe.getProperty("editCmd"), Command.SCREEN, 1);
          this.addCommand(super.cmdEdit);
          copyAsCommand = new Command(super.safe.getProperty("copyAsCmd"), Command.SCREEN, 1);
          this.addCommand(copyAsCommand);
          super.cmdDelete = new Command(super.safe.getProperty("delCmd"), Command.SCREEN, 1);
          this.addCommand(super.cmdDelete);
          fieldCommand = new Command(super.safe.getProperty("fieldCmd"), Command.SCREEN, 1);
          this.addCommand(fieldCommand);
        }
      }
      else {
        super.cmdMenu = new Command(super.safe.getProperty("okCmd"), Command.SCREEN, 1);
        this.addCommand(super.cmdMenu);
      }
    }
    catch(Throwable e) {
      // err marks the missing-category case.
      super.displayable = err?this.returnScreen:this.parentScreen;
      MessageAlertForm.getInstance().show(super.safe, AlertType.ERROR, e.getMessage(), super.displayable);
      this.cleanup();
      ok = false;
    }
    return ok;
  }
  /**
   * Drops the last character of the selected list value and parses the rest as the entry number,
   * so '12)' gives 12; a value of any other shape throws NumberFormatException.
   */
  private int selectedEntryId() {
    String k = null;
    k = listView.getSelectedValue();
    return Integer.parseInt(k.substring(0, k.length()-1));
  }
  /**
   * Any previous field screen is cleaned up before a new one is built for the current category and
   * entry.
   */
  private void openFieldView() {
    if(this.fieldScreen != null) this.fieldScreen.cleanup();
    fieldScreen = new FieldEditScreen(super.safe, this, categoryChooser.current, this.currentEntry);
  }

  private void createCategoryChooser() {
    categoryChooser = new CategoryScreen(super.safe, this, returnScreen, true);
  }
}
