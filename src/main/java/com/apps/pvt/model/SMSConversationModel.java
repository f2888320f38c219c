/*
 * A plain mutable holder for one SMS conversation's data, filled through setters and read back
 * through getters with no validation or derived values. Flags and statuses are kept as raw ints,
 * and the recipient details, snippet, date and two Uris are kept as given.
 */
package com.apps.pvt.model;

import android.net.Uri;

import java.util.Date;

public class SMSConversationModel {

	/**
	 * Stays null until setDate is called; the Date reference is stored, not copied, so later
	 * changes to the caller's Date object show up here.
	 */
	private Date mDate;
	
	/**
	 * Every int field reads 0 until its setter is called.
	 */
	private int mId;
	private int mType;
	
	private int mRecipientCount;
	/**
	 * Names and numbers are each a single String; nothing here splits them or checks them against
	 * mRecipientCount, which is set separately.
	 */
	private String mRecipientNames;
	private String mRecipientNumbers;
	
	private int mRead;
	private String mSnippet;
	private int mHasAttachment;
	
	private int mUnreadMessageCount;
	private int mLatestMessageStatus;
	private int mStatus;
	
	/**
	 * Both Uri fields read null until set.
	 */
	private Uri mContactThumbnailUri;
	private Uri mUri;
		
	/**
	 * This is the only field with an explicit initial value, and the only flag kept as a real
	 * boolean rather than an int.
	 */
	private boolean mIsDismissing = false;
	
	public int getId() {
		return mId;
	}
	
	public void setId(int pId) {
		mId = pId;
	}
	
	public Date getDate() {
		return mDate;
	}
	
	public void setDate(Date pDate) {
		mDate = pDate;
	}

	public String getRecipientNames() {
		return mRecipientNames;
	}
	
	public void setRecipientNames(String pRecipientNames) {
		mRecipientNames = pRecipientNames;
	}
	
	public void setRecipientCount(int pCount) {
		mRecipientCount = pCount;
	}
	
	public int getRecipientCount() {
		return mRecipientCount;
	}
	
	/**
	 * Returns the stored int as-is, not a boolean, so callers must compare it themselves. The same
	 * holds for isHasAttachment, isLatestMessageStatus and isStatus.
	 */
	public int isRead() {
		return mRead;
	}

	public void setRead(int pRead) {
		mRead = pRead;
	}

	public int getType() {
		return mType;
	}

	public void setType(int pType) {
		mType = pType;
	}
	
	public String getSnippet() {
		return mSnippet;
	}
	
	public void setSnippet(String pSnippet) {
		mSnippet = pSnippet;
	}
	
	public int isHasAttachment() {
		return mHasAttachment;
	}
	
	public void setHasAttachment(int pHasAttachment) {
		mHasAttachment = pHasAttachment;
	}
		
	public int getUnreadMessageCount() {
		return mUnreadMessageCount;
	}
	
	public void setUnreadMessageCount(int pUnreadMessageCount) {
		mUnreadMessageCount = pUnreadMessageCount;
	}
	
	public int isLatestMessageStatus() {
		return mLatestMessageStatus;
	}
	public void setLatestMessageStatus(int pLatestMessageStatus) {
		mLatestMessageStatus = pLatestMessageStatus;
	}
	
	public int isStatus() {
		return mStatus;
	}
	public void setStatus(int pStatus) {
		mStatus = pStatus;
	}
	
	public void setContactThumbnailUri(Uri pPath) {
		mContactThumbnailUri = pPath;
	}
	
	public Uri getContactThumbnailUri() {
		return mContactThumbnailUri;
	}
	
	public void setIsDismissing(boolean pIsDismissing) {
		mIsDismissing = pIsDismissing;
	}
	
	public boolean getIsDismissing() {
		return mIsDismissing;
	}

	public void setUri(Uri pUri) {
		mUri = pUri;		
	}

	public Uri getUri() {
		return mUri;
	}
	
	public void setRecipientNumbers(String pNumbers) { 
		mRecipientNumbers = pNumbers;
	}
	
	public String getRecipientNumbers() {
		return mRecipientNumbers;
	}  

}
