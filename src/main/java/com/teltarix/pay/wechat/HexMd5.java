/*
 * Turns strings or bytes into lowercase hex digests, MD5 unless another algorithm is named. A
 * string is first encoded as UTF-8 through WxPayUtils.getUtf8Bytes and then hashed as bytes.
 */
package com.teltarix.pay.wechat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HexMd5 {

    static final char[] HEX_DIGITS =
            new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                    '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String md5(String value)
    {
        return md5(WxPayUtils.getUtf8Bytes(value));
    }

    /**
     * Hashes the bytes and returns the digest as lowercase hex.
     */
    public static String md5(byte[] bytes)
    {
        try {
            // A null salt makes digest hash the bytes alone.
            return digest(bytes, null, "MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on Java platforms, so this unchecked
            // exception only surfaces if the runtime lacks it.
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static String digest(byte[] bytes, byte[] salt, String algorithm)
            throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(bytes);

        if (salt != null) {
            // digest(salt) feeds the salt after the bytes and then finishes, so the result is the
            // hash of the bytes followed by the salt.
            return toHex(md.digest(salt));
        } else {
            return toHex(md.digest());
        }
    }

    public static String toHex(byte[] md) {
        StringBuilder result = new StringBuilder(md.length * 2);
        for (int i = 0; i < md.length; i++) {
            // Masking before the shift keeps sign extension out. Byte 0xAB gives (0xAB & 0xF0) >>>
            // 4 = 10, which is 'a', then 0xAB & 0x0F = 11, which is 'b', so the output is "ab".
            result.append(HEX_DIGITS[((md[i] & 0xF0) >>> 4)]);
            result.append(HEX_DIGITS[md[i] & 0x0F]);
        }
        return result.toString();
    }
}
