/*
 * Mutable holder that pairs a notification sound's display name with its URI string, plus a flag
 * marking it as the current item; the name and URI start as null.
 */
package com.apps.pvt.model;

public class NotificationSound {
    
	/*
	 * Private Properties
	 */
    private String mSoundName;
    private String mSoundUri;
    /**
     * Stays false until setIsCurrentItem is called; nothing here keeps only one instance marked
     * current.
     */
    private boolean mIsCurrentItem = false;
    
    public NotificationSound(){}
    
    public void setSoundName( String pSoundName ) {
        mSoundName = pSoundName;
    }
    
    public String getSoundName(){
       return mSoundName;
    }
    
    public void setSoundUri( String pSoundUri ) {
        mSoundUri = pSoundUri;
    }
    
    public String getSoundUri(){
        return mSoundUri;
    }
    
    public void setIsCurrentItem(boolean pIsCurrent){
        mIsCurrentItem = pIsCurrent;
    }
    
    public boolean getIsCurrentItem(){
        return mIsCurrentItem;
    }
}
