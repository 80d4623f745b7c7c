/*
 * Keeps display, startup, connection, color and key-binding settings in the per-user Java
 * Preferences node for this package, through static getters that fall back to fixed defaults and
 * setters that write straight through. exportToIniFile reads those values back through the same
 * keys and writes a sectioned INI text file. loadFromIniFile parses such a file line by line and
 * hands each key and value, with its current section, to applyConfigEntry, which calls the same
 * setters. An imported file therefore ends up in the same preference store the getters read.
 */
package org.torvitra.j3270.config;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class Settings {
	/**
	 * Shared store for every accessor; each setting lives under a string key, and per-index or
	 * per-name settings get a prefix such as "color_", "mono_" or "key_".
	 */
	private static final Preferences prefs = Preferences.userNodeForPackage(Settings.class);
	private static final Logger log = Logger.getLogger(Settings.class.getName());

	public enum StartupBehavior {
		SHOW_CONNECT,
		DO_NOTHING,
		AUTO_CONNECT
	}

	public static String getFontFamily() {
		return prefs.get("fontFamily", "Monospaced");
	}

	public static void setFontFamily(String fontFamily) {
		prefs.put("fontFamily", fontFamily);
	}

	public static int getFontSize() {
		return prefs.getInt("fontSize", 16);
	}

	public static void setFontSize(int size) {
		prefs.putInt("fontSize", size);
	}

	public static StartupBehavior getStartupBehavior() {
		// The enum is stored by name; a stored name that no longer matches a constant yields
		// SHOW_CONNECT instead of an exception.
		String value = prefs.get("startupBehavior", StartupBehavior.SHOW_CONNECT.name());
		try {
			return StartupBehavior.valueOf(value);
		} catch (IllegalArgumentException e) {
			return StartupBehavior.SHOW_CONNECT;
		}
	}

	public static void setStartupBehavior(StartupBehavior behavior) {
		prefs.put("startupBehavior", behavior.name());
	}

	public static String getAutoConnectHost() {
		return prefs.get("autoConnectHost", "");
	}

	public static void setAutoConnectHost(String host) {
		prefs.put("autoConnectHost", host);
	}

	public static int getAutoConnectPort() {
		return prefs.getInt("autoConnectPort", 23);
	}

	public static void setAutoConnectPort(int port) {
		prefs.putInt("autoConnectPort", port);
	}

	public static Color getColorOverride(int index, Color defaultVal) {
		// A missing key or a value that Color.decode cannot parse both yield defaultVal, so
		// callers always get a usable color.
		String hex = prefs.get("color_" + index, null);
		if (hex == null)
			return defaultVal;
		try {
			return Color.decode(hex);
		} catch (NumberFormatException e) {
			return defaultVal;
		}
	}

	public static void setColorOverride(int index, Color color) {
		// Stores six lowercase hex digits and drops alpha; for example Color(255,128,0) is saved
		// as "#ff8000".
		prefs.put("color_" + index, String.format("#%02x%02x%02x",
				color.getRed(), color.getGreen(), color.getBlue()));
	}

	public static Color getMonoColorOverride(String attrName, Color defaultVal) {
		String hex = prefs.get("mono_" + attrName, null);
		if (hex == null)
			return defaultVal;
		try {
			return Color.decode(hex);
		} catch (NumberFormatException e) {
			return defaultVal;
		}
	}

	public static void setMonoColorOverride(String attrName, Color color) {
		prefs.put("mono_" + attrName, String.format("#%02x%02x%02x",
				color.getRed(), color.getGreen(), color.getBlue()));
	}

	public static String getKeyBinding(String action, String defaultVal) {
		// The stored key is "key_" plus the action, so "ENTER" is kept under "key_ENTER".
		return prefs.get("key_" + action, defaultVal);
	}

	public static void setKeyBinding(String action, String binding) {
		prefs.put("key_" + action, binding);
	}

	public static boolean getBlockSelectMode() {
		return prefs.getBoolean("blockSelectMode", false);
	}

	public static void setBlockSelectMode(boolean blockMode) {
		prefs.putBoolean("blockSelectMode", blockMode);
	}

	public static void exportToIniFile(String path) throws IOException {
		// The three-argument color and key loops export only keys that hold a stored value, so
		// defaults never appear in the file.
		try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(path)))) {
			pw.println("; j3270 Configuration File");
			pw.println("; Exported on " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			// Only the file name goes into the hint, not the directory part of path.
			pw.println("; Load with: java -jar j3270.jar -c " + new File(path).getName());
			pw.println();

			pw.println("[appearance]");
			pw.println("fontFamily = " + getFontFamily());
			pw.println("fontSize = " + getFontSize());
			pw.println();

			pw.println("[behavior]");
			pw.println("startupBehavior = " + getStartupBehavior().name());
			String autoHost = getAutoConnectHost();
			// The host and port are written together and only when a host is set; a stored port
			// with an empty host is left out.
			if (autoHost != null && !autoHost.isEmpty()) {
				pw.println("autoConnectHost = " + autoHost);
				pw.println("autoConnectPort = " + getAutoConnectPort());
			}
			pw.println("blockSelectMode = " + getBlockSelectMode());
			pw.println();

			pw.println("[colors]");
			// Indexes 0 to 15 are scanned; an override stored at any other index is not exported.
			for (int i = 0; i < 16; i++) {
				String hex = prefs.get("color_" + i, null);
				if (hex != null)
					pw.println("color_" + i + " = " + hex);
			}
			for (String attr : new String[] { "NORMAL", "INTENSIFY", "PROTECTED", "PROTECTED_HIGH", "BACKGROUND" }) {
				String hex = prefs.get("mono_" + attr, null);
				if (hex != null)
					pw.println("mono_" + attr + " = " + hex);
			}
			pw.println();

			pw.println("[keybindings]");
			// Lines are written without the "key_" prefix, and setKeyBinding adds it again on
			// load, so bindings round-trip unchanged.
			for (String action : new String[] { "ENTER", "TAB", "shift TAB", "UP", "DOWN", "LEFT", "RIGHT",
					"HOME", "END", "PAGE_UP", "PAGE_DOWN", "ESCAPE", "INSERT", "DELETE", "BACK_SPACE",
					"CLEAR" }) {
				String binding = prefs.get("key_" + action, null);
				if (binding != null)
					pw.println(action + " = " + binding);
			}
			for (int i = 1; i <= 24; i++) {
				String binding = prefs.get("key_PF" + i, null);
				if (binding != null)
					pw.println("PF" + i + " = " + binding);
			}
			for (int i = 1; i <= 3; i++) {
				String binding = prefs.get("key_PA" + i, null);
				if (binding != null)
					pw.println("PA" + i + " = " + binding);
			}
		}
		log.info("Configuration exported to: " + path);
	}

	public static void loadFromIniFile(String path) throws IOException {
		File f = new File(path);
		// The check runs before the reader opens, so a missing file gives a FileNotFoundException
		// that names the path.
		if (!f.exists()) {
			throw new FileNotFoundException("Config file not found: " + path);
		}

		log.info("Loading configuration from: " + path);

		// Entries before any section header keep the empty section and fall into the raw default
		// case of applyConfigEntry.
		String currentSection = "";
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			String line;
			int lineNum = 0;

			while ((line = br.readLine()) != null) {
				lineNum++;
				line = line.trim();

				// Only whole lines starting with ";" or "#" are comments; text after a value is
				// kept as part of it.
				if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
					continue;
				}

				if (line.startsWith("[") && line.endsWith("]")) {
					// Section names are lowercased, so "[Colors]" matches "colors"; keys stay
					// case-sensitive.
					currentSection = line.substring(1, line.length() - 1).toLowerCase().trim();
					continue;
				}

				// The split is at the first '=', so a value may itself contain '='; "ENTER = ctrl
				// =" gives key "ENTER" and value "ctrl =".
				int eq = line.indexOf('=');
				if (eq < 0) {
					log.warning("Config line " + lineNum + ": no '=' found, skipping: " + line);
					continue;
				}

				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();

				// A bad entry is logged and skipped; entries already applied stay in the store, so
				// a file can be partly loaded.
				try {
					applyConfigEntry(currentSection, key, value);
				} catch (Exception e) {
					log.log(Level.WARNING, "Config line " + lineNum + ": error applying " + key + "=" + value, e);
				}
			}
		}

		log.info("Configuration loaded successfully.");
	}

	private static void applyConfigEntry(String section, String key, String value) {
		switch (section) {
		case "appearance":
			switch (key) {
			case "fontFamily":
				setFontFamily(value);
				break;
			case "fontSize":
				setFontSize(Integer.parseInt(value));
				break;
			default:
				log.warning("Unknown appearance key: " + key);
			}
			break;

		case "behavior":
			switch (key) {
			case "startupBehavior":
				// The value is uppercased first, so "auto_connect" works; an unknown name throws,
				// and the loader logs it.
				setStartupBehavior(StartupBehavior.valueOf(value.toUpperCase()));
				break;
			case "autoConnectHost":
				setAutoConnectHost(value);
				break;
			case "autoConnectPort":
				setAutoConnectPort(Integer.parseInt(value));
				break;
			case "blockSelectMode":
				// Any text other than "true", in any case, sets false rather than failing.
				setBlockSelectMode(Boolean.parseBoolean(value));
				break;
			default:
				log.warning("Unknown behavior key: " + key);
			}
			break;

		case "colors":
			if (key.startsWith("color_")) {
				// The index is the text after the six-character prefix, so "color_12" gives 12;
				// non-numeric text throws NumberFormatException.
				int idx = Integer.parseInt(key.substring(6));
				setColorOverride(idx, Color.decode(value));
			} else if (key.startsWith("mono_")) {
				// The rest of the key after "mono_" is used as the attribute name as written, with
				// no check against the exported names.
				String attr = key.substring(5);
				setMonoColorOverride(attr, Color.decode(value));
			} else {
				log.warning("Unknown colors key: " + key);
			}
			break;

		case "keybindings":
			// Every key in this section is accepted as an action name, with no check.
			setKeyBinding(key, value);
			break;

		default:
			log.fine("Setting raw preference: " + key + " = " + value);
			// Keys in unknown sections are stored as written, without any prefix, so the getters
			// only see them when a key matches one they read.
			prefs.put(key, value);
		}
	}
}
