import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import com.caltaza.WapcamLet.WCLet;

import unnamed.MenuForm;

/**
 * Starts the MIDlet once a test run in MicroEmulator's headless phone, and works its screens the
 * way the phone does: commands through the display, a button's default command through select.
 */
public class Phone {
	static {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", "WapcamLet.jad", WCLet.class.getName()});
		// The phone's launcher lists the MIDlet, so that a quit MIDlet can be started again.
		Launcher.addMIDletEntry(new MIDletEntry("WapcamLet", WCLet.class));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The menu of a running MIDlet, started again from the launcher when it was quit. */
	static MenuForm menu() {
		if (!(MIDletBridge.getCurrentMIDlet() instanceof WCLet)) {
			command(List.SELECT_COMMAND);
			waitFor(MenuForm.class);
		}
		WCLet.display.setCurrent(WCLet.instance.menuForm);
		return waitFor(MenuForm.class);
	}

	/** A soft-key command on the screen shown now. */
	static void command(Command c) {
		display().commandAction(c, display().getCurrent());
	}

	/** The select key on a focused item: it fires the item's default command. */
	static void select(Item item) throws Exception {
		Method select = Item.class.getDeclaredMethod("select");
		select.setAccessible(true);
		select.invoke(item);
	}

	/** The item of a form whose label or text is the given one. */
	static Item item(Form form, String name) {
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (name.equals(item.getLabel())
					|| (item instanceof StringItem && name.equals(((StringItem) item).getText()))) {
				return item;
			}
		}
		throw new AssertionError("no item " + name);
	}

	/** Waits up to 10 s for the phone to show a screen of the given class. */
	static <T> T waitFor(Class<T> screen) {
		await(screen.getName(), () -> MIDletBridge.getMIDletAccess() != null
				&& screen.isInstance(display().getCurrent()));
		return screen.cast(display().getCurrent());
	}

	static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
