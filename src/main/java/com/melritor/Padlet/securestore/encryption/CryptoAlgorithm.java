/*
 * Common contract for string ciphers, each identified by the name getName returns.
 */
package com.melritor.padlet.securestore.encryption;

public interface CryptoAlgorithm {
    String getName();
    String encrypt(String value);
    String decrypt(String value);
}
