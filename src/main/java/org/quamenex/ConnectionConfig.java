package org.quamenex;

/**
 * Where and as what the terminal connects: host, port, model and optional LU name.
 */
public class ConnectionConfig {

	private final String host;
	private final int port;
	private final TerminalModel model;
	private String luName;

	public ConnectionConfig(String host, int port, TerminalModel model) {
		this.host = host;
		this.port = port;
		this.model = model;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public TerminalModel getModel() {
		return model;
	}

	public String getLuName() {
		return luName;
	}

	public void setLuName(String luName) {
		this.luName = luName;
	}

	/**
	 * Gets the terminal type sent in TTYPE IS and the TN3270E DEVICE-TYPE REQUEST.
	 *
	 * @return the model's terminal type
	 */
	public String getEffectiveTerminalType() {
		return model.getTerminalType();
	}
}
