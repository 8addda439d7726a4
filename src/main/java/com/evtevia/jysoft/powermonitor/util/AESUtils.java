package com.evtevia.jysoft.powermonitor.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES工具，与前端（JS）的 AES/ECB/PKCS7 加密结果互通：密文为Base64，密钥为UTF-8字节
 */
public class AESUtils {

    /**
     * The key's UTF-8 bytes must be 16, 24 or 32 long, or init throws. Java's PKCS5Padding matches
     * PKCS7 for AES's 16-byte blocks.
     */
    public static String decryptForJS(String src, String key) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] original = cipher.doFinal(Base64.decode(src, Base64.DEFAULT));
        return new String(original, "UTF-8");
    }
}
