/*
 * Holds the logged-in user as eight plain string fields, each with a getter and a setter. Nothing
 * is checked, converted or derived here, so every field stays null until its setter is called and
 * keeps whatever value it was given.
 */
package com.melnoro.tonghua.model;

/**
 * The logged-in user as AuthActivity reads it from the login reply; UICore saves and reads it.
 */
public class UserInfo {

	private String _id;
	private String account;
	private String nick;
	private String portrait;
	private String token;
	private String user_no;
	private String user_url;
	/**
	 * userType is free text; no set of allowed values is enforced by this class.
	 */
	private String userType;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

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

	/**
	 * Returns the token as last set, or null if setToken was never called.
	 */
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUser_no() {
		return user_no;
	}

	public void setUser_no(String user_no) {
		this.user_no = user_no;
	}

	public String getUser_url() {
		return user_url;
	}

	public void setUser_url(String user_url) {
		this.user_url = user_url;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
}
