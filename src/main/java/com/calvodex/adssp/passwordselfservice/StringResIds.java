/*
 * Holds four string resource ids in public static fields, each read from the generated R class
 * when this class loads.
 */
package com.calvodex.adssp.passwordselfservice;

// Named resource ids, taken from R.
public abstract class StringResIds {
    public static int dialFailedMessage = R.string.dialFailedMessage;
    public static int noNetworkMessage = R.string.noNetworkMessage;
    public static int platformNoteFormat = R.string.platformNoteFormat;
    public static int skipText = R.string.skipText;
}
