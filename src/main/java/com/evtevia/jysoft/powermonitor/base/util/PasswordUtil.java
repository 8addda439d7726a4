package com.evtevia.jysoft.powermonitor.base.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * 登录密码加密（PBE）：以密码为口令、固定盐加密帐号，结果为十六进制字符串，服务端用同样的方式校验
 */
public class PasswordUtil {
    private static final String ALGORITHM = "PBEWithMD5AndDES";
    private static final int ITERATION_COUNT = 1000;
    /**
     * getBytes() on these 8 ASCII characters gives an 8-byte salt, the length this DES-based PBE
     * requires.
     */
    private static final String STATIC_SALT = "20170815";

    /**
     * 固定盐值（8字节）
     */
    public static byte[] getStaticSalt() {
        return STATIC_SALT.getBytes();
    }

    /**
     * @param plaintext 明文（帐号）
     * @param password  口令（用户密码）
     * @param salt      盐值
     * @return 十六进制密文，出错时返回null
     */
    public static String encrypt(String plaintext, String password, byte[] salt) {
        try {
            // Client and server must use the same algorithm, salt and iteration count, or the hex
            // output will not match.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
            Key key = keyFactory.generateSecret(new PBEKeySpec(password.toCharArray()));
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, ITERATION_COUNT));
            return bytesToHexString(cipher.doFinal(plaintext.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null plaintext or password, returns null, so callers must
            // check.
            return null;
        }
    }

    private static String bytesToHexString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            // Masking with 0xFF stops negative bytes from sign-extending, and the leading zero
            // keeps two digits per byte. E.g. 0x0A gives "0a" and -1 gives "ff".
            String hv = Integer.toHexString(b & 0xFF);
            if (hv.length() < 2) {
                sb.append('0');
            }
            sb.append(hv);
        }
        return sb.toString();
    }
}
