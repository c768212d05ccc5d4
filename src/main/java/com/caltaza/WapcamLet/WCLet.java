/*
 * Acts as the MIDlet entry point and holds the state all screens share: the display, the app
 * version, the logo and four camera configurations. The constructor reads app properties and the
 * logo. startApp restores the configs from record 1 of the "wapcamer" store and then shows the
 * main menu. destroyApp writes all four configs back to that record. CameraSettingsForm edits the
 * configs only in memory, so its changes are stored only through destroyApp.
 */
package com.caltaza.WapcamLet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.CameraConfig;
import unnamed.ConsoleCanvas;
import unnamed.MenuForm;
import unnamed.RecordStores;

public class WCLet extends MIDlet {
	public static Display display = null;
	private static ConsoleCanvas session = null;
	public static WCLet instance = null;

	public static String appVersion = null;
	public static String buildId = null;
	public static Image logo = null;

	/**
	 * The forms index this array 0 to 3 by camera number and read and write its entries directly.
	 */
	public static CameraConfig[] settings;

	public Form menuForm = null;
	public Form spareForm = null;

	private int recordIndex = 1;
	private String recordName = "wapcamer";

	public WCLet() {
		super();
		instance = this;
		appVersion = getAppProperty("MIDlet-Version");
		buildId = getAppProperty("Build");
		try {
			logo = Image.createImage("/res/camera.png");
		} catch (Exception e) {
			System.out.println("ImLogo not loaded");
		}
		display = Display.getDisplay(this);
	}

	public void startApp() {
		System.out.println("------ App Begin ------");
		// This must run before MenuForm is built, because the screens reached from the menu take
		// their starting values from settings.
		loadSettings();
		menuForm = new MenuForm(this);
		display.setCurrent(menuForm);
		System.out.println("--- End ---");
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		saveSettings();
		notifyDestroyed();
	}

	public void quit(boolean unconditional) {
		destroyApp(unconditional);
	}

	public static boolean isDebug() {
		return false;
	}

	private void loadSettings() {
		byte[] data = RecordStores.loadRecord(recordName, recordIndex);
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// All four configs get defaults before anything is read. If a read throws part way,
			// the catch below handles it and the unread slots keep their defaults.
			settings = new CameraConfig[4];
			for (int i = 0; i < 4; i++) {
				settings[i] = new CameraConfig(i, isDebug());
			}
			if (data == null) {
				System.out.println("ldCfg: data = null");
			} else {
				for (int i = 0; i < 4; i++) {
					settings[i].load(dis);
					settings[i].dumpState("loading... #" + i);
				}
				dis.close();
				bais.close();
			}
		} catch (Exception e) {
			System.out.println("OpForm data load:" + e.toString());
		}
	}

	private void saveSettings() {
		if (isDebug()) {
			return;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < 4; i++) {
				// The order and count of configs here must match the read loop in loadSettings, or
				// stored data will not read back into the right slots.
				settings[i].save(dos);
			}
			dos.flush();
			byte[] record = baos.toByteArray();
			RecordStores.saveRecord(recordName, recordIndex, record);
			dos.close();
			baos.close();
		} catch (Exception ex) {
		}
	}
}
