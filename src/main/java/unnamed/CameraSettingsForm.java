package unnamed;

import com.caltaza.WapcamLet.WCLet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class CameraSettingsForm extends Form implements ItemCommandListener,
		CommandListener {

	public WCLet app = null;

	public OptionsForm parent = null;

	public Command backCommand = new Command("Back", Command.EXIT, 1);

	private ImageItem logoItem = null;
	private StringItem titleItem = null;
	private TextField ipField = null;
	private TextField extraField = null;
	private TextField usernameField = null;
	private TextField passwordField = null;
	private TextField delayField = null;
	private ChoiceGroup authChoice = null;
	private ChoiceGroup resizeChoice = null;
	private ChoiceGroup formatChoice = null;
	public int maxLength = 320;
	/**
	 * This is the zero-based slot in WCLet.settings. The title shows index + 1, so index 0 gives
	 * "Camera #1".
	 */
	public int index;

	public CameraSettingsForm(WCLet app, OptionsForm parent, int index) {
		super("WapcamLet - Camera #" + (index + 1));
		this.app = app;
		boolean debug = app.isDebug();	
		this.index = index;
		// When isDebug is true, every text field is made uneditable. isDebug returns false, so
		// constraints stays 0 and any text is allowed.
		int constraints = 0;
		if (debug) {
			constraints = TextField.UNEDITABLE;
		}
		this.parent = parent;
		logoItem = new ImageItem(null, WCLet.logo, ImageItem.LAYOUT_CENTER, "WapcamLet");
		append(logoItem);
		titleItem = new StringItem(null, "WapcamLet", StringItem.PLAIN);
		titleItem.setLayout(ImageItem.LAYOUT_CENTER);
		titleItem.setPreferredSize(-1, -1);
		append(titleItem);
		ipField = new TextField("IP Adress",
				app.settings[this.index].baseUrl, maxLength, constraints);
		ipField.setLayout(ImageItem.LAYOUT_LEFT);
		ipField.setItemCommandListener(this);
		append(ipField);
		usernameField = new TextField("Username",
				app.settings[this.index].user, maxLength, constraints);
		usernameField.setLayout(ImageItem.LAYOUT_LEFT);
		usernameField.setItemCommandListener(this);
		append(usernameField);
		passwordField = new TextField("Password",
				app.settings[this.index].password, maxLength, constraints | TextField.PASSWORD);
		passwordField.setLayout(ImageItem.LAYOUT_LEFT);
		passwordField.setItemCommandListener(this);
		append(passwordField);
		authChoice = new ChoiceGroup("Authentication", ChoiceGroup.EXCLUSIVE);
		// The order of append calls sets the index stored in authType: 0 is none, 1 is basic and 2
		// is digest. formatChoice and resizeChoice work the same way: JPEG is 0 and PNG is 1, No
		// is 0 and Yes is 1.
		authChoice.append("No Authentication", null);
		authChoice.append("Basic Auth.", null);
		authChoice.append("Digest Auth.", null);
		authChoice.setLayout(ImageItem.LAYOUT_LEFT);
		authChoice.setPreferredSize(getWidth(), -1);
		authChoice.setItemCommandListener(this);
		append(authChoice);
		formatChoice = new ChoiceGroup("WapcamServer Format", ChoiceGroup.EXCLUSIVE);
		formatChoice.append("JPEG", null);
		formatChoice.append("PNG", null);
		formatChoice.setLayout(ImageItem.LAYOUT_LEFT);
		formatChoice.setPreferredSize(getWidth(), -1);
		formatChoice.setItemCommandListener(this);
		append(formatChoice);
		resizeChoice = new ChoiceGroup("WapcamServer Resize", ChoiceGroup.EXCLUSIVE);
		resizeChoice.append("No", null);
		resizeChoice.append("Yes", null);
		resizeChoice.setLayout(ImageItem.LAYOUT_LEFT);
		resizeChoice.setPreferredSize(getWidth(), -1);
		resizeChoice.setItemCommandListener(this);
		append(resizeChoice);
		// No numeric constraint is set, so any text the user types ends up in delay.
		delayField = new TextField("Delay (ms)", app.settings[this.index].delay,
				maxLength, constraints);
		delayField.setLayout(ImageItem.LAYOUT_LEFT);
		delayField.setItemCommandListener(this);
		append(delayField);
		this.setCommandListener(this);
		addCommand(backCommand);
		// These selections are made after all choices are appended. setSelectedIndex throws
		// IndexOutOfBoundsException for a stored value outside the range, such as an authType of
		// 3.
		authChoice.setSelectedIndex(app.settings[this.index].authType, true);
		resizeChoice.setSelectedIndex(app.settings[this.index].resize, true);
		formatChoice.setSelectedIndex(app.settings[this.index].pngFormat, true);
	}

	public void commandAction(Command c, Item item) {
	}

	public void commandAction(Command c, Displayable item) {
		// Only Back is handled. It first copies the fields into the in-memory config and then
		// shows the parent, so the parent sees the new values.
		if (c == backCommand) {
			saveSettings();
			app.display.setCurrent(parent);
		}
	}

	private void saveSettings() {
		app.settings[this.index].baseUrl = ipField.getString();
		if (!app.settings[this.index].baseUrl.startsWith("http://")) {
			app.settings[this.index].baseUrl = "http://"
					+ app.settings[this.index].baseUrl;
		}
		// urlPath is derived from the final baseUrl, so this step must come after the prefix is
		// added.
		app.settings[this.index].urlPath = UrlPortParser
				.parse(app.settings[this.index].baseUrl);
		app.settings[this.index].user = usernameField.getString();
		app.settings[this.index].password = passwordField.getString();
		app.settings[this.index].delay = delayField.getString();
		// The selected index is stored as-is, using the mapping fixed by the append order in the
		// constructor.
		app.settings[this.index].authType = authChoice.getSelectedIndex();
		app.settings[this.index].resize = resizeChoice.getSelectedIndex();
		app.settings[this.index].pngFormat = formatChoice.getSelectedIndex();
	}

}
