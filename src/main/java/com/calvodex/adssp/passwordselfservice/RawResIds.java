package com.calvodex.adssp.passwordselfservice;

// Named resource ids, taken from R.
public abstract class RawResIds {
    public static int introVideo = R.raw.intro_video;
}
