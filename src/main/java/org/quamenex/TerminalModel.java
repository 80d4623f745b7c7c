package org.quamenex;

/**
 * IBM 3278 (monochrome) and 3279 (colour) display models 2 to 5.
 */
public enum TerminalModel {
	IBM_3278_2(2, false, 24, 80),
	IBM_3278_3(3, false, 32, 80),
	IBM_3278_4(4, false, 43, 80),
	IBM_3278_5(5, false, 27, 132),
	IBM_3279_2(2, true, 24, 80),
	IBM_3279_3(3, true, 32, 80),
	IBM_3279_4(4, true, 43, 80),
	IBM_3279_5(5, true, 27, 132);

	private final int model;
	private final boolean color;
	private final int rows;
	private final int columns;

	TerminalModel(int model, boolean color, int rows, int columns) {
		this.model = model;
		this.color = color;
		this.rows = rows;
		this.columns = columns;
	}

	/**
	 * Finds the model by number and colour.
	 *
	 * @param model the model number, 2 to 5
	 * @param color true for a 3279, false for a 3278
	 * @return the terminal model
	 * @throws IllegalArgumentException if there is no such model
	 */
	public static TerminalModel forModel(int model, boolean color) {
		for (TerminalModel m : values()) {
			if (m.model == model && m.color == color) {
				return m;
			}
		}
		throw new IllegalArgumentException("No terminal model " + model);
	}

	/**
	 * Gets the terminal type sent to the host, such as IBM-3279-4-E.
	 *
	 * @return the terminal type
	 */
	public String getTerminalType() {
		return "IBM-" + (color ? "3279" : "3278") + "-" + model + "-E";
	}

	public boolean isColor() {
		return color;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	@Override
	public String toString() {
		return getTerminalType() + " (" + rows + "x" + columns + ")";
	}
}
