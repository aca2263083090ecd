package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import root.DSafe;

/**
 * Form base that routes commands and registers activity through the MIDlet's control on
 * construction, checks, cleanup and dispatch. Each touch is skipped when safe or its control is
 * null.
 */
public abstract class BaseForm extends BaseForm2 implements CommandListener {
	public DSafe safe = null;
	public Displayable displayable = null;
	private Displayable screenCommandTarget = null;
	public Command cmdBack = null;
	public Command cmdExit = null;
	public Command cmdOk = null;
	public Command cmdDelete = null;
	public Command cmdInsert = null;

	public Command cmdEdit = null;

	public Command cmdMenu= null;

	/**
	 * Empty constructor
	 */
	public BaseForm() {
	}

	/**
	 * Sets up a form.
	 * 
	 * @param safe
	 *            the MIDlet
	 * @param displayable
	 *            screen shown on a back or cancel command
	 * @param screenCommandTarget
	 *            screen shown on a screen command
	 * @param title
	 *            form title
	 */
	public BaseForm(DSafe safe, Displayable displayable,
			Displayable screenCommandTarget, String title) {
		super(title);
		this.safe = safe;
		this.displayable = displayable;
		this.screenCommandTarget = screenCommandTarget;
		if (this.safe != null && this.safe.getControl() != null) {
			safe.getControl().touch();
		}
	}

	public abstract void commandAction(Command command, Displayable display);
	
	/**
	 * Returns this item as a Displayable
	 * 
	 * @return this item
	 */
	public final Displayable asDisplayable() {
		return this;
	}

	/**
	 * Registers activity; no item is handled here.
	 */
	public boolean onCheck(WaitScreen item) {
		if (safe != null && safe.getControl() != null) {
			safe.getControl().touch();
		}
		return false;
	}

	/**
	 * Cleans up form.
	 */
	public void cleanup() {
		if (safe != null && safe.getControl() != null) {
			safe.getControl().touch();
		}
		clearForm();
		System.gc();
	}

	/**
	 * Clears form elements.
	 */
	public void clearForm() {
		setItemStateListener(null);
		if (safe != null && safe.getControl() != null) {
			safe.getControl().touch();
		}
		// Deletes index 0 until the form is empty. A failing delete or command removal is
		// swallowed so that the remaining items and commands are still removed.
		while (size() > 0) {
			try {
				delete(0);
			} catch (Throwable t) {
			}
		}
		// Commands are removed, but the fields keep their references, so the same commands can be
		// added again later.
		if (cmdBack != null) {
			try {
				removeCommand(cmdBack);
			} catch (Throwable t) {
			}
		}
		if (cmdMenu != null) {
			try {
				removeCommand(cmdMenu);
			} catch (Throwable t) {
			}
		}
		if (cmdExit != null) {
			try {
				removeCommand(cmdExit);
			} catch (Throwable t) {
			}
		}
		if (cmdOk != null) {
			try {
				removeCommand(cmdOk);
			} catch (Throwable t) {
			}
		}
		if (this.cmdDelete != null) {
			try {
				removeCommand(this.cmdDelete);
			} catch (Throwable t) {
			}
		}

		if (cmdInsert != null) {
			try {
				removeCommand(cmdInsert);
			} catch (Throwable t) {
			}
		}
		if (cmdEdit != null) {
			try {
				removeCommand(cmdEdit);
			} catch (Throwable t) {
			}
		}
		if (safe != null && safe.getControl() != null) {
			safe.getControl().touch();
		}
	}

	/**
	 * Clears the form and registers it as its own command listener.
	 */
	public boolean initForm() {
		getTitle();
		// Clearing first means a reused form has no items or commands left when it becomes its own
		// command listener.
		clearForm();
		setCommandListener(this);
		return true;
	}

	/**
	 * Handles BaseForm command.
	 */
	public final void dispatchCommand(Command cmd, boolean destroy) {
		dispatchCommandTo(cmd, null, destroy);
	}

	/**
	 * Handles BaseForm command.
	 */
	public final void dispatchCommandTo(Command cmd,
			Displayable displayable, boolean destroy) {
		if (safe != null && safe.getControl() != null) {
			safe.getControl().touch();
		}
		// A null command counts as a SCREEN command. It goes to screenCommandTarget when that is
		// set, otherwise to the displayable argument.
		if (cmd == null) {
			cmd = new Command("<none>", Command.SCREEN, 1);
		}
		if (cmd.getCommandType() == Command.EXIT || cmd.getCommandType() == Command.STOP) {
			safe.destroyApp(destroy);
		} else if (cmd.getCommandType() == Command.BACK
				|| cmd.getCommandType() == Command.CANCEL) {
			// Back and cancel use the screen given to the constructor, not the displayable
			// argument.
			show(safe, this.displayable);
		} else if (cmd.getCommandType() == Command.SCREEN && screenCommandTarget != null) {
			show(safe, screenCommandTarget);
		} else {
			// When called from dispatchCommand, this argument is null.
			show(safe, displayable);
		}
		System.gc();
	}

	/**
	 * Appends a string to a form.
	 */
	public int append(String item) {
		return super.append(item);
	}

	/**
	 * Appends an image to a form.
	 */
	public int append(Image item) {
		return super.append(item);
	}
}
