package com.melnoro.tonghua.model;

/**
 * A visitor's nick and portrait, set by LoginActivity and kept by UICore.
 */
public class VisitorInfo {

	private String nick;
	private String portrait;

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}
}
