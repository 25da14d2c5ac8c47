/*
 * Reads a Foursquare user from JSON and builds a photo URL at a fixed 300x300 size. Missing string
 * fields become empty strings, and the photo stays null when the photo object is absent.
 */
package com.we2.core.foursquare;

import android.text.TextUtils;

import org.json.JSONObject;

public class FoursquareUser {

	private static final String PHOTO_LARGE_SIZE = "300x300/";
	private static final String PHOTO_PREFIX = "prefix";
	private static final String PHOTO_SUFFIX = "suffix";

	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";
	private static final String GENDER = "gender";
	private static final String ID = "id";
	private static final String PHOTO = "photo";

	private String firstName;
	private String lastName;
	private String gender;
	private String id;
	private String photo;

	public FoursquareUser(final JSONObject jObject) {

		firstName = jObject.optString(FIRST_NAME);
		lastName = jObject.optString(LAST_NAME);
		gender = jObject.optString(GENDER);
		id = jObject.optString(ID);

		final JSONObject jPhoto = jObject.optJSONObject(PHOTO);

		if (jPhoto != null) {
			final String suffix = jPhoto.optString(PHOTO_SUFFIX);
			// The suffix is split on "/" and element 1 is taken, so the suffix must contain a "/"
			// before the file name. For example, prefix "P" and suffix "/a.jpg" split into "" and
			// "a.jpg" and give "P300x300/a.jpg".
			final String[] splitStrings = TextUtils.split(suffix, "/");
			final CharSequence seq = TextUtils.concat(jPhoto.optString(PHOTO_PREFIX), PHOTO_LARGE_SIZE, splitStrings[1]);
			photo = seq.toString();
		}
	}

	public String getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getGender() {
		return gender;
	}

	public String getPhoto() {
		return photo;
	}
}
