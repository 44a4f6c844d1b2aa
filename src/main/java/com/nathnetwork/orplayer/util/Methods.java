package com.nathnetwork.orplayer.util;

import android.content.Context;
import android.content.res.Configuration;

import java.io.File;

public class Methods {

    // this build serves phones and TVs alike
    public static final boolean TV_BUILD = false;

    public static boolean isTvBuild() {
        return TV_BUILD;
    }

    /**
     * Reads the device's UI mode, independent of TV_BUILD.
     */
    public static boolean isTvDevice(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * The programme guide comes from a local XMLTV file when one has been saved.
     */
    public static boolean isXmlEpgSource() {
        return xmlEpgFile().exists();
    }

    public static File xmlEpgFile() {
        // A fixed path. The tests write and delete this file to switch the guide's source.
        return new File("/data/data/" + Config.BUNDLE_ID + "/epg.xml");
    }
}
