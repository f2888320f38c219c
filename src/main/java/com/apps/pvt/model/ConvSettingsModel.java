/*
 * Plain mutable holder for one conversation's settings: a long id, the phone number, background,
 * sound name and sound URI strings, four int notification flags and an int theme colour id. Fields
 * are filled only through setters after the empty constructor, with no validation, so unset
 * strings read as null and unset numbers as zero.
 */
package com.apps.pvt.model;

public class ConvSettingsModel {
    
    /*
     * Private Properties
     */
    private String soundName;
    
    private long id;
    private String phoneNumber;
    private String background;
    /**
     * These flags are stored as int, and the class neither checks nor interprets them, so callers
     * decide which numbers mean on and off.
     */
    private int useDefaultNotification;
    private int hasSound;
    private int hasVibration;
    private int hasLED;
    private String soundUri;
	private int themeColorId;
    
    public ConvSettingsModel(){}
    
    public String getSoundName() {
        return soundName;
    }
    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    /**
     * Returns the raw int despite the is prefix, so callers compare it to a number rather than
     * using it as a boolean.
     */
    public int isUseDefaultNotification() {
        return useDefaultNotification;
    }

    public void setUseDefaultNotification(int useDefaultNotification) {
        this.useDefaultNotification = useDefaultNotification;
    }

    public int isHasSound() {
        return hasSound;
    }

    public void setHasSound(int hasSound) {
        this.hasSound = hasSound;
    }

    public int isHasVibration() {
        return hasVibration;
    }

    public void setHasVibration(int hasVibration) {
        this.hasVibration = hasVibration;
    }

	public int isHasLED() {
		return hasLED;
	}

	public void setHasLED(int hasLED) {
		this.hasLED = hasLED;
	}

	public String getSoundUri() {
		return soundUri;
	}

	public void setSoundUri(String soundUri) {
		this.soundUri = soundUri;
	}

	public int getThemeColorId() {
		return themeColorId;
	}

	public void setThemeColorId(int themeColorId) {
		this.themeColorId = themeColorId;
	}
}
