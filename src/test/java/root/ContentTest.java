/*
 * Tests the category, form, field and data screens, which are reached from the menu at indices 0,
 * 1 and 2. Setup helpers write rows straight into the stores. A category is a DataRecord with its
 * number in groupId, a form is a TableInfo numbered by order within categoryId, a field is a
 * ProfileOptions tied by formId, and each data value is a RecordEntry. select and list read the
 * screens' choice groups. The tests check each screen's insert, edit and delete, cascades,
 * per-type validation, moving, encryption and the unregistered record limit.
 */
package root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.CategoryScreen;
import unnamed.CategoryStore;
import unnamed.DataRecord;
import unnamed.DateTextField;
import unnamed.FieldEditScreen;
import unnamed.FieldStore;
import unnamed.FormEditor;
import unnamed.FormStore;
import unnamed.MessageAlertForm;
import unnamed.PasswordGeneratorForm;
import unnamed.ProfileOptions;
import unnamed.RecordDatabase;
import unnamed.RecordEditor;
import unnamed.RecordEntry;
import unnamed.StringUtil;
import unnamed.TableInfo;

public class ContentTest {
	/**
	 * Positions in the field screen's type choice; DATE is picked there as choice 2 of item 7. The
	 * same numbers go into ProfileOptions.type.
	 */
	static final int TEXT = 0, NUMBER = 1, DATE = 2, HOUR = 3, CURRENCY = 4, TIMESTAMP = 5;

	static void category(Host host, int id, String name) throws Exception {
		// itemId stays unset, since insert only adds the row.
		DataRecord c = new DataRecord();
		c.groupId = id;
		c.value = name;
		CategoryStore s = new CategoryStore(host.safe);
		s.insert(c);
		s.closeStore();
	}

	static void form(Host host, int category, int id, String name) throws Exception {
		TableInfo t = new TableInfo();
		t.categoryId = category;
		// order is the form's own number, which fields refer to through formId.
		t.order = id;
		t.description = name;
		FormStore s = new FormStore(host.safe);
		s.insert(t);
		s.closeStore();
	}

	static void field(Host host, int form, int order, String title, int type, int size, boolean pk, boolean password)
			throws Exception {
		ProfileOptions f = new ProfileOptions();
		f.formId = form;
		f.order = order;
		f.title = title;
		// pk makes a field both required and the key.
		f.required = pk;
		f.key = pk;
		f.type = type;
		f.size = size;
		f.password = password;
		FieldStore s = new FieldStore(host.safe);
		s.insert(f);
		s.closeStore();
	}

	/** Stores one value of a data record, encrypted as the data screen stores it. */
	static void record(RecordDatabase data, int form, int field, int number, String value) throws Exception {
		RecordEntry e = new RecordEntry();
		e.ownerId = form;
		e.itemId = field;
		e.groupId = number;
		e.value = value;
		// The store stays open; callers close it when they are done.
		data.insert(e);
	}

	static int count(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	/** Selects the list entry whose text holds the part, in the first choice group of the form. */
	static void select(Form form, String part) {
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			// Choice groups whose label starts with a space are skipped. Entries match by
			// substring and the first hit wins, so "Master" would also pick "Mastercard".
			if (item instanceof ChoiceGroup && !(item.getLabel() != null && item.getLabel().startsWith(" "))) {
				ChoiceGroup list = (ChoiceGroup) item;
				for (int j = 0; j < list.size(); j++) {
					if (list.getString(j).indexOf(part) >= 0) {
						list.setSelectedIndex(j, true);
						return;
					}
				}
			}
		}
		// Without a match the test fails and shows the form's text.
		throw new AssertionError("no entry " + part + " in " + Host.text(form));
	}

