/*
 * Hashes text with SHA-512 over its UTF-8 bytes and returns lowercase hex.
 */
package kd.bos.privacy.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 哈希工具
 */
public class HashTool {

    /**
     * UTF-8 字节的 SHA-512，小写十六进制
     */
    public static String sha512(String data) {
        try {
            // The 64-byte digest gives 128 hex characters, the width of the fhash column built by
            // PrivacyTableBuilderService.
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xF cancels sign extension: byte -1 gives (b >> 4) & 0xF = 15 and b
                // & 0xF = 15, written as "ff".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-512, so this checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
