/*
 * Holds the settings of one IND$FILE file transfer and turns them into the command text sent to
 * the host. Enum fields record direction, host type, transfer mode, CR handling and what to do
 * with an existing file. The boolean and String setters map user-facing flags and free text onto
 * those enums and numbers. Callers fill it in, call validate, which returns the first error
 * message or null, and then call buildCommand, which produces a GET or PUT command whose options
 * depend on host type and direction.
 */
package org.quamenex.ft;

public class FTConfig {

	public enum HostType {
		TSO, VM, CICS
	}

	public enum Direction {
		RECEIVE, SEND
	}

	public enum TransferMode {
		ASCII, BINARY
	}

	public enum CrAction {
		ADD, REMOVE, KEEP
	}

	public enum ExistAction {
		KEEP, REPLACE, APPEND
	}

	public enum RecordFormat {
		DEFAULT, FIXED, VARIABLE, UNDEFINED
	}

	public enum AllocationUnit {
		DEFAULT, TRACKS, CYLINDERS, AVBLOCK
	}

	public boolean isReceive() {
		return direction == Direction.RECEIVE;
	}

	public boolean isSend() {
		return direction == Direction.SEND;
	}

	public boolean isAscii() {
		return transferMode == TransferMode.ASCII;
	}

	public boolean isBinary() {
		return transferMode == TransferMode.BINARY;
	}

	/**
	 * True only in ASCII mode with ADD or REMOVE; binary transfers never report CR handling,
	 * whatever crAction holds.
	 */
	public boolean isCrFlag() {
		return isAscii() && (crAction != CrAction.KEEP);
	}

	public boolean isAppend() {
		return existAction == ExistAction.APPEND;
	}

	public boolean isOverwrite() {
		return existAction == ExistAction.REPLACE;
	}

	// ── fields ────────────────────────────────────────────────────────────
	private String hostFilename;
	/**
	 * Required by validate but not used in the command text.
	 */
	private String localFilename;

	private Direction direction = Direction.RECEIVE; // RECEIVE=GET, SEND=PUT
	private HostType hostType = HostType.TSO; // TSO, VM/CMS, CICS
	private TransferMode transferMode = TransferMode.ASCII; // ASCII, BINARY

	private CrAction crAction = CrAction.REMOVE; // ADD, REMOVE or KEEP CRLF
	private boolean remapFlag = true;
	private ExistAction existAction = ExistAction.KEEP; // KEEP, REPLACE, APPEND

	/**
	 * DEFAULT and zero mean "not given": buildCommand omits a RECFM or units clause for DEFAULT,
	 * and omits LRECL, BLKSIZE and a secondary space that are zero.
	 */
	private RecordFormat recfm = RecordFormat.DEFAULT;
	private AllocationUnit units = AllocationUnit.DEFAULT;
	private int lrecl = 0;
	private int blksize = 0;
	private int primarySpace = 0;
	private int secondarySpace = 0;
	private int avblock = 0;
	/**
	 * Kept within 256 to 32768 by setDftBufferSize.
	 */
	private int dftBufferSize = 4096;
	private String otherOptions = null; // freeform

	// ── accessors ─────────────────────────────────────────────────────────
	public String getHostFilename() {
		return hostFilename;
	}

	public void setHostFilename(String hostFilename) {
		this.hostFilename = hostFilename;
	}

	public String getLocalFilename() {
		return localFilename;
	}

