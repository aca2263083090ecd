/*
 * Starts DSafe on empty in-memory record stores and checks that the first screen asks for a new
 * master password, then its confirmation in a text field.
 */
package root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.LoginScreen;

public class StartTest {
	@Test
	public void firstStartAsksForANewMasterPasswordAndItsConfirmation() throws Exception {
		Host host = Host.start();
		LoginScreen login = host.waitFor(LoginScreen.class);
		// Expected labels come from the JAD properties through getProperty, so the test follows
		// whatever text the JAD sets.
		assertEquals(host.string("initPwd"), ((Form) login).get(0).getLabel());
		assertEquals(host.string("confirmPwd"), ((Form) login).get(1).getLabel());
		assertTrue(((Form) login).get(1) instanceof TextField);
	}
}
