/*
 * Holds dimension and raw resource ids in public static int fields that callers read as
 * DimenIds.name; each value is set once when the class initializes, either copied from R or given
 * as a literal.
 */
package com.calvodex.adssp.passwordselfservice;

public abstract class DimenIds {
    public static int buttonHeight = R.dimen.buttonHeight;
    public static int buttonWidth = R.dimen.buttonWidth;
    public static int marginBottom = R.dimen.marginBottom;
    public static int marginStart = R.dimen.marginStart;
    public static int strengthBarHeight = R.dimen.strengthBarHeight;
    public static int strengthBarMargin = R.dimen.strengthBarMargin;
	/**
	 * These two fields are plain integer literals rather than R references, so they keep these
	 * exact values whatever ids the resource build assigns.
	 */
	public static int dimen7f0f0002 = 2131689474;
	public static int dimen7f0f0003 = 2131689475;

    public static int defaultScanVideo = R.raw.default_scan_video;
    public static int optionPaddingBottom = R.dimen.optionPaddingBottom;
    public static int optionPaddingRight = R.dimen.optionPaddingRight;
    public static int questionTextSize = R.dimen.questionTextSize;
    public static int settingsScanVideo = R.raw.settings_scan_video;
    public static int spinnerEndMargin = R.dimen.spinnerEndMargin;
    public static int spinnerStartMargin = R.dimen.spinnerStartMargin;
    public static int spinnerTopMargin = R.dimen.spinnerTopMargin;
    /**
     * These are separate R.dimen entries from strengthBarHeight and strengthBarMargin above, so
     * each pair can resolve to different sizes.
     */
    public static int strength_bar_height = R.dimen.strength_bar_height;
    public static int strength_bar_margin = R.dimen.strength_bar_margin;
    public static int text_size = R.dimen.text_size;
    public static int topMarginDimen = R.dimen.topMarginDimen;
}
