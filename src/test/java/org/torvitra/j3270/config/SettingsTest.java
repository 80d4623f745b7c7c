/*
 * Round-trips the static Settings through an INI file in a temporary folder. Values are set and
 * exported, each is then replaced by a different one, and the file is loaded back, so every
 * assertion proves that the value came from the file. A second test feeds a hand-written file with
 * a bad line and asks for a missing one.
 */
package org.torvitra.j3270.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * INI export and load (java -jar j3270.jar -c FILE), with the preferences under target/.
 */
class SettingsTest {

    /**
     * JUnit gives each test its own fresh folder, so the files of the two tests never clash.
     */
    @TempDir
    Path dir;

    @Test
    void exportThenLoadRestoresTheSettings() throws Exception {
        Settings.setFontFamily("Serif");
        Settings.setFontSize(20);
        Settings.setStartupBehavior(Settings.StartupBehavior.AUTO_CONNECT);
        Settings.setAutoConnectHost("example.org");
        Settings.setAutoConnectPort(2323);
        Settings.setBlockSelectMode(true);
        Settings.setColorOverride(3, new Color(0x12, 0x34, 0x56));
        Settings.setMonoColorOverride("NORMAL", Color.GREEN);
        Settings.setKeyBinding("PF1", "F13");
        String ini = dir.resolve("j3270.ini").toString();
        Settings.exportToIniFile(ini);

        // Each setting gets a value unlike the exported one; an unchanged value would pass even if
        // loading skipped it.
        Settings.setFontFamily("Dialog");
        Settings.setFontSize(9);
        Settings.setStartupBehavior(Settings.StartupBehavior.DO_NOTHING);
        Settings.setAutoConnectHost("other");
        Settings.setAutoConnectPort(23);
        Settings.setBlockSelectMode(false);
        Settings.setColorOverride(3, Color.BLACK);
        Settings.setMonoColorOverride("NORMAL", Color.BLACK);
        Settings.setKeyBinding("PF1", "F1");
        Settings.loadFromIniFile(ini);

        assertEquals("Serif", Settings.getFontFamily());
        assertEquals(20, Settings.getFontSize());
        assertEquals(Settings.StartupBehavior.AUTO_CONNECT, Settings.getStartupBehavior());
        assertEquals("example.org", Settings.getAutoConnectHost());
        assertEquals(2323, Settings.getAutoConnectPort());
        assertEquals(true, Settings.getBlockSelectMode());
        assertEquals(new Color(0x12, 0x34, 0x56), Settings.getColorOverride(3, null));
        assertEquals(Color.GREEN, Settings.getMonoColorOverride("NORMAL", null));
        assertEquals("F13", Settings.getKeyBinding("PF1", null));
    }

    @Test
    void loadSkipsLinesWithoutEqualsAndAMissingFileIsAnError() throws Exception {
        // The middle line has no '=' and is ignored, yet the next line still applies, with spaces
        // around '=' accepted.
        Path ini = Files.writeString(dir.resolve("bad.ini"), "[appearance]\nno equals here\nfontSize = 14\n");
        Settings.loadFromIniFile(ini.toString());
        assertEquals(14, Settings.getFontSize());
        // A missing file surfaces as FileNotFoundException rather than being ignored.
        assertThrows(FileNotFoundException.class, () -> Settings.loadFromIniFile(dir.resolve("none.ini").toString()));
    }
}
