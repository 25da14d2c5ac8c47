package com.we2.core.chat.model;

/**
 * A chat participant as stored in the users table: its gaid (the XMPP user name), nickname, photo
 * and type.
 */
public class ChatUser {

	private String gaid;
	private String photoUrl;
	private String nickname;
	private UserTypes type = UserTypes.user;

	public ChatUser() {
	}

	public ChatUser(String gaid, String photoUrl, String nickname, UserTypes type) {
		this.gaid = gaid;
		this.photoUrl = photoUrl;
		this.nickname = nickname;
		this.type = type;
	}

	public String getGaid() {
		return gaid;
	}

	public void setGaid(String gaid) {
		this.gaid = gaid;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public UserTypes getType() {
		return type;
	}

	/**
	 * Takes the ordinal of a UserTypes value, as stored in the database.
	 */
	public void setType(int type) {
		this.type = UserTypes.fromInt(type);
	}
}
