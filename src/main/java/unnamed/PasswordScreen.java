/*
 * Sets or changes the master password with a two-field entry form. `load` fetches the stored
 * password record, and `initForm` decides from it whether this is a first password. OK validates
 * both fields and starts the `WaitScreen`. `onCheck` then replaces the text with its SHA-1 hex
 * digest, saves it, and for an existing password re-encrypts the data before storing the new hash.
 * `saveRecord` also has a mode that deletes every store.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import root.DSafe;

public final class PasswordScreen extends BaseForm {
    private TextField newPwdField = null;
    private TextField confirmField = null;
    private ProfileStore passwordStore = null;
    public ProfileRecord passwordRecord = null;
    /**
     * True when no password is stored yet; then the record is inserted rather than updated, and no
     * data is re-encrypted.
     */
    private boolean isNewPassword = true;
    /**
     * Static, so once any instance finds a stored record it stays true for every later instance.
     */
    private static boolean hasPassword = false;

    /**
     * `load` must run before `initForm`, which reads `passwordRecord` to set `isNewPassword`.
     */
    public PasswordScreen(DSafe parent, Displayable mainMenuScreen) {
        super(parent, mainMenuScreen, null,
            new StringBuffer()
                    .append(parent.getProperty("MIDlet-Name"))
                    .append(" - ")
                    .append(parent.getProperty("mnuChangePwd"))
                    .toString());

        try {
            passwordStore = new ProfileStore(super.safe);
            passwordRecord = new ProfileRecord();
            load();
            initForm();
        }

        catch (DataException exception) {
            MessageAlertForm.getInstance().show(parent, null,
                exception.getMessage(), super.displayable);
            cleanup();
        }
    }

    public final boolean initForm() {
        super.initForm();
        super.clearForm();

        isNewPassword = false;

        // A missing record, a null password or an empty password all count as having no password.
        if ((passwordRecord == null) || (passwordRecord.password == null) ||
                passwordRecord.password.equals("")) {
            isNewPassword = true;
        }
        // Both inputs are limited to 15 characters.
        newPwdField = new TextField(super.safe.getProperty("newPwd"), "", 15,
                TextField.PASSWORD);
        append(newPwdField);
        confirmField = new TextField(super.safe.getProperty("confirmPwd"), "",
                15, TextField.PASSWORD);
        append(confirmField);
        super.cmdBack = new Command(super.safe.getProperty("backCmd"),
                Command.BACK, 1);
        addCommand(super.cmdBack);
        super.cmdOk = new Command(super.safe.getProperty("saveCmd"),
                Command.SCREEN, 1);
        addCommand(super.cmdOk);

        return true;
    }

    public final void commandAction(Command command, Displayable screen) {
        boolean isHandled = false;

        if (command == super.cmdOk) {
            passwordRecord.password = newPwdField.getString().trim();
            passwordRecord.failedTries = 0;

            // A new record is marked with id -1 before it is inserted.
            if (isNewPassword) {
                passwordRecord.recordId = -1;
            }

            // `validate` shows its own alert on failure; the command then falls through to the
            // base dispatch.
            isHandled = !validate(passwordRecord);

            if (isHandled == false) {
                WaitScreen.getInstance().start(this);
                isHandled = true;
            }
        }

        if (!isHandled) {
            dispatchCommandTo(command, screen, false);
        }
    }

    /**
     * The first failing check wins, in this order: new password present, at least 5 characters,
     * confirmation present, confirmation at least 5 characters, both equal. All comparisons use
     * trimmed text, so "abcde " matches "abcde".
     */
    private boolean validate(ProfileRecord entity) {
        boolean isValid = true;

        if ((entity.password == null) ||
                (entity.password.trim().equals(""))) {
            isValid = false;
            MessageAlertForm.getInstance().show(super.safe, null,
                StringUtil.replace(super.safe.getProperty("errRequired"), "{F}",
                    super.safe.getProperty("newPwd")), this);
        } else if (entity.password.trim().length() < 5) {
            isValid = false;
            MessageAlertForm.getInstance().show(super.safe, null,
                super.safe.getProperty("errInvalidPwdSize"), this);
        } else if (confirmField.getString().trim().equals("")) {
            isValid = false;
            MessageAlertForm.getInstance().show(super.safe, null,
                StringUtil.replace(super.safe.getProperty("errRequired"), "{F}",
                    super.safe.getProperty("confirmPwd")), this);
        } else if (confirmField.getString().trim().length() < 5) {
            isValid = false;
            MessageAlertForm.getInstance().show(super.safe, null,
                super.safe.getProperty("errInvalidPwdSize"), this);
        } else if (!confirmField.getString().trim()
                                    .equals(entity.password.trim())) {
            isValid = false;
            MessageAlertForm.getInstance().show(super.safe, null,
                super.safe.getProperty("confirmIsDistinct"), this);
        }

        return isValid;
    }

    public final void cleanup() {
        if (passwordStore != null) {
            passwordStore.closeStore();
        }

        passwordRecord = null;
        super.cleanup();
    }

    /**
     * `saveMode` 1 re-encrypts the data under the new password and 2 deletes every store and the
     * password record. Any other value only updates the record. `isNew` bypasses both modes and
     * just inserts.
     */
    public final boolean saveRecord(ProfileRecord entity, boolean isNew,
        int saveMode) {
        RecordStoreAccess conn = null;
        boolean isSaved = true;

        try {
            // The other numeric fields of the record are stored as zero on every save.
            entity.length = 0;
            entity.timeout = 0;
            entity.checksum = 0;
            entity.retries = 0;
            entity.mode = 0;
            entity.priority = 0;
            entity.level = 0;
            entity.extra = 0;

            if (isNew) {
                passwordStore.insert(entity);
            } else {
                // In mode 1 the update is postponed until re-encryption has succeeded.
                if (saveMode != 1) {
                    passwordStore.update(entity);
                }

                if (saveMode == 1) {
                    conn = new RecordDatabase(super.safe, super.safe.getPassword());
                    ((RecordDatabase) conn).reencryptAll(newPwdField.getString()
                                                                    .trim());
                    // the new hash is kept only once the data is under the new password
                    passwordStore.update(entity);
                    super.safe.setPassword(newPwdField.getString().trim());
                } else if (saveMode == 2) {
                    // Mode 2 opens and deletes each store in turn, then removes the password
                    // record. Each handle is nulled right away, so the `finally` block has nothing
                    // left to close.
                    conn = new RecordDatabase(super.safe, super.safe.getPassword());
                    conn.deleteStore();
                    conn = null;
                    conn = new FieldStore(super.safe);
                    conn.deleteStore();
                    conn = null;
                    conn = new FormStore(super.safe);
                    conn.deleteStore();
                    conn = null;
                    conn = new CategoryStore(super.safe);
                    conn.deleteStore();
                    conn = null;
                    conn = new RecordControl(super.safe);
                    conn.deleteStore();
                    conn = null;
                    passwordStore.delete(entity);
                }
            }
        }

        catch (DataException exception) {
            isSaved = false;
            MessageAlertForm.getInstance().show(super.safe, null,
                exception.getMessage(), this);
        }

        finally {
            // Closes the database handle opened for re-encryption even when a `DataException` is
            // thrown.
            if (conn != null) {
                conn.closeStore();
            }
        }

        return isSaved;
    }

    public final boolean onCheck(final WaitScreen wait) {
        boolean isSaved = false;

        try {
            super.onCheck(wait);

            if (wait != null) {
                wait.showMessage(super.safe.getProperty("waitMessage"));
            }

            // The plain text is replaced by its hex digest before saving. `commandAction` rereads
            // the field on every OK, so a failed save does not hash a digest again.
            final Sha1Hash hashGenerator = new Sha1Hash(passwordRecord.password);
            passwordRecord.password = hashGenerator.getHexDigest(true);
            // Always called with mode 1, so an existing password triggers re-encryption.
            isSaved = saveRecord(passwordRecord, isNewPassword, 1);

            if (wait != null) {
                wait.returnToOwner();
            }

            // After a successful save the store is closed, and Back is dispatched to leave the
            // screen.
            if (isSaved) {
                cleanup();
                commandAction(super.cmdBack, super.displayable);
            }
        }

        catch (Exception exception) {
            isSaved = false;

            if (wait != null) {
                wait.returnToOwner();
            }

            MessageAlertForm.getInstance().show(super.safe, AlertType.ERROR,
                exception.getMessage(), this);
        }

        return isSaved;
    }

    /**
     * Keeps the first record the store returns for a null filter as the current password record.
     */
    private void load() throws DataException {
        final ProfileRecord stored = (ProfileRecord) passwordStore.findFirst(null);

        // with no stored record the new one made by the constructor is kept
        if (stored != null) {
            passwordRecord = stored;
        }

        if ((stored != null) && (hasPassword == false)) {
            hasPassword = true;
        }
    }
}
