/*
 * Builds the main menu from four button items, each bound to its own command. Selecting one opens
 * a new OptionsForm, ConsoleCanvas or CreditsForm, or quits through WCLet.quit, which saves the
 * settings. Child screens come back through returnToMenu with a numeric code. That call shows the
 * menu again, drops the reference to the finished screen and runs the garbage collector.
 */
package unnamed;

import com.caltaza.WapcamLet.WCLet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public class MenuForm extends Form implements CommandListener, ItemCommandListener {

	public WCLet app = null;

	public Command quitCommand = new Command("Quit", Command.EXIT, 1);
	public Command startCommand = new Command("Start", Command.ITEM, 1);
	public Command configCommand = new Command("Config", Command.ITEM, 1);
	public Command aboutCommand = new Command("About", Command.ITEM, 1);

	public ImageItem logoItem = null;
	public StringItem versionItem = null;

	public StringItem startItem = null;
	public StringItem configItem = null;
	public StringItem aboutItem = null;
	public StringItem quitItem = null;
	public Font font = null;
	public Image logo = null;

	public Form subForm = null;
	public ConsoleCanvas startForm = null;

	public MenuForm(WCLet app) {
		super("WapcamLet - Menu");
		this.app = app;
		try {
			logo = Image.createImage("/res/wapcamlet_logo.png");
		} catch (Exception e) {
			System.out.println("ImLogo not loaded");
		}
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		logoItem = new ImageItem(null, logo, ImageItem.LAYOUT_CENTER, "WapcamLet");
		append(logoItem);
		// This second image is the camera logo that WCLet loads at construction. If that load
		// failed, the image is null.
		append(new ImageItem(null, WCLet.logo, ImageItem.LAYOUT_CENTER, null));
		versionItem = new StringItem(null, "WapcamLet v" + WCLet.appVersion,
				StringItem.PLAIN);
		versionItem.setLayout(ImageItem.LAYOUT_CENTER);
		versionItem.setPreferredSize(-1, -1);
		append(versionItem);
		startItem = new StringItem(null, "Start", StringItem.BUTTON);
		startItem.setLayout(ImageItem.LAYOUT_CENTER);
		// Each button is 80% of the form width, so a 240-pixel form gives 192-pixel buttons.
		startItem.setPreferredSize((int) (getWidth() * 0.8), -1);
		startItem.setDefaultCommand(startCommand);
		startItem.setItemCommandListener(this);
		append(startItem);

		configItem = new StringItem(null, "Config", StringItem.BUTTON);
		configItem.setLayout(ImageItem.LAYOUT_CENTER);
		configItem.setPreferredSize((int) (getWidth() * 0.8), -1);
		configItem.setDefaultCommand(configCommand);
		configItem.setItemCommandListener(this);
		append(configItem);

		aboutItem = new StringItem(null, "About", StringItem.BUTTON);
		aboutItem.setLayout(ImageItem.LAYOUT_CENTER);
		aboutItem.setPreferredSize((int) (getWidth() * 0.8), -1);
		aboutItem.setDefaultCommand(aboutCommand);
		aboutItem.setItemCommandListener(this);
		append(aboutItem);

		quitItem = new StringItem(null, "Quit", StringItem.BUTTON);
		quitItem.setLayout(ImageItem.LAYOUT_CENTER);
		quitItem.setPreferredSize((int) (getWidth() * 0.8), -1);
		quitItem.setDefaultCommand(quitCommand);
		quitItem.setItemCommandListener(this);
		append(quitItem);

		this.setCommandListener(this);
		addCommand(quitCommand);
	}

	/**
	 * This listener receives only the form's Quit soft key. Button presses arrive through the
	 * item-level method below.
	 */
	public void commandAction(Command c, Displayable arg1) {
		if (c == quitCommand) {
			app.quit(true);
		}
	}

	public void commandAction(Command c, Item item) {
		if (c == quitCommand) {
			app.quit(true);
		} else if (c == configCommand) {
			// A new form is built on each selection, so it reads the configs as they are at that
			// moment.
			subForm = new OptionsForm(app, this);
			WCLet.display.setCurrent(subForm);
		} else if (c == startCommand) {
			startForm = new ConsoleCanvas(app, this);
			WCLet.display.setCurrent(startForm);
		} else if (c == aboutCommand) {
			subForm = new CreditsForm(app, this);
			WCLet.display.setCurrent(subForm);
		}
	}

	/**
	 * Codes 10 and 30 clear subForm and code 20 clears startForm. Any other code leaves the
	 * current screen showing and clears nothing.
	 */
	public void returnToMenu(int fromWho) {
		switch (fromWho) {
		case 10:
			WCLet.display.setCurrent(this);
			subForm = null;
			break;
		case 20:
			WCLet.display.setCurrent(this);
			startForm = null;
			break;
		case 30:
			WCLet.display.setCurrent(this);
			subForm = null;
			break;
		default:
		}
		System.gc();
	}
}
