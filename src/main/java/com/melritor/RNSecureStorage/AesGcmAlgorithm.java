/*
 * Encrypts and decrypts strings with AES-GCM under a key kept in the Android Keystore. The first
 * getKeyStore call of an instance creates the key if its alias is absent, and the loaded store is
 * then cached in mKeyStore. encrypt writes a fresh random IV ahead of the ciphertext. decrypt
 * reads that layout, and if it fails to authenticate, it retries the whole input under FIXED_IV.
 */
package com.melritor.RNSecureStorage;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM backed by an Android Keystore key. Ciphertext is Base64 text of a random IV followed by
 * the ciphertext. This is the default algorithm in SecurePrefs.
 */
class AesGcmAlgorithm implements CryptoAlgorithm {
    /**
     * The IV of values written before each value had its own; decrypt falls back to it, and its
     * length is that of every IV.
     */
    private static final byte[] FIXED_IV = {
            (byte) 0x9A,(byte) 0x90,(byte) 0xD3,(byte) 0xE9,(byte) 0x73,(byte) 0x97,(byte) 0x5C,(byte) 0x3D,
            (byte) 0xB2,(byte) 0x0B,(byte) 0x52,(byte) 0xF4
    };

    /**
     * Resolves to AES/GCM/NoPadding; GCM works as a stream mode, so no padding is needed and the
     * ciphertext is as long as the plaintext plus the tag.
     */
    private static final String CIPHER_TRANSFORMATION = String.format("%s/%s/%s",
            KeyProperties.KEY_ALGORITHM_AES,
            KeyProperties.BLOCK_MODE_GCM,
            KeyProperties.ENCRYPTION_PADDING_NONE);

    private KeyStore mKeyStore;

    private KeyStore getKeyStore() throws Exception {
        // insert key
        if (mKeyStore == null) {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);

            // Checked only when this instance first loads the store; later calls return the cached
            // store without looking again.
            if (!mKeyStore.containsAlias("PadletAesGcmKey")) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // Randomized encryption is turned off because encrypt supplies its own IV, and
                // with it required the Keystore rejects caller IVs in encrypt mode.
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        "PadletAesGcmKey",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build());
                keyGenerator.generateKey();
            }
        }

        return mKeyStore;
    }

    @Override
    public String encrypt(String value) throws Exception {
        if (value == null) {
            RuntimeException original = new RuntimeException("Invalid argument at decrypt function");

            throw new RuntimeException("value argument can't be null", original);
        }

        // Uses the platform default charset, matching new String(bytes) in decrypt.
        byte[] bytes = value.getBytes();

        KeyStore keyStore = getKeyStore();
        KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry("PadletAesGcmKey", null);
        SecretKey secretKey = entry.getSecretKey();

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        // The random IV has the same length as FIXED_IV, which decrypt relies on to split the
        // prefix off.
        byte[] iv = new byte[FIXED_IV.length];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey,
                new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(bytes);
        // Layout is IV then sealed bytes, and the sealed bytes end with the 128-bit tag. For
        // "abc", 12 IV bytes plus 3 cipher bytes plus 16 tag bytes give 31 bytes, which Base64
        // turns into 44 characters.
        byte[] output = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, output, iv.length, sealed.length);

        return Base64.encodeToString(output, Base64.DEFAULT);
    }

    @Override
    public String decrypt(String value) throws Exception {
        if (value == null) {
            RuntimeException original = new RuntimeException("Invalid argument at decrypt function");

            throw new RuntimeException("value argument can't be null", original);
        }

        KeyStore keyStore = getKeyStore();
        KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry("PadletAesGcmKey", null);
        SecretKey secretKey = entry.getSecretKey();

        byte[] input = Base64.decode(value, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        byte[] bytes;
        try {
            // Takes the first FIXED_IV.length bytes as the IV and the rest as ciphertext with its
            // tag.
            cipher.init(Cipher.DECRYPT_MODE, secretKey,
                    new GCMParameterSpec(128, input, 0, FIXED_IV.length));
            bytes = cipher.doFinal(input, FIXED_IV.length, input.length - FIXED_IV.length);
        } catch (GeneralSecurityException e) {
            // Not an IV followed by ciphertext: a value written under FIXED_IV. Tampered or
            // truncated input throws AEADBadTagException here rather than returning wrong text.
            cipher.init(Cipher.DECRYPT_MODE, secretKey,
                    new GCMParameterSpec(128, FIXED_IV));
            bytes = cipher.doFinal(input);
        }

        return new String(bytes);
    }

    @Override
    public String getName() {
        // SecurePrefs stores this name for each key and looks the algorithm up by it.
        return "aesgcm";
    }
}
