/*
 * Checks the console canvas against a CameraServer serving two generated solid pictures. Each test
 * configures the four camera slots, opens the canvas from the menu, then waits for cachedImage
 * values or server requests. It checks the screen by painting the canvas off screen and sampling
 * the colours at cell centres or at the selection marker. The @Before method makes sure the MIDlet
 * is running, because an earlier test may have quit it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.caltaza.WapcamLet.WCLet;

import unnamed.CameraConfig;
import unnamed.ConsoleCanvas;
import unnamed.MenuForm;
import unnamed.UrlPortParser;

/** Jobs 6-9: the console canvas, its capture service against the camera-server stand-in, and its keys. */
public class ViewingTest {
	/**
	 * Expected colours of the pictures and of the canvas's states; they are compared per channel
	 * with a tolerance.
	 */
	private static final int RED = 0xdc1e1e, BLUE = 0x1e1edc, REFRESH = 0xc8c8c8, NOCAM = 0x5a5a5a,
			NOSOURCE = 0xa02828, SELECTED = 0x510567, BLANK = 0xffffff;

	/**
	 * Writes an 80x60 red PNG and a blue JPEG into a new temporary folder that the server can
	 * serve.
	 */
	private static File pictures() throws Exception {
		File folder = Files.createTempDirectory("pictures").toFile();
		picture(RED, "png", new File(folder, "red.png"));
		picture(BLUE, "jpeg", new File(folder, "blue.jpg"));
		return folder;
	}

