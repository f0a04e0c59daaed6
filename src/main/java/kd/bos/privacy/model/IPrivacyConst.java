/*
 * Groups the integer codes, zero through four, naming how a ciphertext query matches.
 */
package kd.bos.privacy.model;

/**
 * 隐私常量
 */
public interface IPrivacyConst {

    /**
     * 密文查询的匹配方式
     */
    interface FUZZYTYPE {
        int EQUALS = 0;
        int LIKE = 1;
        int NOTLIKE = 2;
        int LEFTLIKE = 3;
        int RIGHTLIKE = 4;
    }
}
