/*
 * Encrypts and decrypts strings with RSA PKCS#1 v1.5 under a key pair held in the Android
 * Keystore, Base64-encoding the result. getKeyStore loads the store once per instance and
 * generates the pair under its alias if it is missing. SecurePrefs writes only with its default
 * AES-GCM algorithm, so there this class only reads values tagged rsaecb before they are
 * rewritten.
 */
package com.melritor.RNSecureStorage;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

class RsaEcbAlgorithm implements CryptoAlgorithm {

    private KeyStore mKeyStore;
    /**
     * Needed only to build the key pair spec when the pair is generated.
     */
    private Context mContext;

    RsaEcbAlgorithm(Context context) {
        mContext = context;
    }

    private KeyStore getKeyStore() throws Exception {
        // insert key
        if (mKeyStore == null) {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);

            if (!mKeyStore.containsAlias("PadletRsaEcbKey")) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The generated self-signed certificate is valid from now for ten years.
                end.add(Calendar.YEAR, 10);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext)
                        .setAlias("PadletRsaEcbKey")
                        .setSubject(new X500Principal("CN=PadletRsaEcbKey"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                gen.initialize(spec);

                gen.generateKeyPair();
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

        KeyStore keyStore = getKeyStore();
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PadletRsaEcbKey", null);

        // Encryption uses the public key from the pair's certificate; only decrypt needs the
        // private key.
        PublicKey publicKey = entry.getCertificate().getPublicKey();

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // There is no chunking, so the encoded value must fit in one modulus-sized block less 11
        // padding bytes, or doFinal throws. The random padding makes each output differ.
        return Base64.encodeToString(cipher.doFinal(value.getBytes()), Base64.DEFAULT);
    }

    @Override
    public String decrypt(String value) throws Exception {
        if (value == null) {
            RuntimeException original = new RuntimeException("Invalid argument at decrypt function");

            throw new RuntimeException("value argument can't be null", original);
        }

        KeyStore keyStore = getKeyStore();
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PadletRsaEcbKey", null);
        PrivateKey privateKey = entry.getPrivateKey();

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        // Expects the same Base64 flag that encrypt uses; a string that is not a ciphertext under
        // this key makes doFinal throw.
        byte[] bytes = cipher.doFinal(Base64.decode(value, Base64.DEFAULT));

        return new String(bytes);
    }

    @Override
    public String getName() {
        return "rsaecb";
    }
}
