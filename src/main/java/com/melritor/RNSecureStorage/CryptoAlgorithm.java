/*
 * Contract shared by the algorithms that SecurePrefs selects by name.
 */
package com.melritor.RNSecureStorage;

interface CryptoAlgorithm {
    String encrypt(String value) throws Exception;
    String decrypt(String value) throws Exception;
    String getName();
}
