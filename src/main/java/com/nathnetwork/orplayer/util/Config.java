package com.nathnetwork.orplayer.util;

/**
 * Constants the tests read too, so they must match the app's.
 */
public class Config {

    // the application id: the name of the shared preferences and the folder of epg.xml
    public static final String BUNDLE_ID = "com.studio.atvxc";

    // AES key of the stored profile values (16 bytes)
    public static final String PROFILE_KEY = "atvxc.profile.k1";
}
