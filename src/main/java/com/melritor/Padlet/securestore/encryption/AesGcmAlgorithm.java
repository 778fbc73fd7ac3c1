/*
 * Encrypts and decrypts strings with AES in GCM mode, using a key held in the Android Keystore,
 * and returns Base64 text. Both encrypt and decrypt first call getKeyStore, which opens the
 * keystore once per instance and creates the key the first time it is needed. Encrypt puts a fresh
 * random IV in front of the ciphertext. Decrypt first reads that layout and, if the data does not
 * authenticate, retries the whole input against FIXED_IV. Every failure, checked or not, leaves
 * through sneakyThrow unchanged.
 */
package com.melritor.padlet.securestore.encryption;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class AesGcmAlgorithm implements CryptoAlgorithm {

    /**
     * Resolves to "AES/GCM/NoPadding". GCM needs no padding, so the ciphertext is the plaintext
     * length plus the tag.
     */
    private static final String CIPHER_TRANSFORMATION = String.format("%s/%s/%s", KeyProperties.KEY_ALGORITHM_AES, KeyProperties.BLOCK_MODE_GCM, KeyProperties.ENCRYPTION_PADDING_NONE);
    /**
     * Used only by the decrypt fallback for input that is not in the IV-prefixed layout; encrypt
     * never uses it.
     */
    private static final byte[] FIXED_IV = new byte[]{
            (byte)0x9A, (byte)0x90, (byte)0xD3, (byte)0xE9, 0x73, (byte)0x97, 0x5C, 0x3D, (byte)0xB2, 0x0B, 0x52, (byte)0xF4
    };
    /**
     * GCM nonce size in bytes. decryptWithEmbeddedIv reads exactly this many bytes from the front
     * of the input, so it must match what encrypt writes there.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag, so doFinal appends 16 bytes on encrypt and expects them at the end on
     * decrypt.
     */
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private KeyStore mKeyStore;

    /**
     * The keystore is loaded and cached on the first call only, so the alias check and key
     * generation run once per instance; a key removed later is not recreated by the same instance.
     */
    private KeyStore getKeyStore() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        if(mKeyStore == null) {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);

            boolean doesKeyExists = mKeyStore.containsAlias("PadletAesGcmKey");
            if(!doesKeyExists) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // Randomized encryption is switched off so the keystore accepts the IV that
                // encrypt passes in its GCMParameterSpec. The key is limited to GCM with no
                // padding, matching CIPHER_TRANSFORMATION.
                keyGenerator.init(
                        new KeyGenParameterSpec.Builder("PadletAesGcmKey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setRandomizedEncryptionRequired(false)
                                .build()
                );

                keyGenerator.generateKey();
            }
        }

        return mKeyStore;
    }

    @Override
    public String getName() {
        return "aesgcm";
    }

    @Override
    public String encrypt(String value) {
        try {
            if(value == null)
                throw new RuntimeException("value argument can't be null", new RuntimeException("Invalid argument at decrypt function"));

            // Uses the platform default charset. Decrypt rebuilds the string with the same
            // default, so a round trip needs both to run under the same one.
            byte[] input = value.getBytes();
            byte[] encodedBytes = null;

            KeyStore keyStore = getKeyStore();
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry("PadletAesGcmKey", null);
            SecretKey secretKey = secretKeyEntry.getSecretKey();

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // A new random IV on every call, so the same value encrypts to different output each
            // time.
            byte[] iv = new byte[IV_LENGTH];
            SECURE_RANDOM.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            // Returns the ciphertext with the 16-byte tag appended; a 5-byte value gives 21 bytes.
            byte[] cipherText = cipher.doFinal(input);

            // Layout is IV, then ciphertext and tag. For 5 input bytes that is 12 + 21 = 33 bytes,
            // which Base64 turns into 44 characters plus the line break that DEFAULT adds.
            encodedBytes = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, encodedBytes, 0, iv.length);
            System.arraycopy(cipherText, 0, encodedBytes, iv.length, cipherText.length);

            return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
        } catch (Throwable e) {
            // sneakyThrow never returns; the throw keyword here only tells the compiler that the
            // method ends.
            throw sneakyThrow(e);
        }
    }

    @Override
    public String decrypt(String value) {
        try {
            if(value == null)
                throw new RuntimeException("value argument can't be null", new RuntimeException("Invalid argument at decrypt function"));

            byte[] input = null;
            byte[] decodedBytes = null;

            KeyStore keyStore = getKeyStore();
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry("PadletAesGcmKey", null);
            SecretKey secretKey = secretKeyEntry.getSecretKey();

            // Decoded once, before both attempts, so the embedded-IV try and the FIXED_IV fallback
            // see the same raw bytes.
            input = Base64.decode(value, Base64.DEFAULT);
            decodedBytes = decryptWithEmbeddedIv(secretKey, input);
            // Null means the input was shorter than IV plus tag, or did not authenticate as
            // IV-prefixed. The whole input is then treated as ciphertext under FIXED_IV, and if
            // that fails too its exception propagates.
            if(decodedBytes == null) {
                Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, FIXED_IV));
                decodedBytes = cipher.doFinal(input);
            }

            return new String(decodedBytes);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Decrypts data laid out as IV followed by ciphertext; returns null if it is not in that layout
    private static byte[] decryptWithEmbeddedIv(SecretKey secretKey, byte[] input) {
        // 12 + 16 = 28 bytes is the least an IV-prefixed value can hold (empty plaintext), so
        // anything shorter cannot be in that layout.
        if(input.length < IV_LENGTH + TAG_LENGTH_BITS / 8)
            return null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // Reads the IV straight from the first IV_LENGTH bytes of input.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, input, 0, IV_LENGTH));
            // Decrypts everything after the IV. A wrong IV or altered bytes fail the tag check
            // with a GeneralSecurityException, which becomes null so that decrypt can try the
            // fallback.
            return cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    // Rethrows any throwable unchanged, without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as it is. At call
        // sites T is inferred as RuntimeException, so callers need no throws clause for checked
        // exceptions.
        throw (T) thrown;
    }
}
