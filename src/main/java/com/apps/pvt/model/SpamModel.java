/*
 * Plain data holder for one spam-list entry: its storage id, the number as entered, a base form of
 * the number and the contact name. Fields are set one by one through setters, and none are
 * checked.
 */
package com.apps.pvt.model;

/**
 * One stored spam number: the number as entered, its base form and the contact name ("" when
 * none).
 */
public class SpamModel {
	private long id;
	private String basePhoneNumber;
	private String phoneNumber;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setBasePhoneNumber(String basePhoneNumber) {
		this.basePhoneNumber = basePhoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
