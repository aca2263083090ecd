/*
 * Builds the application's main menu as an implicit list and opens the feature screen picked from
 * it. The constructor cleans up the login screen it replaces, then initForm fills the list and
 * makes it the current display. commandAction later maps the selected index to a screen. Each
 * feature screen is kept in its own field, so picking it again first cleans up the old instance
 * before a fresh one is built and given the dispatched command.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import root.DSafe;

/**
 * Menu that leads to all other screens. Also shows the screen title.
 * 
 */
public final class MainMenu extends BaseForm {

	public List menuList = null;

	private PasswordScreen changePasswordScreen = null;
	private AboutForm aboutScreen = null;
	private CategoryScreen categoryScreen = null;
	private FormEditor formListScreen = null;
	private RecordEditor dataScreen = null;
	private ActivationForm regScreen = null;
	private PasswordGeneratorForm pwdgenScreen = null;
	private BackupRestoreForm backupScreen = null;

	private boolean regDone = false;

	/**
	 * When previousForm is given it must be a LoginScreen, since it is cast and cleaned up before
	 * the menu is built and shown.
	 */
	public MainMenu(DSafe safe, BaseForm2 previousForm) {

		// The title joins two properties with a dash: for example, a name "X" and menu text "Menu"
		// give "X - Menu".
		super(safe, null, null, new StringBuffer().append(safe.getProperty("MIDlet-Name")).append(" - ").append(safe.getProperty("scrMenu")).toString());
		if (previousForm!=null) {
			((LoginScreen)previousForm).cleanup();
		}
		initForm();
		super.safe.getControl().touch();
	}

	public final boolean initForm() {

		super.initForm();
		super.clearForm();

		// If registry key already entered, don't show it again
		regDone = super.safe.getControl().profile.text != null && !StringUtil.removeAll(super.safe.getControl().profile.text, "null").equals("");

		// Registration counts as done when the profile text is non-null and is not empty once
		// every "null" substring is removed, so a text of "nullnull" still shows the entry. When
		// done, the list has seven entries; otherwise an eighth registration entry sits at index
		// 7.
		String[] menuStrings = new String[regDone?7:8];
		menuStrings[0] = super.safe.getProperty("mnuCategory");
		menuStrings[1] = super.safe.getProperty("mnuForms");
		menuStrings[2] = super.safe.getProperty("mnuData");
		menuStrings[3] = super.safe.getProperty("mnuChangePwd");
		menuStrings[4] = super.safe.getProperty("mnuAbout");
		menuStrings[5] = super.safe.getProperty("mnuGenPwd");
		menuStrings[6] = super.safe.getProperty("mnuBackRest");
		if (!regDone) {
			menuStrings[7] = super.safe.getProperty("mnuRegistry");
		}

		this.menuList = new List(this.getTitle(), Choice.IMPLICIT);
		for (int i=0;i<menuStrings.length;i++) {
			menuList.append(menuStrings[i], null);
		}
		// Preselecting index 0 means a select with no prior navigation opens the categories
		// screen.
		menuList.setSelectedIndex(0,true);

		// set a command listener - menu command will be handled on super
		super.cmdExit= new Command(super.safe.getProperty("exitCmd"), Command.EXIT, 1);
		this.menuList.addCommand(super.cmdExit);
		// The list, not this form, is what gets displayed, so its commands and selections come
		// back through this class's commandAction.
		this.menuList.setCommandListener(this);

		super.safe.getDisplay().setCurrent(this.menuList);

		return true;
	}



	/**
	 * Back and exit commands go to the base class with this form as target; any other command is
	 * treated as a list selection. The target starts as d, so an index with no matching case
	 * dispatches back to the displayable that raised the command.
	 */
	public final void commandAction(Command c, Displayable d) {

		super.safe.getControl().touch();

		if (c!=null && (c.getCommandType()==Command.BACK || c.getCommandType()==Command.EXIT)) {
			dispatchCommandTo(c, this, false);
			return;
		}

		Displayable commandTarget = d;
		switch (menuList.getSelectedIndex()) {
		case 0: // Categories panel
			if (this.categoryScreen!=null) {
				this.categoryScreen.cleanup();
			}
			this.categoryScreen = null;
			this.categoryScreen = new CategoryScreen(super.safe, this.menuList);
			commandTarget = this.categoryScreen;
			break;
		case 1: // Form definition panel
			if (this.formListScreen!=null) {
				this.formListScreen.cleanup();
			}
			this.formListScreen = null;
			this.formListScreen = new FormEditor(super.safe, this.menuList, false);
			// For the form editor and the record editor, the command goes to their category
			// chooser rather than to the screen object, so that chooser is what opens first.
			commandTarget = formListScreen.categoryChooser;
			break;
		case 2: // Data entry panel
			if (this.dataScreen!=null) {
				this.dataScreen.cleanup();
			}
			this.dataScreen = null;
			this.dataScreen = new RecordEditor(super.safe, this.menuList);
			commandTarget = this.dataScreen.navigator.categoryChooser;
			break;
		case 3: // Change password
			if (this.changePasswordScreen!=null) {
				this.changePasswordScreen.cleanup();
			}
			this.changePasswordScreen = null;
			this.changePasswordScreen = new PasswordScreen(super.safe, this.menuList);
			commandTarget = this.changePasswordScreen;
			break;
		case 4: // About panel
			if (this.aboutScreen!=null) {
				this.aboutScreen.cleanup();
			}
			this.aboutScreen = null;
			this.aboutScreen = new AboutForm(super.safe, this.menuList);
			commandTarget = this.aboutScreen;
			break;
		case 5: // Password generator panel
			if (this.pwdgenScreen!=null) {
				this.pwdgenScreen.cleanup();
			}
			this.pwdgenScreen = null;
			this.pwdgenScreen = new PasswordGeneratorForm(super.safe, this.menuList);
			commandTarget = this.pwdgenScreen;
			break;
		case 6: // Backup / Restore panel
			if (this.backupScreen!=null) {
				this.backupScreen.cleanup();
			}
			this.backupScreen = null;
			this.backupScreen = new BackupRestoreForm(super.safe, this.menuList);
			commandTarget = this.backupScreen;
			break;
		case 7: // Registration panel
			// Index 7 only exists when regDone was false while the list was built; the check keeps
			// the activation screen from being created in any other case.
			if (!regDone) {
				if (this.regScreen!=null) {
					this.regScreen.cleanup();
				}
				this.regScreen = null;
				this.regScreen = new ActivationForm(super.safe, this.menuList);
				commandTarget = this.regScreen;
			}
			break;
		}

		// Dispatch show command to target
		dispatchCommandTo(c, commandTarget, false);

	}

}
