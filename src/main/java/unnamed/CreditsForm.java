/*
 * Builds a credits screen from a logo, the midlet's version and build strings, three hyperlink
 * items and a help text listing keypad controls. Each hyperlink carries its own item command with
 * this form as listener. Selecting one hands a fixed URI to the midlet's platformRequest, so the
 * device opens a browser or mail client. The form-level Back command returns control to the parent
 * menu. All items are built once in the constructor, and the form keeps no other state.
 */
package unnamed;

import com.caltaza.WapcamLet.WCLet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public  class CreditsForm extends Form implements CommandListener, ItemCommandListener {
	
	public Command backCommand = new Command("Back", Command.EXIT, 1);
    public Command goToCommand = new Command("Go To", Command.ITEM, 1);
    public Command mailCommand = new Command("MailTo", Command.ITEM, 1);
    public Command helpCommand = new Command("Go To", Command.ITEM, 1);
    
    private Image logo = null;
    private ImageItem logoItem = null;
    private StringItem creditsItem = null;
    private StringItem websiteItem = null;
    private StringItem emailItem = null;
    private StringItem helpItem = null;
    private StringItem buildItem = null;
    private StringItem controlsItem = null;
    
    private WCLet midlet = null;
    public MenuForm parent = null;
    
    public CreditsForm(WCLet midlet, MenuForm parent) {
        super("WapcamLet - Credits");
        this.midlet = midlet;
        this.parent = parent;
        // If the resource cannot be read, logo stays null and the ImageItem below is built without
        // an image, leaving the alt text as its only content.
        try {
            logo = Image.createImage("/res/wapcamlet_logo.png");
        } catch (Exception e) {
            System.out.println("siteLogo not loaded");
        }

        logoItem = new ImageItem(null, logo, ImageItem.LAYOUT_DEFAULT, "bla4");
        logoItem.setAltText("WAPCAM");
        logoItem.setLayout(ImageItem.LAYOUT_CENTER);
        this.append(logoItem);

        creditsItem = new StringItem("Credits", new StringBuffer().append("WapcamLet - v").append(midlet.appVersion).toString());
        creditsItem.setLayout(StringItem.LAYOUT_CENTER);
        this.append(creditsItem);

        websiteItem = new StringItem("Please Visit:", "http://www.webcams.example/", StringItem.HYPERLINK);
        websiteItem.setLayout(StringItem.LAYOUT_LEFT);
        websiteItem.addCommand(goToCommand);
        websiteItem.setItemCommandListener(this);
        this.append(websiteItem);

        emailItem = new StringItem("Send an email", "mailto:contact@webcams.example/", StringItem.HYPERLINK);
        emailItem.setLayout(StringItem.LAYOUT_LEFT);
        emailItem.addCommand(mailCommand);
        emailItem.setItemCommandListener(this);
        this.append(emailItem);
        
        helpItem = new StringItem("Online Help", "http://help.webcams.example", StringItem.HYPERLINK);
        helpItem.setLayout(StringItem.LAYOUT_LEFT);
        helpItem.addCommand(helpCommand);
        helpItem.setItemCommandListener(this);
        this.append(helpItem);

        buildItem = new StringItem("build", midlet.buildId, StringItem.PLAIN);
        buildItem.setLayout(StringItem.LAYOUT_LEFT);
        this.append(buildItem);

        // Display text only; this form handles none of these keys.
        controlsItem = new StringItem("While in mosaique mode\n",
        		"1:to activate/deactivate a camera\n" +
        		"2:move cursor up\n" +
        		"4:move cursor left\n" +
        		"5:toggle single cam view\n" +
        		"6:move cursor right\n" +
        		"8:move cursor down\n" +
        		"*:toggle console"
        );
        this.append(controlsItem);

        this.setCommandListener(this);
        this.addCommand(backCommand);
    }

    /**
     * Only the Back command is added to the form itself, so any other command reaching this
     * listener is ignored.
     */
    public void commandAction(Command c, javax.microedition.lcdui.Displayable d) {
        if (c == backCommand) {
        	parent.returnToMenu(30);
        }
    }
    
	/**
	 * Commands are matched by object identity, not by label. That lets helpCommand be told apart
	 * from goToCommand even though both read "Go To". The help link opens the how-to page rather
	 * than the address it shows.
	 */
	public void commandAction(Command c, Item item) {
        if (c == goToCommand) {
            try {
                midlet.platformRequest("http://www.webcams.example/");
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        } else if (c == mailCommand) {
            try {
                midlet.platformRequest("mailto:contact@webcams.example/");
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        } else if (c == helpCommand) {
            try {
                midlet.platformRequest("http://help.webcams.example/index.php?page=how-to");
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
	}
}
