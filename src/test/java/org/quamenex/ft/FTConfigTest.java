/*
 * Builds IND$FILE commands from FTConfig settings and checks the messages that validate returns.
 * The config helper fills in both file names, so validate starts from null and each later change
 * shows which check it trips.
 */
package org.quamenex.ft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The IND$FILE command for each host type, and the checks made before a transfer.
 */
class FTConfigTest {

	private static FTConfig config(FTConfig.HostType type, boolean receive, boolean ascii) {
		FTConfig config = new FTConfig();
		config.setHostType(type);
		config.setReceive(receive);
		config.setAscii(ascii);
		config.setHostFilename("DATA.SET");
		config.setLocalFilename("local.txt");
		return config;
	}

	@Test
	void buildCommandForTsoVmAndCics() {
		// A TSO receive in ASCII with nothing else set adds ASCII CRLF after the host name.
		assertEquals("IND$FILE GET DATA.SET ASCII CRLF", config(FTConfig.HostType.TSO, true, true).buildCommand());

		FTConfig tso = config(FTConfig.HostType.TSO, false, true);
		tso.setAppend(true);
		tso.setRecfm("V");
		tso.setLrecl("255");
		tso.setBlksize("3120");
		tso.setUnits(FTConfig.AllocationUnit.TRACKS);
		tso.setSpace("10,5");
		assertEquals("IND$FILE PUT DATA.SET ASCII CRLF APPEND RECFM(V) LRECL(255) BLKSIZE(3120) SPACE(10,5) TRACKS",
				tso.buildCommand());

		FTConfig vm = config(FTConfig.HostType.VM, false, true);
		vm.setCrFlag(false);
		vm.setRecfm("F");
		vm.setLrecl("80");
		vm.setOptions("  MODE A ");
		// VM puts options after an open parenthesis as name-value pairs and trims the free
		// options. With crFlag off, it writes no CRLF token at all.
		assertEquals("IND$FILE PUT DATA.SET (ASCII RECFM F LRECL 80 MODE A", vm.buildCommand());

		// CICS uses the same parenthesis form, and with ascii off it writes BINARY NOCRLF.
		assertEquals("IND$FILE GET DATA.SET (BINARY NOCRLF", config(FTConfig.HostType.CICS, true, false).buildCommand());
	}

	@Test
	void appendOrOverwriteTurnedOffAgainIsDropped() {
		FTConfig config = config(FTConfig.HostType.TSO, false, true);
		config.setAppend(true);
		config.setAppend(false);
		assertEquals("IND$FILE PUT DATA.SET ASCII CRLF", config.buildCommand());
		config.setOverwrite(true);
		config.setOverwrite(false);
		assertFalse(config.isOverwrite());
	}

	@Test
	void validateNamesWhatIsMissing() {
		FTConfig config = config(FTConfig.HostType.TSO, false, true);
		assertNull(config.validate());
		config.setUnits(FTConfig.AllocationUnit.AVBLOCK);
		assertEquals("Primary space is required when allocation is specified", config.validate());
		config.setSpace("5");
		assertEquals("Avblock value is required when allocation is AVBLOCK", config.validate());
		// A blank name counts as missing. This message replaces the avblock one, so names are
		// checked before allocation, and the host name is checked before the local one.
		config.setLocalFilename(" ");
		assertEquals("Local file name is required", config.validate());
		config.setHostFilename("");
		assertEquals("Host file name is required", config.validate());
	}
}
