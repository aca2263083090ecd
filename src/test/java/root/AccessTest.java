/*
 * JUnit tests that drive the MIDlet through Host: first-start password setup, login counting and
 * the wipe after ten failures, idle relock, password change, the About screen, the generator,
 * registration and exit. Menu indices follow the screens they open: 3 change password, 4 About, 5
 * generator and 7 registration. The static helpers are shared with the other test classes.
 * storedProfile exposes the profile row, which begins with the password hash and then "|" and the
 * failed-try count.
 */
package root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.AboutForm;
import unnamed.ActivationForm;
import unnamed.LoginScreen;
import unnamed.MessageAlertForm;
import unnamed.PasswordGeneratorForm;
import unnamed.PasswordScreen;
import unnamed.RecordDatabase;
import unnamed.RecordEntry;
import unnamed.Sha1Hash;
import unnamed.StringUtil;

public class AccessTest {
	/**
	 * Seven characters, so it passes the length check that "abcd" and "abc" fail.
	 */
	static final String PWD = "secret1";

	/** Sets the master password on a first start and returns the menu list. */
	static List setUp(Host host) throws Exception {
		// On a first start the login screen has two fields: item 0 for the password and item 1 for
		// the confirmation.
		LoginScreen login = host.waitFor(LoginScreen.class);
		Host.type(login, 0, PWD);
		Host.type(login, 1, PWD);
		Host.command(login, Host.cmd(login, "cmdMenu"));
		return host.waitFor(List.class);
	}

	/** Logs in with a password on the login screen shown. */
	static void login(Host host, String pwd) throws Exception {
		LoginScreen login = host.waitFor(LoginScreen.class);
		Host.type(login, 0, pwd);
		Host.command(login, Host.cmd(login, "cmdMenu"));
	}

	static void exitFromMenu(Host host) throws Exception {
		List menu = host.waitFor(List.class);
		Host.command(menu, Host.cmd(Host.listener(menu), "cmdExit"));
		assertTrue(host.ended());
	}

