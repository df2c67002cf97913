package com.mitavio.helper;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the given key (16, 24 or 32 bytes) over Base64 text.
 */
public class CipherManager {
    private final SecretKeySpec key;

    public CipherManager(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    /** Returns null when the data cannot be decrypted with the key. */
    public String decrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
