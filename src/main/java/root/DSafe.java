/*
 * A MIDlet that starts the program, holds shared state for the screens, and returns to the login
 * screen whenever it is started. The first startApp loads a UTF-8 string table and four icons,
 * then creates the SessionControl and saves an empty EntryData profile when the control has none.
 * Screens reach the control, icons, display and in-memory master password through the getters.
 * getProperty looks in the JAD or manifest first and then in the string table.
 */
package root;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.EntryData;
import unnamed.LoginScreen;
import unnamed.ResourceStrings;
import unnamed.SessionControl;

/**
 * The MIDlet: loads the string table and the icons, keeps the control and the master password,
 * and shows the login screen.
 */
public final class DSafe extends MIDlet {
	private static final int ICON_COUNT = 4;

	private ResourceStrings props = null;
	private Image[] icons = null;
	private SessionControl control = null;
	private String password = null;

	protected final void startApp() {
		// control is null only on the first start, so a resume after pauseApp skips loading and
		// only shows the login screen again.
		if (control == null) {
			try {
				props = new ResourceStrings();
				InputStream is = getClass().getResourceAsStream("/strings.properties");
				props.load(is, "UTF-8");
				is.close();
				icons = new Image[ICON_COUNT];
				for (int i = 0; i < ICON_COUNT; i++) {
					icons[i] = Image.createImage("/images/icon" + i + ".png");
				}
			} catch (Exception e) {
				// A missing resource leaves props unloaded or some icons null; start-up still goes
				// on, and getProperty can then answer only from app properties.
				e.printStackTrace();
			}
			control = new SessionControl(this, null);
			if (control.profile == null) {
				// Creates a profile record on a first run, so later code finds control.profile
				// set.
				control.saveProfile(new EntryData(), true);
			}
		}
		// Runs on every startApp, including resumes, so the user must log in again after a pause.
		showLogin();
	}

	protected final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * The app property (JAD / manifest) when there is one, else the string table's text.
	 */
	public final String getProperty(String key) {
		String value = getAppProperty(key);
		// props is null if creating the string table failed, and then only the app property is
		// used.
		if (value == null && props != null) {
			value = props.get(key);
		}
		return value;
	}

	public final ResourceStrings getProps() {
		return props;
	}

	public final SessionControl getControl() {
		return control;
	}

	public final Display getDisplay() {
		return Display.getDisplay(this);
	}

	public final Image[] getIcons() {
		return icons;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void showLogin() {
		// Builds a fresh LoginScreen on each call rather than reusing one.
		getDisplay().setCurrent(new LoginScreen(this));
	}
}