	static String storedProfile() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("dsafeprofile", false);
		// Gives "" when the store has no rows. Opening with create set to false throws if the
		// store does not exist.
		String s = rs.getNumRecords() == 0 ? "" : new String(rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId()));
		rs.closeRecordStore();
		return s;
	}

	static int count(String store) throws Exception {
		// Opening with create set to true makes a missing store count as 0 instead of failing.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	/** Enters a password pair on a setup or change screen and waits for the alert. */
	private static void expectAlert(Host host, Form screen, String pwd, String confirm, String text) throws Exception {
		Host.type(screen, 0, pwd);
		Host.type(screen, 1, confirm);
		// The login screen submits with cmdMenu, the change screen with cmdOk.
		Host.command(screen, Host.cmd(screen, screen instanceof LoginScreen ? "cmdMenu" : "cmdOk"));
		host.waitFor(MessageAlertForm.class);
		host.waitForText(text);
		// Closes the alert with a null command on the current screen.
		Host.command(host.current(), null);
	}

	/** Wrong logins on one run until the alert holding the text; the run ends after its third. */
	private static void wrongLogins(Host host, int tries, String text) throws Exception {
		for (int i = 0; i < tries; i++) {
			login(host, "wrong12");
			host.waitFor(MessageAlertForm.class);
			host.waitForText(host.string("errInvalidPwd"));
			// Only the last try's alert is checked for the extra text.
			if (i == tries - 1) {
				host.waitForText(text);
			}
			Host.command(host.current(), null);
		}
	}

	@Test
	public void firstStartChecksAndStoresTheMasterPasswordHash() throws Exception {
		Host host = Host.start();
		LoginScreen login = host.waitFor(LoginScreen.class);
		// Checks in order: an empty password, a four-character one, a missing confirmation, then a
		// confirmation that differs.
		expectAlert(host, login, "", "", StringUtil.replace(host.string("errRequired"), "{F}", host.string("pwd")));
		expectAlert(host, login, "abcd", "abcd", host.string("errInvalidPwdSize"));
		expectAlert(host, login, PWD, "", StringUtil.replace(host.string("errRequired"), "{F}", host.string("confirmPwd")));
		expectAlert(host, login, PWD, PWD + "x", host.string("confirmIsDistinct"));
		List menu = setUp(host);
		// Eight menu entries, opened in the tests by index 0 to 7.
		assertEquals(8, menu.size());
		String stored = storedProfile();
		// The row starts with the hash's hex and then "|0|", meaning no failed tries. The plain
		// password never appears in it.
		assertTrue(stored, stored.startsWith(new Sha1Hash(PWD).getHexDigest(true) + "|0|"));
		assertFalse(stored.contains(PWD));
	}

	@Test
	public void laterStartLogsInWithTheRightPasswordAndCountsWrongOnes() throws Exception {
		// restart has to find the profile that setUp stored, so the stores must outlive the run.
		Host host = Host.startOnFiles();
		setUp(host);
		exitFromMenu(host);
		host = Host.restart();
		LoginScreen login = host.waitFor(LoginScreen.class);
		// A later start shows only the one password field.
		assertEquals(host.string("pwd"), login.get(0).getLabel());
		assertEquals(1, login.size());
		wrongLogins(host, 1, host.string("errInvalidPwd"));
		// One wrong try stores a count of 1, and the right login resets it to 0.
		assertTrue(storedProfile().indexOf("|1|") > 0);
		login(host, PWD);
		host.waitFor(List.class);
		assertTrue(storedProfile().indexOf("|0|") > 0);
		assertTrue(host.safe.getControl().loggedIn);
	}

	@Test
	public void failedLoginsEndTheRunWarnOnTheNinthAndWipeOnTheTenth() throws Exception {
		Host host = Host.startOnFiles();
		setUp(host);
		ContentTest.category(host, 1, "Cards");
		exitFromMenu(host);
		// Two runs of three wrong tries make six failures. The next run reaches nine and warns
		// with errInvalidPwdLastTry, and the first try after that, the tenth, wipes the data.
		for (int run = 0; run < 2; run++) {
			host = Host.restart();
			wrongLogins(host, 3, host.string("errInvalidPwd"));
			assertTrue("the third wrong try ends the run", host.ended());
		}
		host = Host.restart();
		wrongLogins(host, 3, host.string("errInvalidPwdLastTry"));
		assertTrue(storedProfile().indexOf("|9|") > 0);
		host = Host.restart();
		wrongLogins(host, 1, host.string("errInvalidPwdDataDeleted"));
		assertTrue(host.ended());
		// The wipe empties both the profile and the category stores.
		assertEquals(0, count("dsafeprofile"));
		assertEquals(0, count("dsafecategories"));
		host = Host.restart();
		// Three items again: the setup form comes back instead of the one-field login.
		assertEquals(2, host.waitFor(LoginScreen.class).size() - 1);
	}

	@Test
	public void idleTimeRelocksTheSafe() throws Exception {
		Host host = Host.start();
		setUp(host);
		// Moves the last activity 590 seconds back, ten seconds short of the ten minutes, then
		// opens About as activity.
		host.safe.getControl().profile.timestamp -= 590000L;
		host.open(4);
		Thread.sleep(300);
		host.waitFor(AboutForm.class);
		assertTrue("activity restarts the ten minutes", host.safe.getControl().loggedIn);
		// 600001 ms is just past ten minutes, so the safe must fall back to the login screen.
		host.safe.getControl().profile.timestamp -= 600001L;
		host.waitFor(LoginScreen.class);
		assertFalse(host.safe.getControl().loggedIn);
	}

	@Test
	public void changingThePasswordReencryptsTheData() throws Exception {
		Host host = Host.startOnFiles();
		setUp(host);
		// Writes a value encrypted under the old password before the change.
		RecordDatabase data = new RecordDatabase(host.safe, PWD);
		ContentTest.record(data, 1, 1, 1, "1234-5678");
		data.closeStore();
		host.open(3);
		PasswordScreen change = host.waitFor(PasswordScreen.class);
		expectAlert(host, change, "abc", "abc", host.string("errInvalidPwdSize"));
		Host.type(change, 0, "newpass");
		Host.type(change, 1, "newpass");
		Host.command(change, change.cmdOk);
		host.waitFor(List.class);
		assertTrue(storedProfile().startsWith(new Sha1Hash("newpass").getHexDigest(true) + "|"));
		exitFromMenu(host);
		host = Host.restart();
		wrongLogins(host, 1, host.string("errInvalidPwd"));
		login(host, "newpass");
		host.waitFor(List.class);
		data = new RecordDatabase(host.safe, "newpass");
		// The value written under PWD reads back under the new password, so the change
		// re-encrypted the data.
		assertEquals("1234-5678", ((RecordEntry) data.loadRecords(null)[0]).value);
		data.closeStore();
	}

	@Test
	public void aboutShowsTheSuiteAndNoKey() throws Exception {
		Host host = Host.start();
		setUp(host);
		host.open(4);
		String text = Host.text(host.waitFor(AboutForm.class));
		// Each key's text from the string table must appear. actNoKey stands for the unregistered
		// state.
		String[] keys = { "MIDlet-Name", "MIDlet-Version", "MIDlet-Description", "MIDlet-Vendor", "rights", "url", "actNoKey" };
		for (int i = 0; i < keys.length; i++) {
			assertTrue(keys[i], text.contains(host.string(keys[i])));
		}
	}

	/**
	 * The timeout stops the test if generation never ends.
	 */
	@Test(timeout = 60000)
	public void generatorDrawsFromTheChosenSetsOnly() throws Exception {
		Host host = Host.start();
		setUp(host);
		host.open(5);
		PasswordGeneratorForm gen = host.waitFor(PasswordGeneratorForm.class);
		Host.type(gen, 0, "12");
		// Only the third set is chosen, and every character is then asserted to be a digit.
		PasswordGeneratorForm.getFlagsGroup(gen).setSelectedFlags(new boolean[] { false, false, true, false });
		Host.command(gen, gen.cmdOk);
		String pwd = ((StringItem) gen.get(0)).getText();
		assertEquals(12, pwd.length());
		for (int i = 0; i < pwd.length(); i++) {
			assertTrue(pwd, Character.isDigit(pwd.charAt(i)));
		}
		// cmdMenu after generating stays on the generator and shows the size field again as item
		// 0.
		Host.command(gen, gen.cmdMenu);
		assertEquals(gen, host.current());
		assertTrue(gen.get(0).getLabel().equals(host.string("size")));
		Host.type(gen, 0, "");
		Host.command(gen, gen.cmdOk);
		ContentTest.alert(host, StringUtil.replace(host.string("errRequired"), "{F}", host.string("size")));
		// fewer characters than chosen sets: each set can't be in it
		host.waitFor(PasswordGeneratorForm.class);
		Host.type(gen, 0, "3");
		PasswordGeneratorForm.getFlagsGroup(gen).setSelectedFlags(new boolean[] { true, true, true, true });
		Host.command(gen, gen.cmdOk);
		// With size 3 and four sets chosen, the length is still exactly 3.
		assertEquals(3, ((StringItem) gen.get(0)).getText().length());
	}

	@Test
	public void aWrongRegistrationKeyIsRefused() throws Exception {
		Host host = Host.start();
		setUp(host);
		host.open(7);
		ActivationForm reg = host.waitFor(ActivationForm.class);
		Host.type(reg, 0, "Company");
		Host.type(reg, 1, "Person");
		Host.type(reg, 2, "123456");
		Host.type(reg, 3, "12345");
		Host.command(reg, reg.cmdOk);
		host.waitForText(host.string("errInvalidActKey"));
		// A refused key leaves no registered name.
		assertFalse(host.safe.getControl().hasName());
	}

	@Test
	public void exitEndsTheMidletFromTheLoginScreenAndTheMenu() throws Exception {
		Host host = Host.start();
		LoginScreen login = host.waitFor(LoginScreen.class);
		// Exit works before any login too.
		Host.command(login, login.cmdExit);
		assertTrue(host.ended());
		host = Host.start();
		setUp(host);
		exitFromMenu(host);
	}
}
