/*
 * Holds one chat message in memory, either built for sending or receiving or read back from the
 * database, and can travel between Android components as a Parcelable. The factories text, sent
 * and received fill the type, participant, body and direction. A new item starts with the current
 * time, an empty body and Unread status. Parceling writes and reads the fields in one fixed order.
 */
package com.we2.core.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

public class XmppItem implements Parcelable {
	public static final String MSG_RECEIVED = "received";
	public static final String MSG_SENT = "sent";
	public static final String MSG_TYPE_TEXT = "text";

	private String id;
	private long date;
	private String participant;
	private String direction;
	private String body;
	private String type;
	/**
	 * Defaults to Unread, so a newly built item counts as unread until marked otherwise.
	 */
	private ItemStatus status = ItemStatus.Unread;
	private String nickname;
	private String pictureUrl;

	/**
	 * The date is the creation time in milliseconds since the epoch, and the body starts empty
	 * rather than null.
	 */
	public XmppItem() {
		this.date = System.currentTimeMillis();
		this.body = "";
	}

	public XmppItem(String type, String participant) {
		this();
		this.type = type;
		this.participant = participant;
	}

	@Override
	public String toString() {
		return "direction=" + this.direction + ",type=" + this.type + ", participant=" + this.participant + ", body="
				+ this.body + ", nickname=" + nickname + ", pictureUrl=" + pictureUrl;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	/**
	 * True only for MSG_SENT; a null direction counts as not sent.
	 */
	public boolean isSent() {
		return MSG_SENT.equals(getDirection());
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getParticipant() {
		return participant;
	}

	public void setParticipant(String participant) {
		this.participant = participant;
	}

	public ItemStatus getStatus() {
		return status;
	}

	public void setStatus(ItemStatus status) {
		this.status = status;
	}

	/**
	 * Builds a text item with direction MSG_SENT; received below differs only in using
	 * MSG_RECEIVED.
	 */
	public static XmppItem sent(String from, String text, String nickname, String pictureUrl) {
		XmppItem xmppItem = text(from, text);
		xmppItem.setNickname(nickname);
		xmppItem.setPictureUrl(pictureUrl);
		xmppItem.setDirection(XmppItem.MSG_SENT);
		return xmppItem;
	}

	public static XmppItem received(String from, String text, String nickname, String pictureUrl) {
		XmppItem xmppItem = text(from, text);
		xmppItem.setNickname(nickname);
		xmppItem.setPictureUrl(pictureUrl);
		xmppItem.setDirection(XmppItem.MSG_RECEIVED);
		return xmppItem;
	}

	public static XmppItem text(String from, String text) {
		XmppItem xmppItem = new XmppItem(XmppItem.MSG_TYPE_TEXT, from);
		xmppItem.setBody(text);
		return xmppItem;
	}

	public static final Creator<XmppItem> CREATOR = new Creator<XmppItem>() {
		@Override
		public XmppItem createFromParcel(Parcel in) {
			return new XmppItem(in);
		}

		@Override
		public XmppItem[] newArray(int size) {
			return new XmppItem[size];
		}
	};

	/**
	 * Must read the fields in exactly the order writeToParcel writes them, since a mismatch shifts
	 * every later value. Status comes back from its ordinal through ItemStatus.fromInt.
	 */
	protected XmppItem(Parcel in) {
		id = in.readString();
		date = in.readLong();
		participant = in.readString();
		direction = in.readString();
		type = in.readString();
		status = ItemStatus.fromInt(in.readInt());
		body = in.readString();
		nickname = in.readString();
		pictureUrl = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Status is written as its ordinal, so it must not be null here.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeLong(date);
		dest.writeString(participant);
		dest.writeString(direction);
		dest.writeString(type);
		dest.writeInt(status.ordinal());
		dest.writeString(body);
		dest.writeString(nickname);
		dest.writeString(pictureUrl);
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

}
