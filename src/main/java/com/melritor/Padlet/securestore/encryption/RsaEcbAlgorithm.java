/*
 * Encrypts and decrypts strings with RSA and PKCS#1 v1.5 padding, using a key pair kept in the
 * Android Keystore, and returns Base64 text. getKeyStore opens the keystore once per instance.
 * When the alias is absent, it generates the pair with a self-signed certificate, which needs the
 * Context given to the constructor. Encrypt uses the certificate's public key and decrypt uses the
 * private key, both taken from the same entry. Failures leave through sneakyThrow unchanged.
 */
package com.melritor.padlet.securestore.encryption;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class RsaEcbAlgorithm implements CryptoAlgorithm {

    /**
     * Needed only to build the KeyPairGeneratorSpec, when the key pair does not exist yet.
     */
    private final Context mContext;
    private KeyStore mKeyStore;

    public RsaEcbAlgorithm(Context applicationContext) {
        mContext = applicationContext;
    }

    /**
     * Cached after the first call, so later calls skip the alias check entirely.
     */
    private KeyStore getKeyStore() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        if(mKeyStore == null) {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);

            boolean doesKeyExists = mKeyStore.containsAlias("PadletRsaEcbKey");
            if(!doesKeyExists) {
                // The certificate is valid from now until ten years on, measured by the device
                // clock when the pair is generated.
                Calendar startDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                endDate.add(Calendar.YEAR, 10);

                KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(mContext)
                        .setAlias("PadletRsaEcbKey")
                        .setSubject(new X500Principal("CN=PadletRsaEcbKey"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(startDate.getTime())
                        .setEndDate(endDate.getTime())
                        .build();

                // Generating through the AndroidKeyStore provider stores the pair under the alias,
                // so no explicit store call follows.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(keyPairGeneratorSpec);

                generator.generateKeyPair();
            }
        }

        return mKeyStore;
    }

    @Override
    public String getName() {
        return "rsaecb";
    }

    @Override
    public String encrypt(String value) {
        try {
            if(value == null)
                throw new RuntimeException("value argument can't be null", new RuntimeException("Invalid argument at decrypt function"));

            byte[] input = value.getBytes();
            byte[] encodedBytes = null;

            KeyStore keyStore = getKeyStore();
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PadletRsaEcbKey", null);
            // Taken from the certificate, because a private-key entry exposes the public key only
            // through it.
            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

            // PKCS#1 v1.5 padding uses 11 bytes of the block, so input longer than the modulus
            // size minus 11 bytes makes doFinal throw. There is no splitting into chunks.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The output is always the modulus size, whatever the input length.
            encodedBytes = cipher.doFinal(input);

            return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
        } catch (Throwable e) {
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
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PadletRsaEcbKey", null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            input = Base64.decode(value, Base64.DEFAULT);
            // The input must be exactly one RSA block as encrypt produced it. The padding is
            // checked and stripped here, and a mismatch throws.
            decodedBytes = cipher.doFinal(input);

            // Uses the platform default charset, the same one encrypt's getBytes used.
            return new String(decodedBytes);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchanged, without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows the original throwable. T is inferred as RuntimeException, so
        // callers declare nothing.
        throw (T) thrown;
    }
}
