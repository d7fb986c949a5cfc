/*
 * Plain holder for one decoded ID card record: ten text fields and a photo, filled in by
 * IDUtil.getUserInfo and read through its getters and setters.
 */
package com.renrazo.android.IDCReader;

import android.graphics.Bitmap;

/**
 * The fields of one ID card record, as IDUtil decodes them.
 */
public class UserIDCardInfo {

	/**
	 * In the records IDUtilTest decodes, the name keeps its padding spaces out to 15 characters.
	 */
	private String uName;
	/**
	 * Holds the decoded word, not the one-digit code from the record: "1" and "2" give different
	 * words.
	 */
	private String uSex;
	/**
	 * The nation's name as decodeNation gives it; a code with no entry gives an empty string.
	 */
	private String uNation;
	private String uBirthday;
	private String uAddress;
	/**
	 * Keeps its 18 characters as read, including a trailing letter.
	 */
	private String uID;
	private String uAuthor;
	private String uExpDateStart;
	private String uExpDateEnd;
	private String uRemark;
	/**
	 * Null when no photo was decoded, as it is in IDUtilTest.
	 */
	private Bitmap uImage;

	public String getuName() {
		return uName;
	}

	public void setuName(String uName) {
		this.uName = uName;
	}

	public String getuSex() {
		return uSex;
	}

	public void setuSex(String uSex) {
		this.uSex = uSex;
	}

	public String getuNation() {
		return uNation;
	}

	public void setuNation(String uNation) {
		this.uNation = uNation;
	}

	public String getuBirthday() {
		return uBirthday;
	}

	public void setuBirthday(String uBirthday) {
		this.uBirthday = uBirthday;
	}

	public String getuAddress() {
		return uAddress;
	}

	public void setuAddress(String uAddress) {
		this.uAddress = uAddress;
	}

	public String getuID() {
		return uID;
	}

	public void setuID(String uID) {
		this.uID = uID;
	}

	public String getuAuthor() {
		return uAuthor;
	}

	public void setuAuthor(String uAuthor) {
		this.uAuthor = uAuthor;
	}

	public String getuExpDateStart() {
		return uExpDateStart;
	}

	public void setuExpDateStart(String uExpDateStart) {
		this.uExpDateStart = uExpDateStart;
	}

	public String getuExpDateEnd() {
		return uExpDateEnd;
	}

	public void setuExpDateEnd(String uExpDateEnd) {
		this.uExpDateEnd = uExpDateEnd;
	}

	public String getuRemark() {
		return uRemark;
	}

	public void setuRemark(String uRemark) {
		this.uRemark = uRemark;
	}

	public Bitmap getuImage() {
		return uImage;
	}

	public void setuImage(Bitmap uImage) {
		this.uImage = uImage;
	}
}
