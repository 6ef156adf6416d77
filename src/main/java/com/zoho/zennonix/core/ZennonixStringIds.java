/*
 * Exposes string resource ids as non-final static int fields, so callers read them at run time
 * instead of copying constants at compile time.
 */
package com.zoho.zennonix.core;

public abstract class ZennonixStringIds {
    public static int cancel = R.string.zennonix_cancel;
    public static int startRemoteDiagnostics = R.string.zennonix_start_remote_diagnostics;
    public static int stopOnDemand = R.string.zennonix_stop_on_demand;
    public static int orgName = R.string.zennonix_OrgName;
    public static int remoteDiagnostic = R.string.zennonix_RemoteDiagnostic;
    public static int clear = R.string.zennonix_clear;
    public static int dateFormat = R.string.zennonix_dd_mmm_yyyy;
    public static int dateTimeFormat = R.string.zennonix_dd_mmm_yyyy_HH_mm;
    public static int dateTimeSecondsFormat = R.string.zennonix_dd_mmm_yyyy_HH_mm_ss;
    public static int enable = R.string.zennonix_enable;
    public static int enablePush = R.string.zennonix_enablePush;
    public static int shareFeatureDocUrl = R.string.zennonix_share_feature_doc_url;
    public static int startOnDemand = R.string.zennonix_start_on_demand;
}
