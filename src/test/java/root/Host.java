package root;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts root.DSafe in MicroEmulator's headless host, in this JVM, and drives its screens.
 */
public final class Host {
	/**
	 * The running MIDlet. Its stores and properties are used directly by the tests.
	 */
	public final DSafe safe;

	private Host(DSafe safe) {
		this.safe = safe;
	}

	/** A first start on empty record stores kept in memory. */
	public static Host start() throws Exception {
		return start("memory");
	}

	/** A first start on empty record stores kept in files (under the test's user.home). */
	public static Host startOnFiles() throws Exception {
		// Removes the emulator's file stores so the run starts empty.
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
		return start("file");
	}

	/** A later start on the record stores the last file run left. */
	public static Host restart() throws Exception {
		return start("file");
	}

	private static Host start(String rms) throws Exception {
		// Clears the previous test's MIDlet, else the wait loop below would accept it at once.
		MIDletBridge.setCurrentMIDlet(null);
		// The system class loader puts the MIDlet in the tests' class space. Only then do the
		// instanceof check and the cast to DSafe below hold.
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--propertiesjad",
				System.getProperty("dsafe.jad", "target/dsafe.jad"), "root.DSafe" });
		// Waits up to 60 s, polling every 20 ms, for the MIDlet to show its first screen.
		long end = System.currentTimeMillis() + 60000;
		while (!(MIDletBridge.getCurrentMIDlet() instanceof DSafe)
				|| Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(20);
		}
		return new Host((DSafe) MIDletBridge.getCurrentMIDlet());
	}

	public Displayable current() {
		return Display.getDisplay(safe).getCurrent();
	}

	/** Waits until the current screen is of the given class (the wait screen hands on after 500 ms). */
	public <T> T waitFor(Class<T> type) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		Displayable shown;
		while (!type.isInstance(shown = current())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected " + type.getSimpleName() + ", shown: " + shown + " " + text(shown));
			}
			Thread.sleep(20);
		}
		return type.cast(shown);
	}

	/** Waits until the shown screen holds the text. */
	public void waitForText(String part) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!text(current()).contains(part)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected \"" + part + "\", shown: " + text(current()));
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the shown screen holds one text and no longer the other. */
	public void waitForText(String part, String gone) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!text(current()).contains(part) || text(current()).contains(gone)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected \"" + part + "\" without \"" + gone + "\", shown: " + text(current()));
			}
			Thread.sleep(20);
		}
	}

	public boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != safe;
	}

	public String string(String key) {
		return safe.getProperty(key);
	}

	/** Runs a command the way the screen's listener gets it. */
	public static void command(Displayable screen, Command cmd) throws Exception {
		((CommandListener) listener(screen)).commandAction(cmd, screen);
	}

	/** The public command field of a screen, such as "cmdOk". */
	public static Command cmd(Object screen, String name) throws Exception {
		return (Command) field(screen, name);
	}

	public static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only the class's own fields, so superclasses are searched in turn.
		// Private fields are opened with setAccessible.
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The command listener of a screen (the BaseForm behind a List). */
	public static Object listener(Displayable d) throws Exception {
		return field(d, "listener");
	}

	/** Picks a menu entry (0 categories ... 7 registration) on the menu shown. */
	public void open(int entry) throws Exception {
		List menu = waitFor(List.class);
		// SELECT_COMMAND is the command a List sends when an entry is chosen.
		menu.setSelectedIndex(entry, true);
		((CommandListener) listener(menu)).commandAction(List.SELECT_COMMAND, menu);
	}

	/** Types into the n-th text field of a form. */
	public static void type(Displayable form, int n, String text) {
		int seen = 0;
		for (int i = 0; i < ((Form) form).size(); i++) {
			Item item = ((Form) form).get(i);
			// Only text fields are counted: n = 1 sets the second text field, whatever items lie
			// between.
			if (item instanceof TextField && seen++ == n) {
				((TextField) item).setString(text);
				return;
			}
		}
		throw new AssertionError("no text field " + n);
	}

	/** Labels and texts of a form's items, joined; empty while the screen changes under the reader. */
	public static String text(Displayable d) {
		try {
			return read(d);
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static String read(Displayable d) {
		// A null title or label is written as "null".
		StringBuffer sb = new StringBuffer(d == null ? "" : String.valueOf(d.getTitle()));
		if (d instanceof Form) {
			for (int i = 0; i < ((Form) d).size(); i++) {
				Item item = ((Form) d).get(i);
				sb.append('|').append(item.getLabel());
				if (item instanceof StringItem) {
					sb.append(' ').append(((StringItem) item).getText());
				} else if (item instanceof TextField) {
					sb.append(' ').append(((TextField) item).getString());
				} else if (item instanceof ChoiceGroup) {
					for (int j = 0; j < ((ChoiceGroup) item).size(); j++) {
						// Each entry becomes " text;", which the tests' " name;" waits rely on.
						sb.append(' ').append(((ChoiceGroup) item).getString(j)).append(';');
					}
				}
			}
		}
		return sb.toString();
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				// Children go first, since File.delete does not remove a folder that still holds
				// files.
				deleteTree(children[i]);
			}
		}
		f.delete();
	}
}