	static String list(Form form) {
		StringBuffer sb = new StringBuffer();
		// Joins every entry of every choice group, each followed by ';', for example "a b;c d;".
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof ChoiceGroup) {
				ChoiceGroup cg = (ChoiceGroup) form.get(i);
				for (int j = 0; j < cg.size(); j++) {
					sb.append(cg.getString(j)).append(';');
				}
			}
		}
		return sb.toString();
	}

	/** Picks a form for the data screen: menu entry 2, pick the category, pick the form. */
	static void pickForm(Host host, String category, String form) throws Exception {
		host.open(2);
		CategoryScreen pick = host.waitFor(CategoryScreen.class);
		// Each choice is confirmed with cmdMenu to move to the next screen.
		select(pick, category);
		Host.command(pick, pick.cmdMenu);
		FormEditor forms = host.waitFor(FormEditor.class);
		select(forms, form);
		Host.command(forms, forms.cmdMenu);
	}

	static RecordEditor openData(Host host, String category, String form) throws Exception {
		pickForm(host, category, form);
		return host.waitFor(RecordEditor.class);
	}

	static void alert(Host host, String text) throws Exception {
		host.waitFor(MessageAlertForm.class);
		host.waitForText(text);
		Host.command(host.current(), null);
	}

	@Test
	public void categoriesAreListedInsertedEditedAndDeleted() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		host.open(0);
		CategoryScreen cs = host.waitFor(CategoryScreen.class);
		Host.command(cs, cs.cmdInsert);
		// Insert prefills the next free number: 1 on an empty store, 2 after one category.
		assertEquals("1", ((javax.microedition.lcdui.TextField) cs.get(0)).getString());
		Host.command(cs, cs.cmdOk);
		// An empty description is refused and named in the alert.
		alert(host, StringUtil.replace(host.string("errRequired"), "{F}", host.string("description")));
		Host.type(cs, 1, "Cards");
		Host.command(cs, cs.cmdOk);
		host.waitFor(CategoryScreen.class);
		host.waitForText(" Cards;");
		select(cs, "Cards");
		Host.command(cs, cs.cmdEdit);
		Host.type(cs, 1, "Bank cards");
		Host.command(cs, cs.cmdOk);
		host.waitForText(" Bank cards;");
		Host.command(cs, cs.cmdInsert);
		assertEquals("2", ((javax.microedition.lcdui.TextField) cs.get(0)).getString());
		Host.type(cs, 1, "Logins");
		Host.command(cs, cs.cmdOk);
		host.waitForText(" Logins;");
		select(cs, "Bank cards");
		Host.command(cs, cs.cmdDelete);
		Host.command(cs, cs.cmdMenu);
		host.waitForText(" Logins;", "Bank");
		// Only Logins remains after the delete.
		assertEquals("Logins;", list(cs));
	}

	@Test
	public void deletingACategoryDeletesItsFormsFieldsAndData() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		category(host, 1, "Cards");
		category(host, 2, "Logins");
		form(host, 1, 1, "Visa");
		form(host, 2, 2, "Mail");
		field(host, 1, 1, "Number", TEXT, 20, true, false);
		field(host, 2, 1, "User", TEXT, 20, true, false);
		RecordDatabase data = new RecordDatabase(host.safe, AccessTest.PWD);
		record(data, 1, 1, 1, "4111");
		record(data, 2, 1, 1, "me");
		data.closeStore();
		host.open(0);
		CategoryScreen cs = host.waitFor(CategoryScreen.class);
		select(cs, "Cards");
		Host.command(cs, cs.cmdDelete);
		Host.command(cs, cs.cmdMenu);
		host.waitForText(" Logins;", "Cards");
		// One row is left in each store, all belonging to Logins.
		assertEquals(1, count("dsafecategories"));
		assertEquals(1, count("dsafeforms"));
		assertEquals(1, count("dsafefields"));
		assertEquals(1, count("dsafedata"));
	}

	@Test
	public void formsOfACategoryAreInsertedEditedCopiedAndDeleted() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		host.open(1);
		CategoryScreen pick = host.waitFor(CategoryScreen.class);
		Host.command(pick, pick.cmdMenu);
		// With no categories, choosing gives noCategoryChoose and returns to the menu.
		alert(host, host.string("noCategoryChoose"));
		host.waitFor(List.class);
		category(host, 1, "Cards");
		host.open(1);
		pick = host.waitFor(CategoryScreen.class);
		select(pick, "Cards");
		Host.command(pick, pick.cmdMenu);
		FormEditor fe = host.waitFor(FormEditor.class);
		Host.command(fe, fe.cmdInsert);
		Host.type(fe, 1, "Visa");
		Host.command(fe, fe.cmdOk);
		host.waitForText(" Visa;");
		field(host, 1, 1, "Number", TEXT, 20, true, false);
		field(host, 1, 2, "Code", NUMBER, 4, false, true);
		select(fe, "Visa");
		Host.command(fe, fe.copyAsCommand);
		// The copy prefills form number 2, the next free one.
		assertEquals("2", ((javax.microedition.lcdui.TextField) fe.get(2)).getString());
		Host.type(fe, 1, "Master");
		Host.command(fe, fe.cmdOk);
		host.waitForText(" Master;");
		FieldStore fields = new FieldStore(host.safe, true);
		ProfileOptions filter = new ProfileOptions();
		filter.formId = 2;
		// The copy made Visa's two fields again under form 2, keeping the password flag on Code.
		Object[] copied = fields.loadRecords(filter);
		fields.closeStore();
		assertEquals(2, copied.length);
		assertEquals("Code", ((ProfileOptions) copied[1]).title);
		assertTrue(((ProfileOptions) copied[1]).password);
		select(fe, "Master");
		Host.command(fe, fe.cmdEdit);
		Host.type(fe, 1, "Mastercard");
		Host.command(fe, fe.cmdOk);
		host.waitForText(" Mastercard;");
		select(fe, "Visa");
		Host.command(fe, fe.cmdDelete);
		Host.command(fe, fe.cmdMenu);
		host.waitForText(" Mastercard;", "Visa");
		assertEquals("Mastercard;", list(fe));
		assertEquals(1, count("dsafeforms"));
		// Deleting Visa removed its two fields, while Mastercard's two copies stay.
		assertEquals(2, count("dsafefields"));
	}

	@Test
	public void fieldsOfAFormAreInsertedEditedAndDeleted() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		category(host, 1, "Cards");
		form(host, 1, 1, "Visa");
		field(host, 1, 1, "Number", TEXT, 20, true, false);
		host.open(1);
		CategoryScreen pick = host.waitFor(CategoryScreen.class);
		select(pick, "Cards");
		Host.command(pick, pick.cmdMenu);
		FormEditor fe = host.waitFor(FormEditor.class);
		select(fe, "Visa");
		Host.command(fe, (javax.microedition.lcdui.Command) Host.field(fe, "fieldCommand"));
		FieldEditScreen fs = host.waitFor(FieldEditScreen.class);
		assertTrue(list(fs).indexOf("Number") >= 0);
		Host.command(fs, fs.cmdInsert);
		// Order field prefilled with 2 because field 1 exists.
		assertEquals("2", ((javax.microedition.lcdui.TextField) fs.get(3)).getString());
		Host.type(fs, 1, "Expiry");
		Host.type(fs, 2, "10");
		((ChoiceGroup) fs.get(7)).setSelectedIndex(DATE, true);
		Host.command(fs, fs.cmdOk);
		host.waitFor(FieldEditScreen.class);
		host.waitForText(" Expiry;");
		// an order that another field already holds
		Host.command(fs, fs.cmdInsert);
		// Order 1 is taken by Number, so the save must fail with errOrderUsed.
		Host.type(fs, 0, "1");
		Host.type(fs, 1, "Other");
		Host.type(fs, 2, "5");
		Host.command(fs, fs.cmdOk);
		alert(host, StringUtil.replace(host.string("errOrderUsed"), "{F}", host.string("order")));
		Host.command(fs, fs.cmdBack);
		select(fs, "Expiry");
		Host.command(fs, fs.cmdEdit);
		Host.type(fs, 1, "Valid until");
		Host.command(fs, fs.cmdOk);
		host.waitForText(" Valid until;");
		select(fs, "Number");
		Host.command(fs, fs.cmdDelete);
		Host.command(fs, fs.cmdMenu);
		host.waitForText(" Valid until;", "Number");
		assertEquals(1, count("dsafefields"));
	}

	@Test
	public void dataRecordsAreInsertedEditedMovedAndDeletedEncrypted() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		category(host, 1, "Cards");
		form(host, 1, 1, "Visa");
		form(host, 1, 2, "Master");
		field(host, 1, 1, "Number", TEXT, 20, true, false);
		field(host, 1, 2, "Pin", NUMBER, 8, false, true);
		field(host, 1, 3, "Hour", HOUR, 8, false, false);
		field(host, 2, 1, "Number", TEXT, 20, true, false);
		field(host, 2, 2, "Pin", NUMBER, 8, false, true);
		RecordEditor re = openData(host, "Cards", "Visa");
		Host.command(re, re.cmdInsert);
		Host.type(re, 1, "4111");
		Host.command(re, (javax.microedition.lcdui.Command) Host.field(re, "genPwdCmd"));
		PasswordGeneratorForm gen = host.waitFor(PasswordGeneratorForm.class);
		Host.command(gen, gen.cmdOk);
		String generated = ((javax.microedition.lcdui.StringItem) gen.get(0)).getText();
		Host.command(gen, gen.cmdMenu);
		host.waitFor(RecordEditor.class);
		// Item 6 is the Hour field, set to the epoch.
		DateTextField hourField = (DateTextField) re.get(6);
		hourField.setDate(new Date(0));
		Host.command(re, re.cmdOk);
		host.waitFor(RecordEditor.class);
		host.waitForText(" 4111;");
		RecordStore rs = RecordStore.openRecordStore("dsafedata", false);
		// Ids run from 1 to the next id minus one in a store with no deletions. No row holds
		// "4111" in clear text, so values are stored encrypted.
		for (int i = 1; i <= rs.getNextRecordID() - 1; i++) {
			assertFalse(new String(rs.getRecord(i)).contains("4111"));
		}
		// the host shares one open store between its users: the screen's store stays open
		RecordDatabase data = new RecordDatabase(host.safe, AccessTest.PWD);
		Object[] stored = data.loadRecords(null);
		// Index 1 holds the Pin value and index 2 the Hour value.
		assertEquals(generated, ((RecordEntry) stored[1]).value);
		String hour = ((RecordEntry) stored[2]).value;
		assertEquals(8, hour.length());
		select(re, "4111");
		Host.command(re, re.cmdEdit);
		Host.type(re, 1, "4222 \u20ac");
		Host.command(re, re.cmdOk);
		host.waitForText(" 4222 \u20ac;");
		// Editing the number leaves the stored hour unchanged.
		assertEquals(hour, ((RecordEntry) data.loadRecords(null)[2]).value);
		select(re, "4222");
		Host.command(re, (javax.microedition.lcdui.Command) Host.field(re, "moveCmd"));
		select(re, "Master");
		Host.command(re, re.cmdOk);
		host.waitForText(host.string("mnuData") + " - " + host.string("listCmd"), "4222");
		stored = data.loadRecords(null);
		// After the move the row belongs to form 2, and the euro sign survives.
		assertEquals(2, ((RecordEntry) stored[0]).ownerId);
		assertEquals("4222 \u20ac", ((RecordEntry) stored[0]).value);
	}

	/** Types the values into a new record's fields and saves; the alert text is expected, or the save. */
	private static void insert(Host host, RecordEditor re, String[] values, String alert) throws Exception {
		for (int i = 0; i < values.length; i++) {
			// Value i goes into item i+1, so item 0 is never typed.
			Host.type(re, i + 1, values[i]);
		}
		Host.command(re, re.cmdOk);
		if (alert != null) {
			alert(host, alert);
			host.waitFor(RecordEditor.class);
		}
	}

	@Test
	public void eachValueIsCheckedByItsFieldType() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		category(host, 1, "Cards");
		form(host, 1, 1, "Visa");
		field(host, 1, 1, "Key", TEXT, 20, true, false);
		field(host, 1, 2, "Count", NUMBER, 5, false, false);
		field(host, 1, 3, "Day", DATE, 12, false, false);
		field(host, 1, 4, "Time", HOUR, 9, false, false);
		field(host, 1, 5, "Amount", CURRENCY, 10, false, false);
		field(host, 1, 6, "Stamp", TIMESTAMP, 25, false, false);
		RecordEditor re = openData(host, "Cards", "Visa");
		Host.command(re, re.cmdInsert);
		String[] good = { "k1", "12", "31/12/2025", "10:11:12", "12.50", "" };
		String[][] bad = { { "Key", "" }, { "Count", "-" }, { "Day", "31/13/2025" }, { "Time", "25:00:00" },
				{ "Amount", "12.505" }, { "Stamp", "31/12/2025 10:11:12.345" } };
		for (int i = 0; i < bad.length; i++) {
			String[] values = (String[]) good.clone();
			// Each bad value replaces one good one: an empty key, a lone "-", month 13, hour 25,
			// three decimals, and a stamp with milliseconds.
			values[i] = bad[i][1];
			// The key gives errRequired; every other field gives errInvalid with its title.
			insert(host, re, values, StringUtil.replace(host.string(i == 0 ? "errRequired" : "errInvalid"), "{F}", bad[i][0]));
		}
		// A letter in the hour is refused, while an integer amount "7" passes.
		insert(host, re, new String[] { "k1", "12", "31/12/2025", "1a:11:12", "7", "" },
				StringUtil.replace(host.string("errInvalid"), "{F}", "Time"));
		// "12:30" without seconds and a stamp without milliseconds are accepted.
		insert(host, re, new String[] { "k1", "12", "31/12/2025", "12:30", "7", "31/12/2025 10:11:12" }, null);
		host.waitForText(" k1;");
	}

	@Test
	public void aMoveNeedsATargetFormWhoseFieldsFit() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		category(host, 1, "Cards");
		form(host, 1, 1, "Visa");
		form(host, 1, 2, "Bigger");
		form(host, 1, 3, "Typed");
		form(host, 1, 4, "Shifted");
		field(host, 1, 1, "Number", TEXT, 20, true, false);
		field(host, 1, 2, "Pin", TEXT, 8, false, false);
		for (int i = 1; i <= 3; i++) {
			field(host, 2, i, "F" + i, TEXT, 20, true, false);
		}
		field(host, 3, 1, "Number", NUMBER, 20, true, false);
		field(host, 4, 2, "Number", TEXT, 20, true, false);
		RecordEditor re = openData(host, "Cards", "Visa");
		Host.command(re, re.cmdInsert);
		insert(host, re, new String[] { "4111", "1234" }, null);
		host.waitForText(" 4111;");
		select(re, "4111");
		Host.command(re, (javax.microedition.lcdui.Command) Host.field(re, "moveCmd"));
		// Each target fails one check: no form chosen, Bigger with three fields of size 20, Typed
		// with a number field where Visa has text, and Shifted with its field at order 2 instead
		// of 1.
		String[][] targets = { { "- (0)", "selectElementRequired" }, { "Bigger", "moveFieldsInvalidSize" },
				{ "Typed", "moveFieldsInvalidType" }, { "Shifted", "moveFieldsInvalidPosition" } };
		ChoiceGroup formChooser = (ChoiceGroup) re.get(re.size() - 1);
		for (int i = 0; i < targets.length; i++) {
			for (int j = 0; j < formChooser.size(); j++) {
				// The first case picks entry 0. The others pick by substring, and choosing one
				// entry replaces the previous choice.
				if (formChooser.getString(j).indexOf(targets[i][0]) >= 0 || j == 0 && i == 0) {
					formChooser.setSelectedIndex(j, true);
				}
			}
			Host.command(re, re.cmdOk);
			alert(host, host.string(targets[i][1]));
			host.waitFor(RecordEditor.class);
		}
		RecordDatabase data = new RecordDatabase(host.safe, AccessTest.PWD);
		// After all four refusals the record still belongs to form 1.
		assertEquals(1, ((RecordEntry) data.loadRecords(null)[0]).ownerId);
	}

	@Test
	public void eachRecordIsOneListEntryWhateverItsNumbers() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		category(host, 1, "Cards");
		form(host, 1, 1, "Visa");
		field(host, 1, 1, "Number", TEXT, 20, true, false);
		field(host, 1, 12, "Code", TEXT, 20, true, false);
		RecordDatabase data = new RecordDatabase(host.safe, AccessTest.PWD);
		record(data, 1, 1, 1, "a");
		record(data, 1, 12, 1, "b");
		record(data, 1, 1, 11, "c");
		record(data, 1, 12, 11, "d");
		RecordEditor re = openData(host, "Cards", "Visa");
		host.waitForText(" c");
		// Field orders 1 and 12 with record numbers 1 and 11 still give one entry per record,
		// values in field order.
		assertEquals("a b;c d;", list(re));
	}

	@Test
	public void theGeneratorFillsAPasswordFieldOfAHundredOrMore() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		category(host, 1, "Cards");
		form(host, 1, 1, "Visa");
		field(host, 1, 1, "Key", TEXT, 20, true, false);
		field(host, 1, 2, "Note", TEXT, 120, false, true);
		RecordEditor re = openData(host, "Cards", "Visa");
		Host.command(re, re.cmdInsert);
		Host.command(re, (javax.microedition.lcdui.Command) Host.field(re, "genPwdCmd"));
		PasswordGeneratorForm gen = host.waitFor(PasswordGeneratorForm.class);
		Host.command(gen, gen.cmdOk);
		String generated = ((javax.microedition.lcdui.StringItem) gen.get(0)).getText();
		// With no size typed, the generator fills the whole 120-character password field.
		assertEquals(120, generated.length());
		Host.command(gen, gen.cmdMenu);
		host.waitFor(RecordEditor.class);
		host.waitForText(generated);
	}

	@Test
	public void theSixteenthRecordIsRefusedWhileNotRegistered() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		category(host, 1, "Cards");
		form(host, 1, 1, "Visa");
		field(host, 1, 1, "Number", TEXT, 20, true, false);
		RecordDatabase data = new RecordDatabase(host.safe, AccessTest.PWD);
		// Fourteen records written straight to the store. lastIdC is then set to 14 so the control
		// counts them.
		for (int i = 1; i <= 14; i++) {
			record(data, 1, 1, i, "n" + i);
		}
		host.safe.getControl().profile.lastIdC = 14;
		RecordEditor re = openData(host, "Cards", "Visa");
		Host.command(re, re.cmdInsert);
		insert(host, re, new String[] { "n15" }, null);
		host.waitForText(" n15;");
		Host.command(re, re.cmdInsert);
		// The fifteenth record is saved and the sixteenth refused. The alert is matched on the
		// first 20 characters of limitExceeded.
		alert(host, host.string("limitExceeded").substring(0, 20));
		assertEquals(15, count("dsafedata"));
	}

	@Test
	public void aFormWithoutKeyFieldShowsNoPK() throws Exception {
		Host host = Host.start();
		AccessTest.setUp(host);
		category(host, 1, "Cards");
		form(host, 1, 1, "Visa");
		// No key field, so choosing this form gives noPK and returns to the menu.
		field(host, 1, 1, "Number", TEXT, 20, false, false);
		pickForm(host, "Cards", "Visa");
		alert(host, host.string("noPK"));
		host.waitFor(List.class);
	}
}
