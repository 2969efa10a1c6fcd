package com.alvavel.bpa.commonutils.security;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES加解密 (DESede/CBC/PKCS5Padding, UTF-8 text, hex output in lower case). Plain Java, so the
 * server side can use the same class.
 */
public class Des3 {
    /** 密钥 (24 bytes) */
    private static final String SECRET_KEY = "alvavel-oaclient-3deskey";
    /** 向量 (8 bytes) */
    private static final String IV = "yimioa01";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 加密, e.g. a password before it is sent and stored
     *
     * @return the cipher text as hex, or null for null input
     */
    public static String encode(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(UTF8));
            return toHex(data);
        } catch (Exception e) {
            throw new IllegalStateException("Des3 encode failed", e);
        }
    }

    /**
     * 解密 hex text made by encode; null for null input or text that is not such a cipher.
     */
    public static String decode(String hexText) {
        if (hexText == null) {
            return null;
        }
        try {
            byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(fromHex(hexText));
            return new String(data, UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        DESedeKeySpec spec = new DESedeKeySpec(SECRET_KEY.getBytes(UTF8));
        SecretKey key = SecretKeyFactory.getInstance("desede").generateSecret(spec);
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(IV.getBytes(UTF8)));
        return cipher;
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        String s = hex.trim();
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length");
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
