/*
 * Lists the fields defined for one table and lets the user insert, edit or delete them, switching
 * a single form between four layouts according to `mode`. `initForm` builds the list and records,
 * for each row, the field's order in `ids`. `showInsert`, `showEdit` and `showDelete` rebuild the
 * form around `editRecord`. `commandAction` copies the inputs back into `editRecord` and validates
 * them, then starts the `WaitScreen` instead of writing at once. `onCheck` then performs the
 * pending store work and returns to the list. `store` stays open from the constructor until Back
 * on the list or `cleanup`.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import root.DSafe;

public final class FieldEditScreen extends BaseForm {
    private TextField orderField = null;
    private TextField descriptionField = null;
    private KeyedChoiceGroup flagsGroup = null;
    private KeyedChoiceGroup listGroup = null;
    private TextField sizeField = null;
    private KeyedChoiceGroup typeGroup = null;
    private FieldStore store = null;
    private ProfileOptions editRecord = null;
    private Displayable returnScreen = null;
    /**
     * Every layout method sets this before adding its commands. `commandAction` and `onCheck` use
     * it to decide what Back, OK and the delete confirmation mean.
     */
    private int mode; // 0 = list 1 = insert 2 = edit 3 = delete
    private TableInfo tableInfo = null;
    private DataRecord categoryInfo = null;
    /**
     * Order proposed for the next insert, computed by `initForm` and shown read-only by
     * `showInsert`.
     */
    private int nextOrder = 0;
    /**
     * Parallel to the rows of `listGroup`: entry i holds the order of the field shown at row i,
     * not a store record id.
     */
    private int[] ids = null;
    private KeyedChoiceGroup passwordGroup = null;

    /**
     * On a `DataException` from opening the store or loading the list, an alert is shown and the
     * store is closed, leaving no usable list.
     */
    public FieldEditScreen(DSafe parent,
        Displayable tableScreen,
        DataRecord recordCategory,
        TableInfo tableRecord) {
        super(parent, tableScreen, null,
            new StringBuffer()
                    .append(" ")
                    .append(parent.getProperty("MIDlet-Name"))
                    .append(" - ")
                    .append(parent.getProperty("mnuFields"))
                    .append(" - ")
                    .append(parent.getProperty("listCmd"))
                    .toString());

        try {
            returnScreen = tableScreen;
            // The store stays open for the screen's lifetime and is closed either by Back on the
            // list or by `cleanup`.
            store = new FieldStore(super.safe, true);
            editRecord = new ProfileOptions();
            tableInfo = tableRecord;
            categoryInfo = recordCategory;
            // `editRecord` must exist before this call, because `initForm` fills it as the query
            // filter.
            initForm();
        }

        catch (DataException exception) {
            MessageAlertForm.getInstance().show(parent, null,
                exception.getMessage(), super.displayable);
            cleanup();
        }
    }

    public final void commandAction(Command command, Displayable screen) {
        boolean isHandled = false;
        Displayable nextScreen = screen;

        // Back either leaves the screen from the list or, from any other layout, rebuilds the list
        // without saving.
        if (command == super.cmdBack) {
            switch(mode) {
                case 0: // Cancel (List)
                    nextScreen = this;
                    // Sets the return screen for the base dispatch below and closes the store.
                    // With `store` null afterwards, `initForm` can no longer run on this instance.
                    super.displayable = returnScreen;
                    store.closeStore();
                    store = null;
                    editRecord = null;

                    break;

                case 2: // Back (Edit)
                case 3: // Back (Delete)
                case 1: // Back (Insert)
                    nextScreen = this;
                    super.displayable = this;
                    initForm();

                    break;
            }
        } else if (command == super.cmdInsert) {
            showInsert();
            nextScreen = this;

            // //////////////////////////////////////
            //
            // GOTO INSERT ACTION HANDLER
            // //////////////////////////////////////
        } else if (command == super.cmdEdit) {
            // Uses the order of the selected row, or -1 when the list is empty.
            showEdit(selectedId());
            nextScreen = this;

            // /////////////////////////////////////////
            //
            // GOTO EDIT ACTION HANDLER
            // /////////////////////////////////////////
        } else if (command == super.cmdMenu) {
            // In the delete layout `showDelete` binds the confirmation to `cmdMenu`. The deletion
            // itself runs later in `onCheck`. In other modes the command falls through to the base
            // dispatch.
            if (this.mode == 3) {
                WaitScreen.getInstance().start(this);
                isHandled = true;
            }

            // //////////////////////////////////////
            //
            // DELETE THE RECORD
            // //////////////////////////////////////
        } else if (command == super.cmdOk) {
            // Only an insert takes its keys from the form. An edit keeps the `formId`, `order` and
            // `recordId` that `loadRecord` read from the store.
            if (mode == 1) {
                editRecord.formId = tableInfo.order;
                // The order field is read-only and preset to `nextOrder`, so this normally parses
                // that proposal.
                editRecord.order = Integer.parseInt(StringUtil
                        .defaultZero(orderField.getString()));
                editRecord.recordId = -1;
            }

            editRecord.title = descriptionField.getString().trim();
            editRecord.required = flagsGroup.isSelected(0);
            editRecord.key = flagsGroup.isSelected(1);

            // A key field is forced to be required as well, so ticking only "pk" saves both flags
            // as true.
            if (editRecord.key && !editRecord.required) {
                editRecord.required = true;
            }

            editRecord.masked = flagsGroup.isSelected(2);
            editRecord.size = Integer.parseInt(StringUtil
                    .defaultZero(sizeField.getString()));
            // The selected index is stored directly as the type code, so the append order of
            // `typeGroup` defines the codes.
            editRecord.type = typeGroup.getSelectedIndex();
            editRecord.password = passwordGroup.isSelected(0);
            // `validate` shows its own alert on failure; the form then stays as it is and the
            // command goes to the base dispatch.
            isHandled = !validate(editRecord);

            // A valid record is written by `onCheck` under the wait screen. `isHandled` keeps the
            // base class from acting on OK as well.
            if (isHandled == false) {
                WaitScreen.getInstance().start(this);
                isHandled = true;
            }

            // //////////////////////////////////////
            //
            // SAVE THE RECORD DATA
            // //////////////////////////////////////
        } else if (command == super.cmdDelete) {
            // Only builds the confirmation layout; nothing is removed until the user confirms with
            // `cmdMenu`.
            showDelete(selectedId());
            nextScreen = this;
        }

        if (!isHandled) {
            dispatchCommandTo(command, nextScreen, false);
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported. For example, an insert
     * with order 0 and an empty title reports only the order. `required` holds the label of the
     * offending field.
     */
    private boolean validate(ProfileOptions entity) {
        String required = null;
        String alertText = null;

        if ((mode == 1) && (entity.order == 0)) {
            required = super.safe.getProperty("order");
        } else if ((mode == 1) &&
                recordExists(entity.formId,
                    entity.order)) {
            // The order is already taken in this table; this check applies only to an insert,
            // since an edit keeps its loaded order.
            required = super.safe.getProperty("order");
            alertText = StringUtil.replace(super.safe.getProperty(
                        "errOrderUsed"), "{F}", required);
        } else if ((entity.title == null) ||
                (entity.title.trim().equals(""))) {
            required = super.safe.getProperty("description");
        } else if (entity.type < 0) {
            required = super.safe.getProperty("type");
        } else if (entity.size < 1) {
            required = super.safe.getProperty("size");
        }

        // Most failures use the generic "required" message with the field label in place of `{F}`.
        // The duplicate-order case already has its own text.
        if (required != null) {
            if (alertText == null) {
                alertText = StringUtil.replace(super.safe.getProperty(
                            "errRequired"), "{F}", required);
            }

            MessageAlertForm.getInstance().show(super.safe, null, alertText,
                this);
        }

        return (required == null);
    }

    /**
     * Runs the work that `commandAction` deferred to the `WaitScreen`. A delete always ends on the
     * refreshed list. An insert or edit returns to the list only when `writeRecord` succeeds;
     * otherwise the form stays up and false is returned.
     */
    public final boolean onCheck(WaitScreen wait) {
        boolean valid = true;

        try {
            super.onCheck(wait);

            if (wait != null) {
                wait.showMessage(super.safe.getProperty("waitMessage"));
            }

            // `editRecord` is the record loaded by `showDelete`, so the row removed is the one
            // shown in the confirmation.
            if (mode == 3) {
                // DELETE
                store.delete(editRecord);
                super.displayable = this;
                initForm();
                BaseForm2.show(super.safe, super.displayable);
            } else if ((mode == 2) || (mode == 1)) {
                // INSERT OR EDIT
                if (valid = writeRecord(editRecord)) {
                    // `writeRecord` has already shown its own alert on failure, so only success
                    // rebuilds the list.
                    super.displayable = this;
                    initForm();
                }
            }

            // The wait screen is dismissed on success and on failure alike before any alert
            // appears.
            if (wait != null) {
                wait.returnToOwner();
            }
        }

        catch (DataException exception) {
            valid = false;

            if (wait != null) {
                wait.returnToOwner();
            }

            MessageAlertForm.getInstance().show(super.safe, AlertType.ERROR,
                exception.getMessage(), this);
        }

        return valid;
    }

    /**
     * Safe to call after Back on the list, because `store` is null by then and is not closed
     * twice.
     */
    public final void cleanup() {
        if (store != null) {
            store.closeStore();
        }

        editRecord = null;
        super.cleanup();
    }

    /**
     * Returns false and shows an alert when a `DataException` occurs, leaving the form on screen
     * for another try.
     */
    private boolean writeRecord(ProfileOptions entity) {
        boolean status = true;
        EntryData dirty = null;

        try {
            dirty = super.safe.getControl().profile;
            // The control's current profile is saved first. If that throws, the field record is
            // not written at all.
            super.safe.getControl().saveProfile(dirty, false);

            // An insert carries `recordId` -1, set in `commandAction`; an edit keeps the id from
            // the loaded record.
            if (mode == 1) {
                store.insert(entity);
            } else {
                store.update(entity);
            }
        }

        catch (DataException exception) {
            status = false;
            MessageAlertForm.getInstance().show(super.safe, null,
                exception.getMessage(), this);
        }

        return status;
    }

    /**
     * `recordId` is actually the field's order taken from `ids`, and it is passed to `loadRecord`
     * as the order key.
     */
    private void showDelete(int recordId) {
        try {
            setTitle(new StringBuffer()
                    .append(" ")
                    .append(super.safe.getProperty("MIDlet-Name"))
                    .append(" - ")
                    .append(super.safe.getProperty("scrField"))
                    .append(" - ")
                    .append(super.safe.getProperty("delCmd"))
                    .toString());
            mode = 3;
            super.initForm();
            // Replaces `editRecord` with the stored record, so the confirmation text and the later
            // delete both use the stored values.
            loadRecord(tableInfo.order, recordId);

            String title = new StringBuffer()
                .append(super.safe.getProperty("order")).append(":")
                .append(editRecord.order).append(" - ").append(editRecord.title)
                .toString();
            appendItem(new StringItem(super.safe.getProperty("opDelQuestion"),
                    title));
            // The confirmation uses `cmdMenu` and not `cmdOk`, so `commandAction` routes it to the
            // delete branch rather than the save branch.
            super.cmdBack = new Command(super.safe.getProperty("backCmd"),
                    Command.BACK, 1);
            addCommand(super.cmdBack);
            super.cmdMenu = new Command(super.safe.getProperty("okCmd"),
                    Command.SCREEN, 1);
            addCommand(super.cmdMenu);
        }

        catch (DataException exception) {
            MessageAlertForm.getInstance().show(super.safe, null,
                exception.getMessage(), super.displayable);
        }
    }

    /**
     * Looks a record up by table order and field order. It reuses `editRecord` as the filter and
     * then replaces it with the store's result.
     */
    private void loadRecord(int formId, int order)
        throws DataException {
        editRecord.formId = formId;
        editRecord.order = order;
        // If the store returns no match, `editRecord` becomes null and the callers that read its
        // fields fail.
        editRecord = (ProfileOptions) store.findFirst(editRecord);
    }

    /**
     * Builds an empty input form with the order fixed to `nextOrder`. Only the title, flags, size,
     * type and password option are left for the user to fill in.
     */
    private void showInsert() {
        setTitle(new StringBuffer()
                .append(" ")
                .append(super.safe.getProperty("MIDlet-Name"))
                .append(" - ")
                .append(super.safe.getProperty("scrField"))
                .append(" - ")
                .append(super.safe.getProperty("insCmd"))
                .toString());
        mode = 1;
        super.initForm();
        // A fresh record, so nothing from an earlier edit or list query leaks into the insert.
        editRecord = new ProfileOptions();

        // The category icon is picked by indexing the icon array with the category's `ownerId`.
        append(new ImageItem(super.safe.getProperty("category"),
                super.safe.getIcons()[categoryInfo.ownerId], Item.LAYOUT_LEFT,
                ""));
        appendItem(new StringItem("", categoryInfo.groupId + " - " +
                categoryInfo.value));

        // The form icon is loaded from a resource named after `formIndex`; if it can't be read,
        // the icon is simply omitted.
        try {
            append(new ImageItem(super.safe.getProperty("form"),
                    Image.createImage("/images/" + tableInfo.formIndex +
                    "b.png"), Item.LAYOUT_LEFT, ""));
        }

        catch (IOException exception) {
        }

        appendItem(new StringItem("", tableInfo.order + " - " +
                tableInfo.description));
        // At most two digits and not editable, so orders shown here range up to 99 and always
        // equal `nextOrder`.
        orderField = new TextField(new StringBuffer().append(" ")
                                                     .append(super.safe.getProperty("order"))
                                                     .toString(),
                String.valueOf(nextOrder), 2,
                TextField.UNEDITABLE | TextField.NUMERIC);
        append(orderField);
        descriptionField = new TextField(new StringBuffer().append(" ")
                                                           .append(super.safe.getProperty("description"))
                                                           .toString(), "", 30,
                TextField.INITIAL_CAPS_WORD);
        append(descriptionField);
        super.safe.getDisplay().setCurrentItem(descriptionField);
        // The three flag rows must stay in this order, because `commandAction` reads index 0 as
        // required, 1 as key and 2 as masked.
        flagsGroup = new KeyedChoiceGroup(new StringBuffer().append(" ")
                                                            .append(super.safe.getProperty("flags"))
                                                            .toString(),
                Choice.MULTIPLE);
        flagsGroup.append(new StringBuffer().append(" ")
                                            .append(super.safe.getProperty("required"))
                                            .toString(), null);
        flagsGroup.append(new StringBuffer().append(" ")
                                            .append(super.safe.getProperty("pk"))
                                            .toString(), null);
        flagsGroup.append(new StringBuffer().append(" ")
                                            .append(super.safe.getProperty("protected"))
                                            .toString(), null);
        append(flagsGroup);
        sizeField = new TextField(new StringBuffer().append(" ")
                                                    .append(super.safe.getProperty("size"))
                                                    .toString(), "", 3,
                TextField.NUMERIC);
        append(sizeField);
        // The six type rows define the stored type codes 0 to 5 in this order; `showEdit` must
        // append them identically.
        typeGroup = new KeyedChoiceGroup(new StringBuffer().append(" ")
                                                           .append(super.safe.getProperty("type"))
                                                           .toString(),
                Choice.EXCLUSIVE);
        typeGroup.append(new StringBuffer().append(" ")
                                           .append(super.safe.getProperty("typeText"))
                                           .toString(), null);
        typeGroup.append(new StringBuffer().append(" ")
                                           .append(super.safe.getProperty("typeNumber"))
                                           .toString(), null);
        typeGroup.append(new StringBuffer().append(" ")
                                           .append(super.safe.getProperty("typeDate"))
                                           .toString(), null);
        typeGroup.append(new StringBuffer().append(" ")
                                           .append(super.safe.getProperty("typeHour"))
                                           .toString(), null);
        typeGroup.append(new StringBuffer().append(" ")
                                           .append(super.safe.getProperty("typeCurrency"))
                                           .toString(), null);
        typeGroup.append(new StringBuffer().append(" ")
                                           .append(super.safe.getProperty("typeTimestamp"))
                                           .toString(), null);
        append(typeGroup);
        // A separate one-row multiple choice, read as index 0 for the password flag.
        passwordGroup = new KeyedChoiceGroup("", Choice.MULTIPLE);
        passwordGroup.append(new StringBuffer().append(" ")
                                               .append(super.safe.getProperty("isPassword"))
                                               .toString(), null);
        append(passwordGroup);
        super.cmdBack = new Command(super.safe.getProperty("backCmd"),
                Command.BACK, 1);
        addCommand(super.cmdBack);
        super.cmdOk = new Command(super.safe.getProperty("saveCmd"),
                Command.SCREEN, 1);
        addCommand(super.cmdOk);
    }

    /**
     * Same layout as the insert form, but prefilled from the stored record and without
     * space-prefixed labels. The flags and type are restored with the same indices that
     * `commandAction` reads back.
     */
    private void showEdit(int recordId) {
        try {
            setTitle(new StringBuffer()
                    .append(" ")
                    .append(super.safe.getProperty("MIDlet-Name"))
                    .append(" - ")
                    .append(super.safe.getProperty("scrField"))
                    .append(" - ")
                    .append(super.safe.getProperty("editCmd"))
                    .toString());
            mode = 2;
            super.initForm();
            // On a lookup failure the `DataException` skips the rest of the layout and only an
            // alert is shown.
            loadRecord(tableInfo.order, recordId);
            append(new ImageItem(super.safe.getProperty("category"),
                    super.safe.getIcons()[categoryInfo.ownerId],
                    Item.LAYOUT_LEFT, ""));
            appendItem(new StringItem("", categoryInfo.groupId + " - " +
                    categoryInfo.value));

            try {
                append(new ImageItem(super.safe.getProperty("form"),
                        Image.createImage("/images/" + tableInfo.formIndex +
                        "b.png"), Item.LAYOUT_LEFT, ""));
            }

            catch (IOException exception) {
            }

            appendItem(new StringItem("",
                    new StringBuffer().append(tableInfo.order).append(" - ")
                                      .append(tableInfo.description).toString()));
            orderField = new TextField(super.safe.getProperty("order"),
                    String.valueOf(editRecord.order), 2,
                    TextField.UNEDITABLE | TextField.NUMERIC);
            append(orderField);
            descriptionField = new TextField(super.safe.getProperty(
                        "description"), editRecord.title, 30,
                    TextField.INITIAL_CAPS_WORD);
            append(descriptionField);
            super.safe.getDisplay().setCurrentItem(descriptionField);
            flagsGroup = new KeyedChoiceGroup(super.safe.getProperty("flags"),
                    Choice.MULTIPLE);
            flagsGroup.append(super.safe.getProperty("required"), null);
            flagsGroup.append(super.safe.getProperty("pk"), null);
            flagsGroup.append(super.safe.getProperty("protected"), null);
            // The array follows the row order required, key, masked.
            flagsGroup.setSelectedFlags(new boolean[] {
                    editRecord.required, editRecord.key, editRecord.masked
                });
            append(flagsGroup);
            sizeField = new TextField(super.safe.getProperty("size"),
                    String.valueOf(editRecord.size), 3,
                    TextField.NUMERIC);
            append(sizeField);
            typeGroup = new KeyedChoiceGroup(super.safe.getProperty("type"),
                    Choice.EXCLUSIVE);
            typeGroup.append(super.safe.getProperty("typeText"), null);
            typeGroup.append(super.safe.getProperty("typeNumber"), null);
            typeGroup.append(super.safe.getProperty("typeDate"), null);
            typeGroup.append(super.safe.getProperty("typeHour"), null);
            typeGroup.append(super.safe.getProperty("typeCurrency"), null);
            typeGroup.append(super.safe.getProperty("typeTimestamp"), null);
            // The stored type code is used directly as the row index.
            typeGroup.setSelectedIndex(editRecord.type, true);
            append(typeGroup);
            passwordGroup = new KeyedChoiceGroup("", Choice.MULTIPLE);
            passwordGroup.append(super.safe.getProperty("isPassword"), null);
            passwordGroup.setSelectedIndex(0, editRecord.password);
            append(passwordGroup);
            super.cmdBack = new Command(super.safe.getProperty("backCmd"),
                    Command.BACK, 1);
            addCommand(super.cmdBack);
            super.cmdOk = new Command(super.safe.getProperty("saveCmd"),
                    Command.SCREEN, 1);
            addCommand(super.cmdOk);
        }

        catch (DataException exception) {
            MessageAlertForm.getInstance().show(super.safe, null,
                exception.getMessage(), super.displayable);
        }
    }

    /**
     * Resets to list mode and reloads every field of the current table. It also recomputes `ids`
     * and `nextOrder`. Returns false after closing the store if loading fails.
     */
    public final boolean initForm() {
        ProfileOptions[] items = null;
        int count = 0;
        StringBuffer buffer = new StringBuffer();
        boolean status = true;
        String[] descriptions = null;

        try {
            setTitle(new StringBuffer()
                    .append(" ")
                    .append(super.safe.getProperty("MIDlet-Name"))
                    .append(" - ")
                    .append(super.safe.getProperty("scrField"))
                    .append(" - ")
                    .append(super.safe.getProperty("listCmd"))
                    .toString());
            mode = 0;
            super.initForm();
            // `editRecord` doubles as the query filter: the table's order selects its fields, and
            // the other keys are cleared.
            editRecord.formId = tableInfo.order;
            editRecord.order = 0;
            editRecord.title = "";
            editRecord.recordId = -1;
            items = (ProfileOptions[]) store.loadRecords(editRecord);
            append(new ImageItem(super.safe.getProperty("category"),
                    super.safe.getIcons()[categoryInfo.ownerId],
                    Item.LAYOUT_LEFT, ""));
            appendItem(new StringItem("", categoryInfo.groupId + " - " +
                    categoryInfo.value));

            try {
                append(new ImageItem(super.safe.getProperty("form"),
                        Image.createImage("/images/" + tableInfo.formIndex +
                        "b.png"), Item.LAYOUT_LEFT, ""));
            }

            catch (IOException exception) {
            }

            appendItem(new StringItem("",
                    new StringBuffer().append(tableInfo.order).append(" - ")
                                      .append(tableInfo.description).toString()));
            // A null or empty result gives an empty list, empty `ids` and no Edit or Delete
            // commands.
            count = ((items != null) && (items.length > 0)) ? items.length : 0;
            descriptions = new String[count];

            String[] paddedOrders = new String[count];
            ids = new int[count];
            listGroup = new KeyedChoiceGroup(super.safe.getProperty("list"),
                    Choice.EXCLUSIVE);

            // Each row shows the title; `ids` keeps the order so the selected row maps back to a
            // store key.
            for (int i = 0; i < count; i++) {
                buffer.setLength(0);
                buffer.append(" ");
                buffer.append(items[i].title);
                descriptions[i] = buffer.toString();
                paddedOrders[i] = StringUtil.padString(String.valueOf(
                            items[i].order), 2, "D", "0");
                ids[i] = items[i].order;
                listGroup.append(descriptions[i], null);
            }

            append(listGroup);
            super.safe.getDisplay().setCurrentItem(listGroup);
            // One pass in list order, where each order equal to the current candidate bumps it.
            // For example, orders 1, 2, 4 give 3.
            nextOrder = 1;

            // `padString` pads to two digits, and `parseInt` turns the padded text back into the
            // number, so "04" compares as 4.
            for (int i = 0; i < paddedOrders.length; i++) {
                if (Integer.parseInt(paddedOrders[i]) == nextOrder) {
                    nextOrder++;
                }
            }

            super.cmdBack = new Command(super.safe.getProperty("backCmd"),
                    Command.BACK, 1);
            addCommand(super.cmdBack);
            super.cmdInsert = new Command(super.safe.getProperty("insCmd"),
                    Command.SCREEN, 1);
            addCommand(super.cmdInsert);

            // Edit and Delete appear only when a row exists for them to act on.
            if (count > 0) {
                super.cmdEdit = new Command(super.safe.getProperty("editCmd"),
                        Command.SCREEN, 1);
                addCommand(super.cmdEdit);
                super.cmdDelete = new Command(super.safe.getProperty("delCmd"),
                        Command.SCREEN, 1);
                addCommand(super.cmdDelete);
            }
        }

        catch (DataException exception) {
            // A failed reload closes the store and returns false to the caller.
            MessageAlertForm.getInstance().show(super.safe, null,
                exception.getMessage(), super.displayable);
            cleanup();
            status = false;
        }

        return status;
    }

    /**
     * Returns the order of the selected row, or -1 when the list has no rows.
     */
    private int selectedId() {
        return (listGroup.size() > 0) ? ids[listGroup.getSelectedIndex()] : (-1);
    }

    /**
     * Reports a read failure as an existing record, so `validate` then refuses the insert instead
     * of risking a duplicate order.
     */
    private boolean recordExists(int formId, int order) {
        ProfileOptions record = null;
        int count = 0;
        boolean exists = true;

        record = new ProfileOptions();

        try {
            record.formId = formId;
            record.order = order;
            // A match on table and field order alone counts as taken.
            exists = (store.findFirst(record) != null);
        }

        catch (DataException exception) {
        }

        return exists;
    }
}
