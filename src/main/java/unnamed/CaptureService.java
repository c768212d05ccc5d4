/*
 * A polling thread started by start() cycles through the four camera slots of WCLet.settings, one
 * slot per 100 ms pass. When a slot's delay has passed and the camera is enabled, not paused and
 * not awaiting a refresh, the thread calls fetchImage, scales the result to the owner canvas and
 * stores it as that camera's cachedImage. fetchImage opens an HTTP request on the camera's
 * requestUrl and adds a Basic or Digest Authorization header according to authType. On a redirect
 * it rewrites requestUrl for the next poll, and on 404 it pauses the camera. The busy flag
 * serializes fetches, and the connection and stream fields are shared between fetchImage and the
 * shutdown at the end of run.
 */
package unnamed;

import com.caltaza.WapcamLet.WCLet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Runs the capture loop on its own thread; the owner canvas receives log lines and source and
 * service stop requests.
 */
public class CaptureService implements Runnable {
    /**
     * Realm that goes into HA1 and into the Digest header; the server must use the same realm for
     * the response to match.
     */
    public static String realm = "WapcamServer";
    public static String algorithm = "MD5";
    public static int defaultMode = 0;
    /**
     * Chooses the Digest response formula: with qop the nc, cnonce and qop values enter the hash,
     * without it only HA1, nonce and HA2 do.
     */
    public static boolean qopEnabled = true;
    public static String qop = "auth";

    public boolean running = true;
    /**
     * True while fetchImage holds the connection; a second caller sleeps in 100 ms steps until it
     * clears.
     */
    public boolean busy;
    
    public int sessionId = 0;
    public ConsoleCanvas owner;
    public HttpConnection connection;
    public InputStream stream;
    /**
     * Counts calls to fetchImage.
     */
    public int fetchCount = 0;

    public CaptureService(ConsoleCanvas owner) {
        busy = false;
        running = true;
        this.owner = owner;
        // Builds each camera's requestUrl from its settings and the canvas's size parameters, so
        // fetchImage can open it directly; WCLet.settings must already hold four entries.
        for (int i=0; i<4; i++) {
            WCLet.settings[i].buildUrl(owner.sizeParams());
        }
    }

    /**
     * Every call starts a new thread running run().
     */
    public void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Only clears the flag; the loop ends after its current pass and then closes the connection.
     */
    public void stop() {
        running = false;
    }

