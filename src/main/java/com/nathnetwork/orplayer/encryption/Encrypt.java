/*
 * Turns a stored profile value back into text: it Base64-decodes the value, then AES-decrypts it
 * with the UTF-8 bytes of Config.PROFILE_KEY. SearchTask calls it for the server, username and
 * password.
 */
package com.nathnetwork.orplayer.encryption;

import android.util.Base64;
import android.util.Log;

import com.nathnetwork.orplayer.util.Config;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The profile values (server, username, password) are stored as Base64 text of AES under
 * Config.PROFILE_KEY.
 */
public class Encrypt {

    public static String decrypt(String value) {
        // An empty value, such as the "" default for an absent setting, returns "" without
        // touching the cipher.
        if (value.isEmpty()) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Config.PROFILE_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.decode(value, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("XCIPTV_TAG", "a stored profile value does not decrypt", e);
            return "";
        }
    }
}
