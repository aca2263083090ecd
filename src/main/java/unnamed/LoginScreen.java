package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import root.DSafe;

public final class LoginScreen extends BaseForm {
	private TextField passwordField;
	private TextField confirmField;
	private boolean initialSetup;
	private MainMenu mainMenu;
	private int tries;


	public LoginScreen(final DSafe safe) {
		super(safe, null, null, " " + safe.getProperty("MIDlet-Name") + " - " + safe.getProperty("scrLogin"));

		this.passwordField = null;
		this.confirmField = null;
		this.initialSetup = false;
		this.mainMenu = null;

		// The session timer checks idle time only while logged in, so it stays off on this screen.
		this.safe.getControl().loggedIn = false;

		// Determine whether we're performing the initial password setup
		this.tries = 0;
		final PasswordScreen storage = new PasswordScreen(this.safe, this);
		// Setup mode when there is no password record or no stored hash; it adds the confirm
		// field.
		this.initialSetup = (storage.passwordRecord == null || storage.passwordRecord.password == null);

		initForm();
	}

	public final boolean initForm() {
		super.initForm();
		clearForm();

		String hint;

		if (this.initialSetup) {
			hint = this.safe.getProperty("initPwd");
		} else { // enter password
			hint = this.safe.getProperty("pwd");
		}

		this.passwordField = new TextField(hint, "", 15, TextField.PASSWORD);
		append(this.passwordField);

		if (this.initialSetup) {
			hint = this.safe.getProperty("confirmPwd");
			this.confirmField = new TextField(hint, "", 15, TextField.PASSWORD);
			append(this.confirmField);

			final String msg = this.safe.getProperty("initPwdExt");
			append(msg);
		}

		this.cmdExit = new Command(this.safe.getProperty("exitCmd"), Command.EXIT, 1);
		addCommand(this.cmdExit);
		this.cmdMenu = new Command(this.safe.getProperty("connectCmd"), Command.SCREEN, 1);
		addCommand(this.cmdMenu);

		return true;
	}

	public final void commandAction(Command command, Displayable screen) {
		boolean error = false;
		ProfileRecord record = null;
		PasswordScreen storage = null;

		if (command == this.cmdMenu) {
			record = new ProfileRecord();
			// Trimmed here and in validateInput, so leading or trailing blanks never count.
			record.password = this.passwordField.getString().trim();

			error = !validateInput(record);
			if (!error) {
				// Save given password
				this.safe.setPassword(record.password);
				// Calculate hash code for given password
				final Sha1Hash digester = new Sha1Hash(record.password);
				// Keep the hash code instead of the password
				record.password = digester.getHexDigest(true);

				if (this.initialSetup) {
					// First master password being set -- save its hash
					this.mainMenu = new MainMenu(this.safe, this);
					record.failedTries = 0;
					storage = new PasswordScreen(this.safe, this);
					storage.saveRecord(record, true, 0);
				} else { // Validate entered password
					storage = new PasswordScreen(this.safe, null);

					final ProfileRecord result = storage.passwordRecord;
					if (result != null && result.password != null && !result.password.equals("")) {
						if (!result.password.equals(digester.getHexDigest(true))) {
							String errStr = this.safe.getProperty("errInvalidPwd");

							// Increment number of consecutive unsuccessful
							// login attempts
							++this.tries;

							// Delete protected data if maximum number of
							// tries has been reached
							result.failedTries++;
							// The tenth stored failure wipes the data; tries is raised so the
							// alert also ends the app.
							if (result.failedTries >= 10) {
								this.safe.getControl().cleanup();
								storage.saveRecord(result, false, 2);

								// Raise count so the alert shuts down the application
								this.tries = 10;
								errStr = errStr + "\n" + this.safe.getProperty("errInvalidPwdDataDeleted");
							} else { // Update number of tries
								storage.saveRecord(result, false, 0);
								// The ninth stored failure warns that one try is left.
								if (result.failedTries == 9) {
									errStr = errStr + "\n" + this.safe.getProperty("errInvalidPwdLastTry");
								}
							}

							// Shut down application if too many tries
							final boolean exit = (this.tries >= 3);
							MessageAlertForm.getInstance().showWithExit(this.safe, AlertType.WARNING, errStr, this, exit);
							error = true;
						} else { // Authentication OK
							this.mainMenu = new MainMenu(this.safe, this);
							result.failedTries = 0;
							storage.saveRecord(result, false, 0);
						}
					} else { // Password not found in data store
						MessageAlertForm.getInstance().show(this.safe, AlertType.ERROR, this.safe.getProperty("errNotFound"), this);
						error = true;
					}
				}
			}
		}

		// Purge storage class object and its values
		if (storage != null) {
			// Runs on every path, including exit and input errors.
			storage.cleanup();
		}

		if (!error) {
			if (this.mainMenu == null || this.mainMenu.menuList == null) {
				dispatchCommandTo(command, this.mainMenu, true);
			} else {
				dispatchCommandTo(command, this.mainMenu.menuList, false);
			}

			// From here the idle timer may relock after ten minutes.
			this.safe.getControl().loggedIn = true;
		}

		// Any command on this screen restarts the idle time.
		this.safe.getControl().touch();
	}

	/**
	 * Checks run in order and only the first failure is alerted; e.g. "abcd" fails the
	 * five-character minimum.
	 */
	private boolean validateInput(final ProfileRecord input) {
		boolean isValid = true;

		// Ensure non-zero length master password being entered
		if (input.password == null || input.password.trim().equals("")) {
			isValid = false;
			MessageAlertForm.getInstance().show(this.safe, null, StringUtil.replace(this.safe.getProperty("errRequired"), "{F}",
					this.safe.getProperty("pwd")), this);
		} else if (input.password.trim().length() < 5) {
			// Ensure wanted password is at least five characters long
			isValid = false;
			MessageAlertForm.getInstance().show(this.safe, null, this.safe.getProperty("errInvalidPwdSize"), this);
		} else if (this.initialSetup && this.confirmField.getString().trim().equals("")) {
			// Ensure non-zero length password being confirmed
			isValid = false;
			MessageAlertForm.getInstance().show(this.safe, null,
					StringUtil.replace(this.safe.getProperty("errRequired"), "{F}", this.safe.getProperty("confirmPwd")), this);
		} else if (this.initialSetup && this.confirmField.getString().trim().length() < 5) {
			// Ensure wanted password being confirmed is at least five characters
			// long
			isValid = false;
			MessageAlertForm.getInstance().show(this.safe, null, this.safe.getProperty("errInvalidPwdSize"), this);
		} else if (this.initialSetup && !this.confirmField.getString().trim().equals(input.password.trim())) {
			// Ensure wanted password is repeated correctly
			isValid = false;
			MessageAlertForm.getInstance().show(this.safe, null, this.safe.getProperty("confirmIsDistinct"), this);
		}

		return isValid;
	}

}