    /**
     * Returns the decoded picture, or null after a 404, a redirect or any failure.
     */
    public Image fetchImage(int deviceNo) {
        Image img = null;
        boolean gotRedir = false;

        // only one request at a time
        try {
            while (busy) {
                Thread.sleep(100);
            }
        } catch (Exception e1) {}
        busy = true;
        fetchCount++;
        DataInputStream is = null;

        byte[] imgData = null;

        int length = 0;
        try {
        	// Closes anything an earlier fetch left open before reusing the shared fields.
        	if (stream != null) {
        		stream.close();
                stream = null;
        	}

        	if (connection != null) {
        		connection.close();
        		connection = null;
        	}

            CameraConfig cameraSettings = WCLet.settings[deviceNo];
            connection = (HttpConnection) Connector.open(cameraSettings.requestUrl);

            if (cameraSettings.authType==1) {
                // Basic credentials are the Base64 of "user:password".
                byte[] uidpwd = new StringBuffer()
                    .append(cameraSettings.user)
                    .append(":")
                    .append(cameraSettings.password)
                    .toString()
                    .getBytes();
                String userCred = Base64.encode(uidpwd);
                String authString = new StringBuffer().append("Basic ").append(userCred).toString();
                connection.setRequestProperty("Authorization", authString);
            } else if (cameraSettings.authType==2) {
                // digest authentication with a fixed nonce and nonce count
                String nchex = "000000";

                byte[] opaqueBuff = new StringBuffer().append("n").append(":").append(nchex).toString().getBytes();
                String opaque = UrlPortParser.toHex(opaqueBuff);

                // HA1 is the hex MD5 of user:realm:password.
                String a1 = new StringBuffer().append(cameraSettings.user).append(":").append(realm).append(":").append(cameraSettings.password).toString();
                String ha1 = UrlPortParser.toHex(new Md5(a1.getBytes()).digest());

                // HA2 is the hex MD5 of "GET:/" followed by the camera's path, matching the uri
                // field sent below.
                String a2 = new StringBuffer().append("GET").append(":").append("/").append(cameraSettings.urlPath).toString();
                String ha2 = UrlPortParser.toHex(new Md5(a2.getBytes()).digest());

                // The nonce is the same on every request and also serves as the cnonce.
                String nonce = Base64.encode("today:MIDP".getBytes());
                String digestInput = new StringBuffer().append(ha1).append(":")
                        .append(nonce).append(":")
                        .toString();
                // With qop the hashed text is HA1:nonce:nc:cnonce:qop:HA2, with the nonce as
                // cnonce; otherwise it is HA1:nonce:HA2.
                if (qopEnabled) {
                    digestInput = new StringBuffer().append(ha1).append(":")
                    .append(nonce).append(":")
                    .append(nchex).append(":")
                    .append(nonce).append(":")
                    .append(qop).append(":")
                    .toString();
                }
                digestInput = new StringBuffer().append(digestInput).append(ha2).toString();
                String response = UrlPortParser.toHex(new Md5(digestInput.getBytes()).digest());
                StringBuffer authString = new StringBuffer();
                authString.append("Digest username=\"").append(cameraSettings.user).append("\", ");
                authString.append("realm=\"").append(realm).append("\", ");
                authString.append("nonce=\"").append(nonce).append("\", ");
                authString.append("uri=\"/").append(cameraSettings.urlPath).append("\", ");
                authString.append("algorithm=").append(algorithm).append(", ");
                authString.append("response=\"").append(response).append("\", ");
                authString.append("opaque=\"").append(opaque).append("\", ");
                authString.append("qop=").append(qop).append(", ");
                authString.append("nc=").append(nchex).append(", ");
                authString.append("cnonce=\"").append(nonce).append("\"");
                connection.setRequestProperty("Authorization", authString.toString());
            }

            // Request properties must already be set here, because querying the response moves the
            // connection out of setup; getLength gives -1 when the length is unknown.
            length = (int)connection.getLength();
            String type = connection.getType();

        	int responseCode = connection.getResponseCode();
        	String st = connection.getResponseMessage();
        	owner.appendLog("RESPONSE: "+responseCode+" "+st);
        	System.out.println("RESPONSE: "+responseCode+" "+st);
        	// The new location only takes effect on the next poll; this response still runs on
        	// below, and gotRedir keeps a failure there from stopping the camera.
        	if (responseCode==HttpConnection.HTTP_MOVED_PERM ||
                    responseCode==HttpConnection.HTTP_TEMP_REDIRECT ||
                    responseCode==HttpConnection.HTTP_MOVED_TEMP) {
            		String location = connection.getHeaderField("Location");
            		cameraSettings.requestUrl = location;
            		owner.appendLog("location resolved: "+cameraSettings.requestUrl);
            		System.out.println("location resolved: "+cameraSettings.requestUrl);
            		gotRedir = true;
        	} else if (responseCode==HttpConnection.HTTP_NOT_FOUND) {
        		if (is != null) {
            		is.close();
            		is = null;
        		}

        		if (connection != null) {
            		connection.close();
        		}

            	busy = false;
            	cameraSettings.lastAccess = System.currentTimeMillis();
                WCLet.settings[deviceNo].paused = true;
        		owner.appendLog("disabling cam #"+deviceNo);
        		return null;
        	}

        	System.out.println("len:"+length+" type:"+type);
    		owner.appendLog("len:"+length+" type:"+type);
            // The body is read only when the server sent a positive length.
            if (length > 0) {
                is = connection.openDataInputStream();
                imgData = readBytes(is, length);
            }
            if (is!=null) {
        		is.close();
        		is = null;
            }

    		if (connection!=null) {
            		connection.close();
            }
    		busy = false;
            System.out.println(new StringBuffer("HTTPFile: terminé, ").append(length).append(" octets lus").toString());
    		// The image is decoded from exactly the byte count the server announced.
    		img = Image.createImage(imgData, 0, length);
    		cameraSettings.lastAccess = System.currentTimeMillis();
    		return img;
    	} catch (Exception e) {
            System.out.println("HTTPFileReq");
            e.printStackTrace();

    		busy = false;
    		stream = null;
    		connection = null;
    		if (!gotRedir) {
                owner.appendLog(e.toString());
        		owner.stopSource(deviceNo);
    		}
    	}
        return img;
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096, so 10000 bytes take at least three
     * reads of 4096, 4096 and 1808; an early end of stream throws EOFException.
     */
    private static byte[] readBytes(InputStream in, int length) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    /**
     * Visits one slot per pass and sleeps 100 ms, so a slot comes up once every four passes; a
     * delay of "100" still polls about every 400 ms.
     */
    public void run() {
    	int deviceNo = 0;
    	long currentTime;
    	while (running) {
    		currentTime = System.currentTimeMillis();
    		// The delay is parsed from its string on each pass; a non-numeric value throws
    		// NumberFormatException out of the loop.
    		if (currentTime-WCLet.settings[deviceNo].lastAccess > Integer.parseInt(WCLet.settings[deviceNo].delay)) {
        		if (!busy && WCLet.settings[deviceNo].mode==0 &&
                        WCLet.settings[deviceNo].paused==false &&
                        WCLet.settings[deviceNo].refreshPending==false) {
    				try {
    					Image img = fetchImage(deviceNo);
                        WCLet.settings[deviceNo].cachedImage = ImageScaler.scale(img, owner.width, owner.height, true);
    					owner.appendLog(WCLet.settings[deviceNo].requestUrl);
    				} catch (Exception e) {
    					owner.appendLog(e.toString());
    					e.printStackTrace();
                        owner.stopService();
    				}
        		}

                // Reset even when the fetch was skipped, so a busy, paused or disabled camera
                // waits a full delay before it is checked again.
                WCLet.settings[deviceNo].lastAccess = System.currentTimeMillis();
    		}
    		deviceNo ++;
    		if (deviceNo==4) {
    			deviceNo = 0;
    		}

    		try {
    			Thread.sleep(100);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}

    	// Runs only after stop(), closing whatever the last fetch left open.
    	try {
            if (stream!=null) {
        		stream.close();
        		stream = null;
            }

            if (connection!=null) {
        		connection.close();
        		connection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }
}
