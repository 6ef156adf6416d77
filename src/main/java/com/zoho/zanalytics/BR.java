package com.zoho.zanalytics;

/** Ids of the bound properties and variables (DataBinderMapperImpl names them). */
public class BR {
    public static final int _all = 0;
    public static final int maskIcon = 3;
    public static final int diagnosisVar = 4;
    public static final int url = 8;
    public static final int size = 15;
    public static final int name = 16;
}
