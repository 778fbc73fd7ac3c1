/*
 * Keeps encrypted string values in the private SharedPreferences file secureStorage, each beside
 * an entry key:__algo naming the algorithm that wrote it. Writes always use AES-GCM. Reads pick
 * the algorithm by that name and fall back to AES-GCM, and a value read with any other algorithm
 * is rewritten with AES-GCM. The context is held weakly, so it must still be alive when a method
 * runs.
 */
package com.melritor.RNSecureStorage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SecurePrefs {
    private final Map<String, CryptoAlgorithm> mAlgorithms;
    private final CryptoAlgorithm mDefaultAlgorithm;
    private final WeakReference<Context> mContext;

    @SuppressLint("UseSparseArrays")
    public SecurePrefs(Context context) {
        mContext = new WeakReference<Context>(context);

        final Map<String, CryptoAlgorithm> algorithms = new HashMap<>();

        CryptoAlgorithm rsaEcb = new RsaEcbAlgorithm(context);
        algorithms.put(rsaEcb.getName(), rsaEcb);

        CryptoAlgorithm aesGcm = new AesGcmAlgorithm();
        algorithms.put(aesGcm.getName(), aesGcm);

        // The map keys are each algorithm's getName, the same strings saved under key:__algo.
        mAlgorithms = Collections.unmodifiableMap(algorithms);
        mDefaultAlgorithm = aesGcm;
    }

    @Nullable
    public String getItem(@NonNull String key) throws Exception {
        SharedPreferences prefs = getSharedPrefs();

        if (prefs == null) {
            return null;
        }

        String value = prefs.getString(key, null);
        if (value == null) {
            return null;
        }

        CryptoAlgorithm algo = getCryptoAlgorithm(key);

        String decryptedValue = algo.decrypt(value);

        // if we're decrypting not with a default algorithm, then re-encrypt
        if (!algo.getName().equals(mDefaultAlgorithm.getName())) {
            // For example, "token" tagged rsaecb decrypts with RSA, then this call stores an
            // AES-GCM ciphertext and sets token:__algo to aesgcm, so the next read uses AES-GCM.
            setItem(key, decryptedValue);
        }

        return decryptedValue;
    }

    public void setItem(@NonNull String key, @Nullable String value) throws Exception {
        // a null value removes the entry
        if (value == null) {
            clearItem(key);
            return;
        }

        CryptoAlgorithm algo = mDefaultAlgorithm;
        // Encryption runs before the prefs lookup, so an encryption exception leaves the stored
        // entry untouched.
        String encryptedValue = algo.encrypt(value);

        SharedPreferences prefs = getSharedPrefs();

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (encryptedValue != null) {
            // The value and its algorithm name are written in one edit, so apply commits them
            // together.
            editor
                    .putString(key, encryptedValue)
                    .putString(getAlgoSharedPrefsKey(key), algo.getName())
                    .apply();
        } else {
            editor
                    .remove(key)
                    .remove(getAlgoSharedPrefsKey(key))
                    .apply();
        }
    }

    public void clearItem(@NonNull String key) {
        SharedPreferences prefs = getSharedPrefs();
        if (prefs == null) {
            return;
        }

        prefs.edit()
                .remove(key)
                .remove(getAlgoSharedPrefsKey(key))
                .apply();
    }

    private CryptoAlgorithm getCryptoAlgorithm(String key) {
        SharedPreferences prefs = getSharedPrefs();
        if (prefs == null) {
            return mDefaultAlgorithm;
        }

        String algoName = prefs.getString(getAlgoSharedPrefsKey(key), null);

        // A missing or unknown name, as for an entry with no tag, falls back to AES-GCM.
        if (algoName == null) {
            return mDefaultAlgorithm;
        }

        CryptoAlgorithm algo = mAlgorithms.get(algoName);
        if (algo == null) {
            return mDefaultAlgorithm;
        }

        return algo;
    }

    private String getAlgoSharedPrefsKey(String key) {
        // For key "token" the name is stored under "token:__algo".
        return key + ":__algo";
    }

    private SharedPreferences getSharedPrefs() {
        Context context = mContext.get();
        return context.getSharedPreferences("secureStorage", Context.MODE_PRIVATE);
    }
}
