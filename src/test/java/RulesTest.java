/*
 * Checks the pure helpers against known values and round-trips one camera's settings through the
 * record store. The MD5 and Base64 cases cover inputs that end inside, at and across block and
 * group boundaries. The record-store test needs the running MIDlet, which Phone.menu provides.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

import unnamed.Base64;
import unnamed.CameraConfig;
import unnamed.Md5;
import unnamed.RecordStores;
import unnamed.UrlPortParser;

/** The rules that authentication and the stored settings rest on. */
public class RulesTest {
	/**
	 * Hex of the digest, just as the Digest header uses it.
	 */
	private static String md5(String text) {
		return UrlPortParser.toHex(new Md5(text.getBytes()).digest());
	}

	@Test
	public void md5MatchesRfc1321() {
		// Empty input hashes only the padding block.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", md5("a"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
		assertEquals("f96b697d7cb7938d525a2f31aaf161d0", md5("message digest"));
		// 62 bytes force the padding into a second block: (55 - 62) & 63 is 57, plus 9 makes 66,
		// for 128 bytes in all.
		assertEquals("d174ab98d277d9f5a5611c2c9f419d9f",
				md5("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
		// 80 bytes fill one block before any padding.
		assertEquals("57edf4a22be3c955ac49da2e2107b67a", md5("1234567890123456789012345678901234567890"
				+ "1234567890123456789012345678901234567890"));
	}

	@Test
	public void base64PadsToWholeQuads() {
		assertEquals("", Base64.encode(new byte[0]));
		assertEquals("Zg==", Base64.encode("f".getBytes()));
		assertEquals("Zm8=", Base64.encode("fo".getBytes()));
		assertEquals("Zm9v", Base64.encode("foo".getBytes()));
		assertEquals("Zm9vYg==", Base64.encode("foob".getBytes()));
		// 0xfb 0xff form the group 0xfbff00, whose sextets 62, 63 and 60 give "+", "/" and "8",
		// with one '='.
		assertEquals("+/8=", Base64.encode(new byte[] {(byte) 0xfb, (byte) 0xff}));
	}

	@Test
	public void urlPathIsWhatFollowsHostAndPort() {
		// parse returns the same result as extractPath.
		assertEquals("cams/one.jpg", UrlPortParser.parse("http://127.0.0.1:8080/cams/one.jpg"));
		assertEquals("", UrlPortParser.extractPath("http://127.0.0.1:8080"));
		// Nothing after the scheme gives an empty path.
		assertEquals("", UrlPortParser.extractPath("http://"));
		// With no scheme, the search for '/' starts at the first character.
		assertEquals("a.jpg", UrlPortParser.extractPath("host/a.jpg"));
	}

	@Test
	public void cameraSurvivesASaveAndLoadThroughTheRecordStore() throws Exception {
		// Starts the MIDlet so that the record store can be used.
		Phone.menu();
		CameraConfig empty = new CameraConfig(0, false);
		// Reading record 1 before anything is saved there is expected to give the default URL.
		empty.load(new DataInputStream(new ByteArrayInputStream(RecordStores.loadRecord("rulesTest", 1))));
		assertEquals("http://", empty.baseUrl);

		CameraConfig camera = new CameraConfig(1, false);
		camera.baseUrl = "http://127.0.0.1:8080/x/y.jpg";
		camera.user = "ann";
		camera.password = "pw";
		camera.delay = "900";
		camera.authType = 2;
		camera.resize = 1;
		camera.pngFormat = 1;
		camera.mode = 1;
		// Two saves to the same record id with different users check that the second save replaces
		// the first.
		for (int round = 0; round < 2; round++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			camera.save(new DataOutputStream(bytes));
			RecordStores.saveRecord("rulesTest", 1, bytes.toByteArray());
			camera.user = "bob";
		}
		CameraConfig loaded = new CameraConfig(1, false);
		loaded.load(new DataInputStream(new ByteArrayInputStream(RecordStores.loadRecord("rulesTest", 1))));
		assertEquals(camera.baseUrl, loaded.baseUrl);
		// urlPath was never set on the saved camera, so this value comes from baseUrl through the
		// save and load.
		assertEquals("x/y.jpg", loaded.urlPath);
		assertEquals("bob", loaded.user);
		assertEquals("pw", loaded.password);
		assertEquals("900", loaded.delay);
		assertEquals(2, loaded.authType);
		assertEquals(1, loaded.resize);
		assertEquals(1, loaded.pngFormat);
		assertEquals(1, loaded.mode);
	}
}