	private static void picture(int rgb, String format, File file) throws Exception {
		BufferedImage picture = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 80 * 60; i++) {
			picture.setRGB(i % 80, i / 80, rgb);
		}
		ImageIO.write(picture, format, file);
	}

	@Before
	public void startTheMidlet() {
		Phone.menu();
	}

	/** Camera i, on, polled every 100 ms at the stand-in's picture, as its settings form leaves it. */
	private static CameraConfig camera(int i, CameraServer server, String picture, int auth, String user,
			String password) {
		CameraConfig camera = WCLet.settings[i];
		// Without a server, the URL points at a fixed port where nothing answers, so nothing is
		// ever fetched.
		camera.baseUrl = "http://127.0.0.1:" + (server == null ? 9 : server.port()) + "/" + picture;
		// Derives the path the way the settings form does, so Digest hashes the same uri the
		// request uses.
		camera.urlPath = UrlPortParser.parse(camera.baseUrl);
		camera.authType = auth;
		camera.user = user;
		camera.password = password;
		camera.delay = "100";
		camera.pngFormat = 0;
		camera.resize = 0;
		camera.mode = 0;
		// Cleared so that awaitPictures waits for a picture fetched in this test.
		camera.paused = false;
		camera.cachedImage = null;
		return camera;
	}

	private static ConsoleCanvas open() throws Exception {
		Phone.select(Phone.menu().startItem);
		return Phone.waitFor(ConsoleCanvas.class);
	}

	/**
	 * Opening the canvas alone does not poll; the start command begins capture.
	 */
	private static ConsoleCanvas capture() throws Exception {
		ConsoleCanvas canvas = open();
		Phone.command(canvas.startCommand);
		return canvas;
	}

	private static void quit(ConsoleCanvas canvas) {
		Phone.command(canvas.quitCommand);
		Phone.waitFor(MenuForm.class);
	}

	private static void awaitPictures(int... cameras) {
		// Waits up to 10 s, as Phone.await allows.
		Phone.await("pictures", () -> Arrays.stream(cameras).allMatch(i -> WCLet.settings[i].cachedImage != null));
	}

	/** A key pressed and released on the phone, with time for the canvas's frames to take it. */
	private static void press(int keyCode) {
		Phone.display().keyPressed(keyCode);
		// Each 200 ms pause lets the canvas handle the key before the next step.
		Phone.sleep(200);
		Phone.display().keyReleased(keyCode);
		Phone.sleep(200);
	}

	/**
	 * Paints the canvas into an off-screen image and returns its pixels row by row, w per row.
	 */
	private static int[] shot(ConsoleCanvas canvas) {
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
		screen.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		return rgb;
	}

	/** The colour at the centre of a mosaic cell (0-3), or of the screen for cell -1. */
	private static void assertColour(int expected, ConsoleCanvas canvas, int[] shot, int cell) {
		int w = canvas.getWidth(), h = canvas.getHeight();
		// Cells form a 2x2 grid: on a 240x320 screen, cell 3 is sampled at (180, 240) and cell -1
		// at (120, 160).
		int x = cell < 0 ? w / 2 : w / 4 + (cell % 2) * w / 2;
		int y = cell < 0 ? h / 2 : h / 4 + (cell / 2) * h / 2;
		int actual = shot[y * w + x];
		// Each colour channel may differ by up to 39, which allows for JPEG loss and scaling.
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue("cell " + cell + ": " + Integer.toHexString(actual),
					Math.abs(((actual >> shift) & 255) - ((expected >> shift) & 255)) < 40);
		}
	}

	private static int selectedCell(ConsoleCanvas canvas, int[] shot) {
		int w = canvas.getWidth(), h = canvas.getHeight();
		for (int cell = 0; cell < 4; cell++) {
			// The selection marker is looked for at the left edge of each cell's middle row.
			if ((shot[(h / 4 + (cell / 2) * h / 2) * w + (cell % 2) * w / 2] & 0xffffff) == SELECTED) {
				return cell;
			}
		}
		return -1;
	}

	@Test
	public void captureShowsEnabledCamerasInTheMosaicWithTheirQueries() throws Exception {
		CameraServer server = new CameraServer(0, pictures(), null, null);
		try {
			CameraConfig png = camera(0, server, "red.png", 0, "", "");
			// Format and resize flags must add fmt=png and the canvas size to camera 0's query,
			// while camera 1's query has neither.
			png.pngFormat = 1;
			png.resize = 1;
			camera(1, server, "blue.jpg", 0, "", "");
			camera(2, server, "red.png", 0, "", "").mode = 1;
			camera(3, server, "red.png", 0, "", "").mode = 1;
			ConsoleCanvas canvas = capture();
			awaitPictures(0, 1);
			int[] shot = shot(canvas);
			assertColour(RED, canvas, shot, 0);
			assertColour(BLUE, canvas, shot, 1);
			assertColour(NOCAM, canvas, shot, 2);
			assertColour(NOCAM, canvas, shot, 3);
			quit(canvas);
			assertTrue(server.requests.toString(), server.requests.contains("GET /red.png?id=WCLet&fmt=png&width="
					+ canvas.getWidth() + "&height=" + canvas.getHeight()));
			assertTrue(server.requests.contains("GET /blue.jpg?id=WCLet"));
			assertFalse(server.requests.toString().contains("GET /red.png?id=WCLet&width"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void basicAndDigestGetPicturesAndAWrongPasswordTurnsItsCameraOff() throws Exception {
		// The server requires these credentials, so the camera with the wrong password must fail.
		CameraServer server = new CameraServer(0, pictures(), "ann", "secret");
		try {
			camera(0, server, "red.png", 1, "ann", "secret");
			camera(1, server, "blue.jpg", 2, "ann", "secret");
			camera(2, server, "red.png", 1, "ann", "wrong");
			camera(3, server, "red.png", 0, "", "").mode = 1;
			ConsoleCanvas canvas = capture();
			awaitPictures(0, 1);
			// A failed fetch stops the source, which shows up as mode 1, and leaves no picture.
			Phone.await("camera 2 off", () -> WCLet.settings[2].mode == 1);
			assertNull(WCLet.settings[2].cachedImage);
			quit(canvas);
		} finally {
			server.stop();
		}
	}

	@Test
	public void missingPictureMarksItsCameraPausedAndStartGoesOnWithTheOthers() throws Exception {
		CameraServer server = new CameraServer(0, pictures(), null, null);
		try {
			camera(0, server, "missing.png", 0, "", "");
			camera(1, server, "red.png", 0, "", "");
			camera(2, server, "red.png", 0, "", "").mode = 1;
			camera(3, server, "red.png", 0, "", "").mode = 1;
			ConsoleCanvas canvas = capture();
			Phone.await("camera 0 paused", () -> WCLet.settings[0].paused);
			Phone.sleep(500);
			// A paused camera is never asked again, so its single request stays the only one.
			assertEquals("[GET /missing.png?id=WCLet]", server.requests.toString());
			Phone.command(canvas.startCommand);
			awaitPictures(1);
			// Starting again does not clear the pause: the missing picture is still requested only
			// once.
			assertEquals(1, server.requests.lastIndexOf("GET /missing.png?id=WCLet") + 1);
			assertColour(NOCAM, canvas, shot(canvas), 0);
			quit(canvas);
		} finally {
			server.stop();
		}
	}

	@Test
	public void keysMoveTheSelectionShowOneCameraToggleItAndTheConsole() throws Exception {
		camera(0, null, "a.png", 0, "", "");
		camera(1, null, "b.png", 0, "", "");
		camera(2, null, "c.png", 0, "", "").mode = 1;
		camera(3, null, "d.png", 0, "", "").mode = 1;
		ConsoleCanvas canvas = open();
		Phone.sleep(200);
		int[] shot = shot(canvas);
		assertEquals(0, selectedCell(canvas, shot));
		// An enabled camera without a picture shows the refresh colour, and a disabled one shows
		// the no-camera colour.
		assertColour(REFRESH, canvas, shot, 0);
		assertColour(NOCAM, canvas, shot, 2);

		// Each pair is a key code and the cell expected to be selected after it, starting at cell
		// 0; pressing 2 from cell 1 wraps around to cell 3.
		int[][] moves = {{-4, 1}, {Canvas.KEY_NUM2, 3}, {Canvas.KEY_NUM6, 0}, {-2, 2}, {Canvas.KEY_NUM4, 1}};
		for (int[] move : moves) {
			press(move[0]);
			assertEquals(move[1], selectedCell(canvas, shot(canvas)));
		}

		// After this key, camera 0 must be awaiting a refresh, with cell 0 blank and the screen
		// centre in the refresh colour; 0 clears it again.
		press(Canvas.KEY_NUM5);
		assertTrue(WCLet.settings[0].refreshPending);
		shot = shot(canvas);
		assertColour(BLANK, canvas, shot, 0);
		assertColour(REFRESH, canvas, shot, -1);
		press(Canvas.KEY_NUM0);
		assertFalse(WCLet.settings[0].refreshPending);
		assertColour(REFRESH, canvas, shot(canvas), 0);

		// Key 1 turns camera 1 off.
		press(Canvas.KEY_NUM1);
		assertEquals(1, WCLet.settings[1].mode);
		assertColour(NOCAM, canvas, shot(canvas), 1);
		WCLet.settings[0].mode = 1;
		// With camera 0 also off, the screen centre shows the no-source colour.
		assertColour(NOSOURCE, canvas, shot(canvas), -1);

		// Thirty lines are enough for the console to scroll.
		for (int i = 0; i < 30; i++) {
			canvas.appendLog("log line " + i);
		}
		press(Canvas.KEY_STAR);
		// The star key switches screenState from 10 to 20, the console view, and back again.
		assertEquals(20, ConsoleCanvas.screenState);
		int[] top = shot(canvas);
		// One key scrolls the log so the picture changes, and the other returns it to the top.
		press(-2);
		assertFalse(Arrays.equals(top, shot(canvas)));
		press(-1);
		assertTrue(Arrays.equals(top, shot(canvas)));
		press(Canvas.KEY_STAR);
		assertEquals(10, ConsoleCanvas.screenState);
		quit(canvas);
	}

	@Test
	public void stopEndsThePollingStartResumesItAndQuitLeavesForTheMenu() throws Exception {
		CameraServer server = new CameraServer(0, pictures(), null, null);
		try {
			camera(0, server, "red.png", 0, "", "");
			for (int i = 1; i < 4; i++) {
				camera(i, server, "red.png", 0, "", "").mode = 1;
			}
			ConsoleCanvas canvas = capture();
			awaitPictures(0);
			Phone.command(canvas.stopCommand);
			// Waits 300 ms for any fetch already under way, then expects no new requests for 500
			// ms.
			Phone.sleep(300);
			int stopped = server.requests.size();
			Phone.sleep(500);
			assertEquals(stopped, server.requests.size());

			Phone.command(canvas.startCommand);
			Phone.sleep(800);
			assertTrue(server.requests.size() > stopped);
			quit(canvas);
			// Quitting sets screenState to -1, and after that the request count must stay the
			// same.
			assertEquals(-1, ConsoleCanvas.screenState);
			Phone.sleep(300);
			int quit = server.requests.size();
			Phone.sleep(500);
			assertEquals(quit, server.requests.size());
		} finally {
			server.stop();
		}
	}
}
