/*
 * Keeps strings encrypted in the private SharedPreferences file secureStorage. Beside each value,
 * under the key plus :__algo, it stores the name of the algorithm that encrypted it. Writes always
 * use the AesGcmAlgorithm default. Reads decrypt with the named algorithm and rewrite non-default
 * items with the default, migrating them. A null value or a null encrypt result removes both
 * entries.
 */
package com.melritor.padlet.securestore;

import android.content.Context;
import android.content.SharedPreferences;

import com.melritor.padlet.securestore.encryption.AesGcmAlgorithm;
import com.melritor.padlet.securestore.encryption.CryptoAlgorithm;
import com.melritor.padlet.securestore.encryption.RsaEcbAlgorithm;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SecurePrefs {

    /**
     * Held weakly so this object does not keep the context alive. Once the context is cleared,
     * getSharedPrefs returns null, which turns reads into null and writes into no-ops.
     */
    private final WeakReference<Context> mContext;
    private final Map<String, CryptoAlgorithm> mAlgorithms;
    private final CryptoAlgorithm mDefaultAlgorithm;

    public SecurePrefs(Context context) {
        this.mContext = new WeakReference<>(context);

        Map<String, CryptoAlgorithm> algorithms = new HashMap<>();
        CryptoAlgorithm rsaEcb = new RsaEcbAlgorithm(context);
        algorithms.put(rsaEcb.getName(), rsaEcb);

        CryptoAlgorithm aesGcm = new AesGcmAlgorithm();
        algorithms.put(aesGcm.getName(), aesGcm);
        this.mAlgorithms = Collections.unmodifiableMap(algorithms);

        this.mDefaultAlgorithm = aesGcm;
    }

    public String getItem(String key) {
        SharedPreferences sharedPrefs = getSharedPrefs();
        if (sharedPrefs == null) {
            return null;
        }

        // get item string
        String itemString = sharedPrefs.getString(key, null);
        if (itemString == null) {
            return null;
        }

        // decrypt item
        CryptoAlgorithm algo = getCryptoAlgorithm(key);
        String decryptedItem = algo.decrypt(itemString);

        // check if need to re-encrypt
        if (!algo.getName().equals(mDefaultAlgorithm.getName())) {
            // Re-encrypts with the default and updates the stored name, so the next read skips
            // this branch. For example, an item tagged with the RsaEcbAlgorithm name is rewritten
            // with AesGcmAlgorithm. A null from decrypt makes setItem clear the item.
            setItem(key, decryptedItem);
        }

        return decryptedItem;
    }

    public void setItem(String key, String rawValue) {
        // clear if null
        if (rawValue == null) {
            clearItem(key);
            return;
        }

        // encrypt
        CryptoAlgorithm algorithm = this.mDefaultAlgorithm;
        String encryptedItem = algorithm.encrypt(rawValue);

        // save
        SharedPreferences sharedPrefs = getSharedPrefs();
        if (sharedPrefs == null) return;
        SharedPreferences.Editor editor = sharedPrefs.edit();

        if (encryptedItem != null) {
            // The value and the algorithm name change in one apply, which updates memory at once
            // and writes to disk in the background.
            editor
                .putString(key, encryptedItem)
                .putString(getAlgoSharedPrefsKey(key), algorithm.getName())
                .apply();
        } else {
            editor
                .remove(key)
                .remove(getAlgoSharedPrefsKey(key))
                .apply();
        }
    }

    public void clearItem(String key) {
        SharedPreferences sharedPrefs = getSharedPrefs();
        if (sharedPrefs == null) return;
        sharedPrefs.edit()
            .remove(key)
            .remove(getAlgoSharedPrefsKey(key))
            .apply();
    }

    /**
     * Falls back to the default when the prefs are gone, the name entry is missing or the name is
     * unknown, so untagged items are decrypted with AesGcmAlgorithm.
     */
    private CryptoAlgorithm getCryptoAlgorithm(String key) {
        SharedPreferences sharedPrefs = getSharedPrefs();
        if (sharedPrefs == null) {
            return mDefaultAlgorithm;
        }

        String algoName = sharedPrefs.getString(getAlgoSharedPrefsKey(key), null);
        if (algoName == null) {
            return mDefaultAlgorithm;
        }

        CryptoAlgorithm algorithm = this.mAlgorithms.get(algoName);
        if (algorithm == null) {
            return mDefaultAlgorithm;
        }

        return algorithm;
    }

    private String getAlgoSharedPrefsKey(String key) {
        // For example, the key token stores its algorithm name under token:__algo.
        return key + ":__algo";
    }

    private SharedPreferences getSharedPrefs() {
        Context context = mContext.get();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("secureStorage", Context.MODE_PRIVATE);
    }

}
