package com.ralnozo.zcgbim.support;

/**
 * One TURN relay for calls, as Home/GetAPPTrunInfo lists it: host, port, user name and password
 * (appIp, appPort, appLogin, appPwd) and the credential remark.
 */
public class TurnServer {
	private String host = "";
	private String port = "";
	private String username = "";
	private String password = "";
	private String credential = "";

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host == null ? "" : host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port == null ? "" : port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username == null ? "" : username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential == null ? "" : credential;
	}

	/** Whether host and port are known, so the relay can be used. */
	public boolean isComplete() {
		return host.length() > 0 && port.length() > 0;
	}

	/** The relay's address as WebRTC takes it. */
	public String getUri() {
		return "turn:" + host + ":" + port;
	}
}
