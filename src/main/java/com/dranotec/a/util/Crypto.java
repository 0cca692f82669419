/*
 * Provides AES-128 encryption and decryption of strings under a text key, with ciphertext carried
 * as Base64 text, plus an MD5 hex digest helper. Both AES methods derive the key the same way, so
 * text encrypted with a key decrypts only with that same key string. Failures are printed and
 * return null from the AES methods or an empty string from md5, so callers must check for those
 * values.
 */
package com.dranotec.a.util;

import com.dranotec.engine.Codec;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cryptographic functions
 */
public final class Crypto
{

    public static String encryptAes(final String input, final String key)
    {
        SecretKeySpec aesKey = null;

        try
        {
            // The key text goes into SHA-1 as UTF-8 bytes, and the 20-byte digest is cut to its
            // first 16 bytes to make a 128-bit AES key.
            final byte[] keyBytes = key.getBytes("UTF-8");
            final MessageDigest sha = MessageDigest.getInstance("SHA-1");
            final byte[] bytes = sha.digest(keyBytes);
            final byte[] finalKey = Arrays.copyOf(bytes, 16);
            aesKey = new SecretKeySpec(finalKey, "AES");
        } catch (final Exception e)
        {
            e.printStackTrace();
            return null;
        }

        try
        {
            // ECB mode needs no IV, so the output depends only on the key and the plaintext, and
            // PKCS5 padding fills the last 16-byte block.
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            final byte[] encrypted =
                    cipher.doFinal(input.getBytes("UTF-8"));

            // The raw cipher bytes are returned as Base64 text so that decryptAes can take a plain
            // string.
            return Codec.Base64.encodeBase64(encrypted);
        } catch (final Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static String decryptAes(final String input, final String key)
    {

        SecretKeySpec aesKey = null;

        try
        {
            final byte[] keyBytes = key.getBytes("UTF-8");
            final MessageDigest sha = MessageDigest.getInstance("SHA-1");
            final byte[] bytes = sha.digest(keyBytes);
            final byte[] finalKey = Arrays.copyOf(bytes, 16);
            aesKey = new SecretKeySpec(finalKey, "AES");
        } catch (final Exception e)
        {
            e.printStackTrace();
            return null;
        }

        try
        {
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            // Input that is not valid Base64 or was not made with the same key usually fails in
            // doFinal and returns null.
            final byte[] input2 = Codec.Base64.decodeBase64(input);
            return new String(cipher.doFinal(input2), "UTF-8");
        } catch (final Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static String md5(final String input)
    {
        java.security.MessageDigest md = null;
        try
        {
            md = java.security.MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return "";
        }

        try
        {
            // The bytes come from the platform's default charset, unlike the UTF-8 used by the AES
            // methods.
            final byte[] array = md.digest(input.getBytes());
            // Signum 1 keeps the 16-byte digest positive, so toString(16) never adds a minus sign.
            final BigInteger bi = new BigInteger(1, array);
            String hex = bi.toString(16);
            // toString drops leading zeros, so a digest whose first byte is 0x0a gives 31 hex
            // digits, and one '0' is added to reach 32.
            while (hex.length() < 32)
            {
                hex = "0" + hex;
            }
            return hex;
        } catch (final Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }
}
