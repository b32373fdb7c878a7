/*
 * Lists the banner positions a screen can pass to AdHelper.loadAd.
 */
package com.bramemex.gugurbungamp3offline;

/**
 * Ad settings shared by the screens. Only the banner positions are used.
 */
public class AdConfig {

    /** Where on a screen a banner goes. */
    public enum AdPosition {
        DEFAULT,
        CONTENT
    }
}
