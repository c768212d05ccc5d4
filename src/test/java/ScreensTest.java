/*
 * Drives the menu, options, camera settings and credits screens of the running MIDlet with their
 * own commands and the select key, through Phone. All tests share one emulated phone, so a test
 * must not rely on settings another test left behind. Each test therefore starts from Phone.menu,
 * which starts the MIDlet again if an earlier test quit it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;

import com.caltaza.WapcamLet.WCLet;

import unnamed.CameraConfig;
import unnamed.CameraSettingsForm;
import unnamed.CreditsForm;
import unnamed.MenuForm;
import unnamed.OptionsForm;

/** Jobs 1-5 and 10: the menu and its forms, worked through their own commands. */
public class ScreensTest {
	@Test
	public void startShowsTheMenuWithVersionAndButtons() {
		MenuForm menu = Phone.menu();
		assertEquals("WapcamLet v1.0.0", menu.versionItem.getText());
		assertNotNull(menu.logo);
		for (String button : new String[] {"Start", "Config", "About", "Quit"}) {
			// The lookup itself is the check, because Phone.item throws when the item is missing.
			Phone.item(menu, button);
		}
		assertEquals(4, WCLet.settings.length);
	}

	@Test
	public void configShowsEachCameraAsStoredAndQuitWritesItBack() throws Exception {
		MenuForm menu = Phone.menu();
		// Camera 1 is set off and camera 2 on, so the form must show each as stored.
		WCLet.settings[1].mode = 1;
		WCLet.settings[2].mode = 0;
		Phone.select(menu.configItem);
		OptionsForm options = Phone.waitFor(OptionsForm.class);
		// Collects the ENABLE groups in form order, one per camera, so index 2 is camera 2.
		Vector enable = new Vector();
		for (int i = 0; i < options.size(); i++) {
			if ("ENABLE".equals(options.get(i).getLabel())) {
				enable.addElement(options.get(i));
			}
		}
		assertEquals(4, enable.size());
		// A stored mode of 1 shows as "No".
		assertEquals("No", ((ChoiceGroup) enable.elementAt(1)).getString(
				((ChoiceGroup) enable.elementAt(1)).getSelectedIndex()));
		((ChoiceGroup) enable.elementAt(2)).setSelectedIndex(1, true);
		Phone.command(options.quitCommand);
		// Quit returns to the same menu instance, not a new one.
		assertSame(menu, Phone.waitFor(MenuForm.class));
		assertEquals(1, WCLet.settings[2].mode);
	}

	@Test
	public void cameraFormBackWritesTheTypedSettings() throws Exception {
		Phone.select(Phone.menu().configItem);
		OptionsForm options = Phone.waitFor(OptionsForm.class);
		// The first "configure" item edits camera 0, as the checks on WCLet.settings[0] below
		// show.
		Phone.select(Phone.item(options, "configure"));
		CameraSettingsForm form = Phone.waitFor(CameraSettingsForm.class);
		((TextField) Phone.item(form, "IP Adress")).setString("127.0.0.1:8080/cams/one.jpg");
		((TextField) Phone.item(form, "Username")).setString("ann");
		((TextField) Phone.item(form, "Password")).setString("secret");
		((ChoiceGroup) Phone.item(form, "Authentication")).setSelectedIndex(2, true);
		((ChoiceGroup) Phone.item(form, "WapcamServer Format")).setSelectedIndex(1, true);
		((ChoiceGroup) Phone.item(form, "WapcamServer Resize")).setSelectedIndex(1, true);
		((TextField) Phone.item(form, "Delay (ms)")).setString("700");
		Phone.command(form.backCommand);
		assertSame(options, Phone.waitFor(OptionsForm.class));

		CameraConfig camera = WCLet.settings[0];
		assertEquals("http://127.0.0.1:8080/cams/one.jpg", camera.baseUrl);
		assertEquals("cams/one.jpg", camera.urlPath);
		assertEquals("ann", camera.user);
		assertEquals("secret", camera.password);
		// Choice indexes are stored as ints, so Authentication entry 2 becomes authType 2.
		assertEquals(2, camera.authType);
		assertEquals(1, camera.pngFormat);
		assertEquals(1, camera.resize);
		assertEquals("700", camera.delay);

		// Opening the form again must show the values just stored, not the ones it was built with.
		Phone.select(Phone.item(options, "configure"));
		form = Phone.waitFor(CameraSettingsForm.class);
		assertEquals(camera.baseUrl, ((TextField) Phone.item(form, "IP Adress")).getString());
		assertEquals(2, ((ChoiceGroup) Phone.item(form, "Authentication")).getSelectedIndex());
		Phone.command(form.backCommand);
		Phone.waitFor(OptionsForm.class);
	}

	@Test
	public void quitSavesTheCamerasAndTheNextStartReadsThemBack() {
		MenuForm menu = Phone.menu();
		CameraConfig camera = WCLet.settings[3];
		camera.baseUrl = "http://127.0.0.1:8081/four.png";
		camera.user = "dan";
		camera.authType = 1;
		camera.mode = 1;
		// Kept to prove that the next start builds a new settings array.
		CameraConfig[] before = WCLet.settings;
		Phone.command(menu.quitCommand);
		// A List as the current screen means the launcher has taken over from the quit MIDlet.
		Phone.waitFor(List.class);

		Phone.menu();
		// A new array holding the same values shows they were read back from the store, not kept
		// in memory.
		assertNotSame(before, WCLet.settings);
		camera = WCLet.settings[3];
		assertEquals("http://127.0.0.1:8081/four.png", camera.baseUrl);
		assertEquals("four.png", camera.urlPath);
		assertEquals("dan", camera.user);
		assertEquals(1, camera.authType);
		assertEquals(1, camera.mode);
	}

	@Test
	public void aboutShowsCreditsAndHandsItsLinksToThePhone() throws Exception {
		final Vector requests = new Vector();
		// Records the text of every request the phone receives, so the three link commands can be
		// checked.
		Message.addListener((level, title, text, throwable) -> requests.addElement(text));
		MenuForm menu = Phone.menu();
		Phone.select(menu.aboutItem);
		CreditsForm credits = Phone.waitFor(CreditsForm.class);
		assertEquals("WapcamLet - v1.0.0", ((StringItem) Phone.item(credits, "Credits")).getText());
		assertEquals("1.0.0-1", ((StringItem) Phone.item(credits, "build")).getText());
		assertTrue(((StringItem) Phone.item(credits, "While in mosaique mode\n")).getText()
				.indexOf("*:toggle console") >= 0);

		// The commands go straight to the form together with the item they belong to.
		credits.commandAction(credits.goToCommand, Phone.item(credits, "Please Visit:"));
		credits.commandAction(credits.mailCommand, Phone.item(credits, "Send an email"));
		credits.commandAction(credits.helpCommand, Phone.item(credits, "Online Help"));
		// Requests arrive on another thread, so the test waits for them before checking.
		Phone.await("three requests", () -> requests.size() >= 3);
		String handed = requests.toString();
		assertTrue(handed, handed.indexOf("http://www.webcams.example/") >= 0);
		assertTrue(handed, handed.indexOf("mailto:contact@webcams.example/") >= 0);
		assertTrue(handed, handed.indexOf("http://help.webcams.example/index.php?page=how-to") >= 0);

		Phone.command(credits.backCommand);
		assertSame(menu, Phone.waitFor(MenuForm.class));
	}

	@Test
	public void quitButtonEndsTheMidlet() throws Exception {
		// The select key on the Quit button ends the MIDlet and leaves the launcher current.
		Phone.select(Phone.menu().quitItem);
		Phone.waitFor(List.class);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
