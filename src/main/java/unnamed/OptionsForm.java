/*
 * Presents four camera rows, each with a label, a configure button and a Yes/No enable choice, and
 * edits the enable state kept in WCLet.settings. The constructor lays out the rows and then
 * selects each choice from the matching settings entry's mode, so settings must already hold four
 * entries. Pressing a configure button opens a new CameraSettingsForm for slot 0 to 3, with this
 * form passed along. Choices are copied back into settings only when Quit is taken, after which
 * the display returns to the menu screen given at construction.
 */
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

public class OptionsForm extends Form implements ItemCommandListener, CommandListener {
    public WCLet midlet = null;
    public MenuForm backScreen = null;
    public  int rowLimit = 32*2;

    private ImageItem logoItem = null;
    private StringItem titleItem = null;

    private TextField firstTextField = null;
    private TextField secondTextField = null;
    private TextField thirdTextField = null;
    private TextField fourthTextField = null;
    private TextField fifthTextField = null;
    
    private ChoiceGroup firstChoiceGroup = null;
    private ChoiceGroup secondChoiceGroup = null;
    
    private StringItem camera1Label = null;
    private StringItem camera1Config = null;
    private ChoiceGroup camera1Enable = null;
    private StringItem camera2Label = null;
    private StringItem camera2Config = null;
    private ChoiceGroup camera2Enable = null;
    private StringItem camera3Label = null;
    private StringItem camera3Config = null;
    private ChoiceGroup camera3Enable = null;
    private StringItem camera4Label = null;
    private StringItem camera4Config = null;
    private ChoiceGroup camera4Enable = null;
    
    public Command quitCommand = new Command("Quit", Command.EXIT, 1);
    public Command config1Command = new Command("config 1", Command.ITEM, 1);
    public Command config2Command = new Command("config 2", Command.ITEM, 1);
    public Command config3Command = new Command("config 3", Command.ITEM, 1);
    public Command config4Command = new Command("config 4", Command.ITEM, 1);

