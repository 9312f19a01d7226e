/*
 * Hashes a string's bytes with MD5 and renders the 16-byte digest as 32 lowercase hexadecimal
 * characters.
 */
package tts2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HashUtils {

    /**
     * 计算字符串的md5
     *
     * @return md5的十六进制字符串，算法不可用时返回空字符串
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        StringBuffer hex = new StringBuffer();
        for (byte b : hash) {
            // Masking turns a signed byte such as -1 into 255. Values below 16, such as 10, get a
            // leading zero, so each byte gives exactly two digits ("0a").
            int i = b & 0xFF;
            if (i < 0x10) {
                hex.append(0);
            }
            hex.append(Integer.toHexString(i));
        }
        return hex.toString();
    }

}
