/*
 * Tests backup and restore through the screen at menu index 6, once against a server started in a
 * separate JVM and once with none. NAME_ASCENDING runs "fails…" before "roundTrip…", since "f"
 * sorts before "r", which puts the no-server test first. result builds the expected screen text
 * from string-table entries.
 */
package root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.BackupRestoreForm;
import unnamed.CategoryStore;
import unnamed.DataRecord;
import unnamed.RecordDatabase;
import unnamed.RecordEntry;
import unnamed.StringUtil;

/** The test without server runs first, while BlueCove's stack in this JVM has never met one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackupTest {
	/** Runs backup (0) or restore (1) from the menu and waits for the result screen's text. */
	static void run(Host host, int mode, String result) throws Exception {
		host.open(6);
		BackupRestoreForm form = host.waitFor(BackupRestoreForm.class);
		((ChoiceGroup) form.get(0)).setSelectedIndex(mode, true);
		Host.command(form, form.cmdOk);
		host.waitForText(result);
		Host.command(form, form.cmdMenu);
		host.waitFor(List.class);
	}

	static String result(Host host, String key, String op) {
		// bakFail's text has an {F} placeholder, the confirmation an {OP} one. Both are filled
		// with the operation's text.
		return StringUtil.replace(host.string(key), key.equals("bakFail") ? "{F}" : "{OP}", host.string(op));
	}

	@Test
	public void roundTripBackupThenRestoreBringsBackTheSafe() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs BackupServer.java with the java launcher's source-file mode, with stderr merged so
		// that errors and the ready line share one stream.
		Process server = new ProcessBuilder(java, "-cp", "target/lib/*", "stubs/BackupServer.java").redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String line;
			// Waits for the ready line and echoes the output before it. If the stream ends first,
			// the test goes on anyway.
			while ((line = out.readLine()) != null && !line.startsWith("Backup server ready")) {
				System.out.println(line);
			}
			Host host = Host.start();
			AccessTest.setUp(host);
			ContentTest.category(host, 1, "Cards");
			ContentTest.form(host, 1, 1, "Visa");
			ContentTest.field(host, 1, 1, "Number", ContentTest.TEXT, 20, true, false);
			RecordDatabase data = new RecordDatabase(host.safe, AccessTest.PWD);
			ContentTest.record(data, 1, 1, 1, "4111");
			run(host, 0, result(host, "opConfirmation", "opCopy"));
			CategoryStore categories = new CategoryStore(host.safe);
			// Deleting every category cascades down to the data rows, which the zero count
			// confirms.
			categories.deleteMatching(null);
			assertEquals(0, ContentTest.count("dsafedata"));
			// rows kept under another master password do not read back
			host.safe.setPassword("another1");
			run(host, 1, result(host, "bakFail", "opRestore"));
			// Back to the password the backup was made with, so the second restore succeeds.
			host.safe.setPassword(AccessTest.PWD);
			run(host, 1, result(host, "opConfirmation", "opRestore"));
			// the restore closed the stores that the host shares: they are opened again
			DataRecord category = (DataRecord) new CategoryStore(host.safe).loadRecords(null)[0];
			assertEquals("Cards", category.value);
			assertEquals(1, ContentTest.count("dsafeforms"));
			assertEquals(1, ContentTest.count("dsafefields"));
			data = new RecordDatabase(host.safe, AccessTest.PWD);
			assertEquals("4111", ((RecordEntry) data.loadRecords(null)[0]).value);
		} finally {
			// Stops the server even when an assertion fails.
			server.destroy();
		}
	}

	@Test
	public void failsWithoutServerAndTheProgramGoesOn() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		run(host, 0, result(host, "bakFail", "opCopy"));
		run(host, 1, result(host, "bakFail", "opRestore"));
		// Both failures leave the MIDlet running.
		assertFalse(host.ended());
	}
}