    public OptionsForm(WCLet midlet, MenuForm backScreen) {
        super("WapcamLet - Options");
        this.midlet = midlet;
        this.backScreen = backScreen;

        logoItem = new ImageItem(null, WCLet.logo, ImageItem.LAYOUT_CENTER, "WapcamLet");
        this.append(logoItem);

        titleItem = new StringItem(null, "WapcamLet", StringItem.PLAIN);
        titleItem.setLayout(StringItem.LAYOUT_CENTER);
        // Width fractions are truncated by the int cast; on a 240-pixel screen, 0.8 gives 192.
        titleItem.setPreferredSize((int) (getWidth() * 0.8), -1);
        this.append(titleItem);

        camera1Label = new StringItem(null, "CAMERA #1", StringItem.PLAIN);
        camera1Label.setLayout(StringItem.LAYOUT_LEFT);
        // Row one uses 0.30 of the width and the other rows 0.33. On a 240-pixel screen this makes
        // these items 72 pixels wide, against 79 for the later rows.
        camera1Label.setPreferredSize((int) (getWidth() * 0.30), -1);
        this.append(camera1Label);
        camera1Config = new StringItem(null, "configure", StringItem.BUTTON);
        camera1Config.setLayout(StringItem.LAYOUT_LEFT);
        // As the default command of a BUTTON item, config1Command fires when the button is pressed
        // and reaches commandAction(Command, Item) through the item listener set below.
        camera1Config.setDefaultCommand(config1Command);
        camera1Config.setPreferredSize((int) (getWidth() * 0.30), -1);
        camera1Config.setItemCommandListener(this);
        this.append(camera1Config);
        // Choice order matters: index 0 is Yes and index 1 is No, and that index is what gets
        // stored as the camera's mode.
        camera1Enable = new ChoiceGroup("ENABLE", ChoiceGroup.EXCLUSIVE);
        camera1Enable.append("Yes", null);
        camera1Enable.append("No", null);
        camera1Enable.setLayout(StringItem.LAYOUT_LEFT);
        camera1Enable.setPreferredSize((int) (getWidth() * 0.30), -1);
        camera1Enable.setItemCommandListener(this);
        this.append(camera1Enable);


        camera2Label = new StringItem(null, "CAMERA #2", StringItem.PLAIN);
        camera2Label.setLayout(StringItem.LAYOUT_LEFT);
        camera2Label.setPreferredSize((int) (getWidth() * 0.33), -1);
        this.append(camera2Label);
        camera2Config = new StringItem(null, "configure", StringItem.BUTTON);
        camera2Config.setLayout(StringItem.LAYOUT_LEFT);
        camera2Config.setDefaultCommand(config2Command);
        camera2Config.setPreferredSize((int) (getWidth() * 0.33), -1);
        camera2Config.setItemCommandListener(this);
        this.append(camera2Config);
        camera2Enable = new ChoiceGroup("ENABLE", ChoiceGroup.EXCLUSIVE);
        camera2Enable.append("Yes", null);
        camera2Enable.append("No", null);
        camera2Enable.setLayout(StringItem.LAYOUT_LEFT);
        camera2Enable.setPreferredSize((int) (getWidth() * 0.33), -1);
        camera2Enable.setItemCommandListener(this);
        this.append(camera2Enable);

        camera3Label = new StringItem(null, "CAMERA #3", StringItem.PLAIN);
        camera3Label.setLayout(StringItem.LAYOUT_LEFT);
        camera3Label.setPreferredSize((int) (getWidth() * 0.33), -1);
        this.append(camera3Label);
        camera3Config = new StringItem(null, "configure", StringItem.BUTTON);
        camera3Config.setLayout(StringItem.LAYOUT_LEFT);
        camera3Config.setDefaultCommand(config3Command);
        camera3Config.setPreferredSize((int) (getWidth() * 0.33), -1);
        camera3Config.setItemCommandListener(this);
        this.append(camera3Config);
        camera3Enable = new ChoiceGroup("ENABLE", ChoiceGroup.EXCLUSIVE);
        camera3Enable.append("Yes", null);
        camera3Enable.append("No", null);
        camera3Enable.setLayout(StringItem.LAYOUT_LEFT);
        camera3Enable.setPreferredSize((int) (getWidth() * 0.33), -1);
        camera3Enable.setItemCommandListener(this);
        this.append(camera3Enable);

        camera4Label = new StringItem(null, "CAMERA #4", StringItem.PLAIN);
        camera4Label.setLayout(StringItem.LAYOUT_LEFT);
        camera4Label.setPreferredSize((int) (getWidth() * 0.33), -1);
        this.append(camera4Label);
        camera4Config = new StringItem(null, "configure", StringItem.BUTTON);
        camera4Config.setLayout(StringItem.LAYOUT_LEFT);
        camera4Config.setDefaultCommand(config4Command);
        camera4Config.setPreferredSize((int) (getWidth() * 0.33), -1);
        camera4Config.setItemCommandListener(this);
        this.append(camera4Config);
        camera4Enable = new ChoiceGroup("ENABLE", ChoiceGroup.EXCLUSIVE);
        camera4Enable.append("Yes", null);
        camera4Enable.append("No", null);
        camera4Enable.setLayout(StringItem.LAYOUT_LEFT);
        camera4Enable.setPreferredSize((int) (getWidth() * 0.33), -1);
        camera4Enable.setItemCommandListener(this);
        this.append(camera4Enable);


        // Quit is added to the form, so it arrives through commandAction(Command, Displayable).
        this.setCommandListener(this);
        this.addCommand(quitCommand);

        // mode is used directly as a choice index, so a stored 0 selects Yes and a 1 selects No.
        // setSelectedIndex throws IndexOutOfBoundsException for any value outside 0 to 1.
        camera1Enable.setSelectedIndex(WCLet.settings[0].mode, true);
        camera2Enable.setSelectedIndex(WCLet.settings[1].mode, true);
        camera3Enable.setSelectedIndex(WCLet.settings[2].mode, true);
        camera4Enable.setSelectedIndex(WCLet.settings[3].mode, true);
    }

    /**
     * Handles the configure buttons by slot index and creates a fresh settings form on every
     * press. Its quit branch mirrors the form-level handler.
     */
    public void commandAction(Command c, Item item) {
        if (c==quitCommand) {
            // Saving comes first, so settings hold the chosen modes before the menu is shown.
            saveSettings();
            WCLet.display.setCurrent(backScreen);
        } else if (c == config1Command) {
            // Slots are zero-based, so config1Command opens slot 0.
            WCLet.display.setCurrent(new CameraSettingsForm(this.midlet, this, 0));
        } else if (c == config2Command) {
            WCLet.display.setCurrent(new CameraSettingsForm(this.midlet, this, 1));
        } else if (c == config3Command) {
            WCLet.display.setCurrent(new CameraSettingsForm(this.midlet, this, 2));
        } else if (c == config4Command) {
            WCLet.display.setCurrent(new CameraSettingsForm(this.midlet, this, 3));
        }
    }

    public void commandAction(Command c, Displayable item) {
        if (c==quitCommand) {
            // Changes made in the choice groups reach settings only through this path. Leaving the
            // form any other way keeps the earlier modes.
            saveSettings();
            WCLet.display.setCurrent(backScreen);
        }
    }

    /**
     * Only the mode fields change, and only in memory, since this method does not call
     * CameraConfig.save. For example, choosing No for camera 3 sets settings[2].mode to 1.
     */
    private void saveSettings() {
        WCLet.settings[0].mode = camera1Enable.getSelectedIndex();
        WCLet.settings[1].mode = camera2Enable.getSelectedIndex();
        WCLet.settings[2].mode = camera3Enable.getSelectedIndex();
        WCLet.settings[3].mode = camera4Enable.getSelectedIndex();
    }
}
