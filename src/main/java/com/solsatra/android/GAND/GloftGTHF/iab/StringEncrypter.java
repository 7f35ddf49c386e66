/*
 * Encrypts strings with AES-128 in CBC mode, under a key derived from a pass phrase and a salt,
 * into Base64 text that carries its own IV. decrypt reverses this with the same pass phrase and
 * salt. Both return null on any failure, including when the key could not be derived.
 */
package com.solsatra.android.GAND.GloftGTHF.iab;

import android.util.Base64;

import com.solsatra.android.GAND.GloftGTHF.GLUtils.SUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringEncrypter {
    private static SecureRandom random = new SecureRandom();
    private SecretKeySpec key;

    public StringEncrypter(String passPhrase, String salt) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((passPhrase + salt).getBytes("UTF-8"));
            // Only the first 16 of the 32 digest bytes are used, giving a 128-bit key.
            key = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getString(int id) {
        return SUtils.getContext().getString(id);
    }

    public String randomString() {
        // Masking the sign bit keeps the value non-negative, so the result has at most 13 base-36
        // digits and no minus sign.
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    public String encrypt(String str) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A fresh random IV is used on each call, so the same text encrypts differently every
            // time.
            cipher.init(Cipher.ENCRYPT_MODE, key, random);
            byte[] iv = cipher.getIV();
            byte[] enc = cipher.doFinal(str.getBytes("UTF-8"));
            // The layout is the IV, then the ciphertext. For example, "abc" pads to 16 bytes,
            // giving 32 bytes in all and 44 Base64 characters.
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public String decrypt(String str) {
        try {
            byte[] in = Base64.decode(str, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV that encrypt wrote; the rest is the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
