/*
 * Exposes id resource values as static fields; being non-final, they are read at run time rather
 * than inlined into callers at compile time.
 */
package com.zoho.zennonix.core;

public abstract class ZennonixIds {
    public static int textLayout = R.id.text_layout;
    public static int guideBegin = R.id.guide_begin;
    public static int milliSeconds = R.id.milli_seconds;
    public static int months = R.id.months;
    public static int packed = R.id.packed;
    public static int parentPanel = R.id.parentPanel;
    public static int progressCircular = R.id.progress_circular;
    public static int progressHorizontal = R.id.progress_horizontal;
    public static int weeks = R.id.weeks;
}
