/*
 * Holds the connection settings for one camera slot and moves them to and from a data stream. load
 * reads four UTF strings and then four ints in a fixed order, and save writes the same eight
 * values in the same order, so the two must change together. urlPath is never written because load
 * derives it again from the loaded base URL. In demo mode load replaces the URL and forces
 * resizing, and save writes nothing. buildUrl turns the current fields into requestUrl, and
 * dumpState prints them with the password masked.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public class CameraConfig {
    private int index;
    private boolean demoMode = false;
    public String requestUrl = null;
    public long lastAccess;
    public Image cachedImage = null;
    public String baseUrl = "http://";
    public String urlPath = "";
    public String user = "";
    public String password = "";
    public String delay = "5000";
    public int authType = 0;
    public int resize = 0;
    public int pngFormat = 0;
    public int mode = 0;
    public boolean paused = false;
    public boolean refreshPending = false;

    public CameraConfig(int index, boolean demoMode) {
        this.index = index;
        this.demoMode = demoMode;
    }

    public void buildUrl(String size) {
        StringBuffer tempUrl = new StringBuffer().append(baseUrl).append("?id=").append("WCLet");
        if (this.pngFormat==1)
            tempUrl.append("&fmt=png");
        if (this.resize==1)
            tempUrl.append("&").append(size);
        this.requestUrl = tempUrl.toString();
    }

    public void load(DataInputStream is) {
        try {
            baseUrl = is.readUTF();
            urlPath = UrlPortParser.extractPath(baseUrl);
            user = is.readUTF();
            password = is.readUTF();
            delay = is.readUTF();
            authType = is.readInt();
            resize = is.readInt();
            pngFormat = is.readInt();
            mode = is.readInt();
        } catch (Exception e) {
            System.out.println("OpForm #"+index+"data load:"+e.toString());
        }
        // Applied after reading, so the demo host and the resize setting override whatever was
        // stored.
        if (demoMode) {
            baseUrl = new StringBuffer().append("demo").append(index).append(".viewer.example").toString();
            resize = 1;
        }

        // Stamped even when the read failed.
        lastAccess = System.currentTimeMillis();
    }

    public void dumpState(String id) {
        System.out.println(new StringBuffer()
                        .append(id)
                        .append("\n")
                        .append("1:")
                        .append(baseUrl)
                        .append("\n")
                        .append("2:")
                        .append(urlPath)
                        .append("\n")
                        .append("3:")
                        .append(user)
                        .append("\n")
                        .append("4:")
                        .append("***")
                        .append("\n")
                        .append("5:")
                        .append(delay)
                        .append("\n")
                        .append("6:")
                        .append(authType)
                        .append("\n")
                        .append("7:")
                        .append(resize)
                        .append("\n")
                        .append("8:")
                        .append(pngFormat)
                        .append("\n")
                        .append("9:")
                        .append(mode)
                        .append("\n")
                        .toString()
                        );
    }

    public void save(DataOutputStream os) {
        if (demoMode) {
            return;
        }

        dumpState("saving...");

        try {
            os.writeUTF(baseUrl);
            os.writeUTF(user);
            os.writeUTF(password);
            os.writeUTF(delay);
            os.writeInt(authType);
            os.writeInt(resize);
            os.writeInt(pngFormat);
            os.writeInt(mode);
        } catch (Exception e) {}
    }
}
