/*
 * Computes a 32-bit FNV-style hash of a string's UTF-16 characters, followed by shift-and-add
 * mixing.
 */
package kd.bos.privacy.utils;

/**
 * 哈希算法
 */
public class HashAlgorithms {

    /**
     * 32位 FNV 哈希（逐字符先异或再乘），再做移位混合
     */
    public static int FNVHash1(String data) {
        final int p = 16777619;
        // The long literal is cast because the value exceeds Integer.MAX_VALUE; all arithmetic
        // then wraps at 32 bits.
        int hash = (int) 2166136261L;
        for (int i = 0; i < data.length(); i++) {
            hash = (hash ^ data.charAt(i)) * p;
        }
        hash += hash << 13;
        hash ^= hash >> 7;
        hash += hash << 3;
        hash ^= hash >> 17;
        hash += hash << 5;
        return hash;
    }
}
