/*
 * Maps a merchant's JSON object to string fields and back. The JSON constructor reads each key
 * with optString and toJson writes the same keys, so a parsed merchant turned back into JSON keeps
 * its values as strings. The getters and setters read and change the fields in between; id has no
 * setter, so only the JSON constructor fills it.
 */
package com.we2.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A merchant (business) as the server describes it, with its owner's name and photo.
 */
public class Merchant {

	/**
	 * The JSON keys shared by the constructor and toJson; renaming one changes the key that is
	 * both read and written. Some differ from the field names, such as NAME for "business_name"
	 * and OWNER_NAME for "firstname".
	 */
	private static final String ID = "id";
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";
	private static final String NAME = "business_name";
	private static final String PHONE_NUMBER = "phone_number";
	private static final String CATEGORY = "category_id";
	private static final String ADDRESS = "address";
	private static final String CITY = "city";
	private static final String ZIP_CODE = "zip";
	private static final String IMAGE_URL = "shop_custom_photo";
	private static final String OWNER_PHOTO = "merchant_custom_photo";
	private static final String OWNER_NAME = "firstname";
	private static final String ROUTER_CODE = "router_code";

	private String id;
	private String email;
	private String password;
	private String name;
	private String phoneNumber;
	private String category;
	private String address;
	private String city;
	private String zipCode;
	private String imageUrl;
	private String ownerPhoto;
	private String ownerName;
	private String routerCode;

	/**
	 * Every field stays null here, including id, which nothing else can set. toJson then leaves
	 * those keys out, because JSONObject.put with a null value removes the key.
	 */
	public Merchant() {
	}

	/**
	 * Missing fields become "", so the getters never return null for a parsed merchant.
	 */
	public Merchant(JSONObject jsonObject) {
		// optString turns non-string values into text, so a numeric category_id of 7 is kept as
		// "7". A missing key gives "", never null.
		this.id = jsonObject.optString(ID);
		this.email = jsonObject.optString(EMAIL);
		this.password = jsonObject.optString(PASSWORD);
		this.name = jsonObject.optString(NAME);
		this.phoneNumber = jsonObject.optString(PHONE_NUMBER);
		this.category = jsonObject.optString(CATEGORY);
		this.address = jsonObject.optString(ADDRESS);
		this.city = jsonObject.optString(CITY);
		this.zipCode = jsonObject.optString(ZIP_CODE);
		this.imageUrl = jsonObject.optString(IMAGE_URL);
		this.ownerPhoto = jsonObject.optString(OWNER_PHOTO);
		this.ownerName = jsonObject.optString(OWNER_NAME);
		this.routerCode = jsonObject.optString(ROUTER_CODE);
	}

	/**
	 * Writes the thirteen fields under the keys the constructor reads. For a parsed merchant every
	 * field is a string, so a category read as 7 is written back as the string "7", not as a
	 * number.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(ID, this.id);
		jsonObject.put(EMAIL, this.email);
		jsonObject.put(PASSWORD, this.password);
		jsonObject.put(NAME, this.name);
		jsonObject.put(PHONE_NUMBER, this.phoneNumber);
		jsonObject.put(CATEGORY, this.category);
		jsonObject.put(ADDRESS, this.address);
		jsonObject.put(CITY, this.city);
		jsonObject.put(ZIP_CODE, this.zipCode);
		jsonObject.put(IMAGE_URL, this.imageUrl);
		jsonObject.put(OWNER_PHOTO, this.ownerPhoto);
		jsonObject.put(OWNER_NAME, this.ownerName);
		jsonObject.put(ROUTER_CODE, this.routerCode);
		return jsonObject;
	}

	/**
	 * Null for a merchant built with the no-arg constructor; "" for a parsed one without an "id"
	 * key.
	 */
	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getOwnerPhoto() {
		return ownerPhoto;
	}

	public void setOwnerPhoto(String ownerPhoto) {
		this.ownerPhoto = ownerPhoto;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	/**
	 * Read from and written to "router_code" like the other fields; setting it changes what toJson
	 * sends.
	 */
	public String getRouterCode() {
		return routerCode;
	}

	public void setRouterCode(String routerCode) {
		this.routerCode = routerCode;
	}
}