	public void setLocalFilename(String localFilename) {
		this.localFilename = localFilename;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public HostType getHostType() {
		return hostType;
	}

	public void setHostType(HostType hostType) {
		this.hostType = hostType;
	}

	public TransferMode getTransferMode() {
		return transferMode;
	}

	public void setTransferMode(TransferMode transferMode) {
		this.transferMode = transferMode;
	}

	public CrAction getCrAction() {
		return crAction;
	}

	public void setCrAction(CrAction crAction) {
		this.crAction = crAction;
	}

	public boolean isRemapFlag() {
		return remapFlag;
	}

	public void setRemapFlag(boolean remapFlag) {
		this.remapFlag = remapFlag;
	}

	public ExistAction getExistAction() {
		return existAction;
	}

	public void setExistAction(ExistAction existAction) {
		this.existAction = existAction;
	}

	public RecordFormat getRecfm() {
		return recfm;
	}

	public void setRecfm(RecordFormat recfm) {
		this.recfm = recfm;
	}

	public AllocationUnit getUnits() {
		return units;
	}

	public void setUnits(AllocationUnit units) {
		this.units = units;
	}

	public int getLrecl() {
		return lrecl;
	}

	public void setLrecl(int lrecl) {
		this.lrecl = lrecl;
	}

	public int getBlksize() {
		return blksize;
	}

	public void setBlksize(int blksize) {
		this.blksize = blksize;
	}

	public int getPrimarySpace() {
		return primarySpace;
	}

	public void setPrimarySpace(int primarySpace) {
		this.primarySpace = primarySpace;
	}

	public int getSecondarySpace() {
		return secondarySpace;
	}

	public void setSecondarySpace(int secondarySpace) {
		this.secondarySpace = secondarySpace;
	}

	public int getAvblock() {
		return avblock;
	}

	public void setAvblock(int avblock) {
		this.avblock = avblock;
	}

	public int getDftBufferSize() {
		return dftBufferSize;
	}

	public void setDftBufferSize(int dftBufferSize) {
		// Clamps instead of rejecting: 100 is stored as 256, 50000 as 32768, and 8192 stays
		// unchanged.
		this.dftBufferSize = Math.max(256, Math.min(32768, dftBufferSize));
	}

	public String getOtherOptions() {
		return otherOptions;
	}

	public void setOtherOptions(String otherOptions) {
		// Trims the text and stores blank or null as null, so buildCommand appends options only
		// when there is non-blank text.
		this.otherOptions = otherOptions != null && !otherOptions.trim().isEmpty() ? otherOptions.trim()
				: null;
	}

	public void setAppend(boolean append) {
		// setAppend, setOverwrite and setExistAction share existAction, so append and overwrite
		// exclude each other: true replaces any REPLACE, while false resets to KEEP only when
		// APPEND is the current value and leaves REPLACE as it was.
		if (append)
			this.existAction = ExistAction.APPEND;
		else if (existAction == ExistAction.APPEND)
			this.existAction = ExistAction.KEEP;
	}

	public void setOverwrite(boolean overwrite) {
		// Mirror of setAppend: false clears only a REPLACE, so setOverwrite(false) after
		// setAppend(true) keeps APPEND.
		if (overwrite)
			this.existAction = ExistAction.REPLACE;
		else if (existAction == ExistAction.REPLACE)
			this.existAction = ExistAction.KEEP;
	}

	public void setReceive(boolean receive) {
		setDirection(receive ? Direction.RECEIVE : Direction.SEND);
	}

	public void setAscii(boolean ascii) {
		setTransferMode(ascii ? TransferMode.ASCII : TransferMode.BINARY);
	}

	public void setCrFlag(boolean crFlag) {
		// true→REMOVE, false→KEEP
		setCrAction(crFlag ? CrAction.REMOVE : CrAction.KEEP);
	}

	public void setRecfm(String recfm) {
		if (recfm == null || recfm.trim().isEmpty()) {
			this.recfm = RecordFormat.DEFAULT;
			return;
		}
		// Matching is case-insensitive on the trimmed text: "fixed" and "F" give FIXED and "var"
		// gives VARIABLE, while "FB" or "VB" match no branch and fall back to DEFAULT.
		String s = recfm.trim().toUpperCase();
		if (s.equals("F") || s.startsWith("FIXED"))
			this.recfm = RecordFormat.FIXED;
		else if (s.equals("V") || s.startsWith("VAR"))
			this.recfm = RecordFormat.VARIABLE;
		else if (s.equals("U") || s.startsWith("UNDEF"))
			this.recfm = RecordFormat.UNDEFINED;
		else
			this.recfm = RecordFormat.DEFAULT;
	}

	public void setLrecl(String lrecl) {
		try {
			// Only NumberFormatException is caught: " 80 " stores 80 after trimming, and "80x"
			// resets the value to 0.
			this.lrecl = Integer.parseInt(lrecl.trim());
		} catch (NumberFormatException ignored) {
			this.lrecl = 0; // Use default
		}
	}

	public void setBlksize(String blksize) {
		try {
			// Same rule as setLrecl(String): unparsable text resets blksize to 0.
			this.blksize = Integer.parseInt(blksize.trim());
		} catch (NumberFormatException ignored) {
			this.blksize = 0; // Use default
		}
	}

	/**
	 * Parses "primary" or "primary,secondary".
	 */
	public void setSpace(String space) {
		// Blank input leaves both space values unchanged.
		if (space == null || space.trim().isEmpty())
			return;
		String[] parts = space.split(",");
		// Parsing stops at the first bad number: "10,5" sets 10 and 5, "10" sets only primary, and
		// "10,x" sets primary to 10 while secondary keeps its old value.
		try {
			if (parts.length > 0)
				this.primarySpace = Integer.parseInt(parts[0].trim());
			if (parts.length > 1)
				this.secondarySpace = Integer.parseInt(parts[1].trim());
		} catch (NumberFormatException ignored) {
		}
	}

	public void setOptions(String options) {
		setOtherOptions(options);
	}

	// ── validation ────────────────────────────────────────────────────────
	/** Returns an error string if validation fails, null if OK */
	public String validate() {
		// Checks run in this order and the first failure is returned, so a missing host name hides
		// every later problem.
		if (hostFilename == null || hostFilename.trim().isEmpty()) {
			return "Host file name is required";
		}
		if (localFilename == null || localFilename.trim().isEmpty()) {
			return "Local file name is required";
		}
		// Space checks apply only to TSO sends, the only case where buildCommand emits SPACE and
		// AVBLOCK clauses.
		if (hostType == HostType.TSO && isSend() && units != AllocationUnit.DEFAULT && primarySpace <= 0) {
			return "Primary space is required when allocation is specified";
		}
		if (hostType == HostType.TSO && isSend() && units == AllocationUnit.AVBLOCK && avblock <= 0) {
			return "Avblock value is required when allocation is AVBLOCK";
		}
		return null;
	}

	// ── IND$FILE command generator ────────────────────────────────────────
	/**
	 * Builds the IND$FILE GET or PUT command string.
	 */
	public String buildCommand() {
		StringBuilder sb = new StringBuilder();
		sb.append("IND$FILE ");
		sb.append(isReceive() ? "GET " : "PUT ");
		// Example: a TSO receive of USER.DATA in ASCII with CR removal builds "IND$FILE GET
		// USER.DATA ASCII CRLF".
		sb.append(hostFilename); // LHS is always HOST

		// TSO options follow a plain space; VM and CICS options follow " (" instead.
		if (hostType != HostType.TSO) {
			sb.append(" (");
		} else {
			sb.append(" ");
		}

		// Transfer mode
		if (isAscii()) {
			// TSO and VM binary transfers add no mode word; only CICS names BINARY.
			sb.append("ASCII");
		} else if (hostType == HostType.CICS) {
			sb.append("BINARY");
		}

		// CRLF (ASCII only; CICS gets NOCRLF otherwise)
		if (isAscii() && isCrFlag()) {
			// isCrFlag already requires ASCII. Non-CICS hosts get no CR keyword when CRs are kept
			// or the transfer is binary, while CICS then gets NOCRLF.
			sb.append(" CRLF");
		} else if (hostType == HostType.CICS) {
			sb.append(" NOCRLF");
		}

		// Append
		if (isAppend() && isSend()) {
			// APPEND is emitted only for PUT; a GET with ExistAction.APPEND produces no keyword.
			sb.append(" APPEND");
		}

		// Allocation/attributes (only for send/PUT)
		if (isSend()) {
			if (hostType == HostType.TSO) {
				// TSO allocation parameters
				if (recfm != RecordFormat.DEFAULT) {
					// The switch has no DEFAULT case because this branch runs only when recfm is
					// not DEFAULT; for TSO, LRECL and BLKSIZE are emitted only together with
					// RECFM.
					sb.append(" RECFM(");
					switch (recfm) {
					case FIXED:
						sb.append("F");
						break;
					case VARIABLE:
						sb.append("V");
						break;
					case UNDEFINED:
						sb.append("U");
						break;
					}
					sb.append(")");
					if (lrecl > 0)
						sb.append(" LRECL(").append(lrecl).append(")");
					if (blksize > 0)
						sb.append(" BLKSIZE(").append(blksize).append(")");
				}
				// Space allocation
				if (units != AllocationUnit.DEFAULT) {
					// Example: primary 10, secondary 5 and TRACKS give " SPACE(10,5) TRACKS"; a
					// secondary of 0 gives " SPACE(10) TRACKS".
					sb.append(" SPACE(").append(primarySpace);
					if (secondarySpace > 0)
						sb.append(",").append(secondarySpace);
					sb.append(")");

					switch (units) {
					case TRACKS:
						sb.append(" TRACKS");
						break;
					case CYLINDERS:
						sb.append(" CYLINDERS");
						break;
					case AVBLOCK:
						sb.append(" AVBLOCK(").append(avblock).append(")");
						break;
					}
				}
			} else if (hostType == HostType.VM) {
				// VM/CMS allocation parameters
				if (recfm == RecordFormat.FIXED || recfm == RecordFormat.VARIABLE) {
					// VM takes RECFM and LRECL as space-separated words, such as " RECFM F LRECL
					// 80"; UNDEFINED, BLKSIZE and space settings are not emitted for VM, and CICS
					// gets no attributes at all.
					sb.append(" RECFM ");
					switch (recfm) {
					case FIXED:
						sb.append("F");
						break;
					case VARIABLE:
						sb.append("V");
						break;
					}
					if (lrecl > 0)
						sb.append(" LRECL ").append(lrecl);
				}
			}
		}

		// Other options (freeform, added as-is)
		if (otherOptions != null) {
			// Appended last, after all generated keywords.
			sb.append(" ").append(otherOptions);
		}

		// trim drops the trailing space left when a TSO binary transfer adds no mode word or
		// further options, so "IND$FILE GET USER.DATA " becomes "IND$FILE GET USER.DATA".
		return sb.toString().trim();
	}
}
