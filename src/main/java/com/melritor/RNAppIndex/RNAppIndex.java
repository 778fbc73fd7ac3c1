/*
 * Exposes Firebase App Indexing to JavaScript as the native module named RNAppIndex. addIndex
 * publishes a note document with a title, text and URL, and once the index update succeeds it logs
 * a view action for it. The delete methods remove one entry or all of them. Every method returns
 * nothing to JS, so failures show only in the log.
 */
package com.melritor.RNAppIndex;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

public class RNAppIndex extends ReactContextBaseJavaModule {
    private static String tag = "RNAppIndex";

    public RNAppIndex(ReactApplicationContext reactContext) {
        super(reactContext);

    }

    @Override
    public String getName() {
        return tag;
    }


    @ReactMethod
    public void addIndex(String title, String url, String detail) {
        Log.v(tag, "Indexing:" + title + ", " + url + ", " + detail);
        Indexable noteToIndex =
                Indexables.noteDigitalDocumentBuilder()
                        .setName(title)
                        .setText(detail)
                        .setUrl(url)
                        .build();

        Task<Void> task = FirebaseAppIndex.getInstance(getReactApplicationContext()).update(noteToIndex);
        // The view action starts only after the update task succeeds, and its own task result is
        // not observed.
        task.addOnSuccessListener(aVoid -> FirebaseUserActions.getInstance(getReactApplicationContext()).start(Actions.newView(title, url)));
        task.addOnFailureListener((Exception exception) -> Log.e(tag, "App Indexing API: Failed to add to index. " + exception.getMessage()));
    }

    @ReactMethod
    public void deleteIndexForKey(String key) {
        Log.v(tag, "Deleting all indexes...");
        // FirebaseAppIndex.remove takes URLs, so the key must be the url given to addIndex.
        FirebaseAppIndex.getInstance(getReactApplicationContext()).remove(key);
    }

    @ReactMethod
    public void deleteAllIndexes() {
        Log.v(tag, "Deleting all indexes...");
        FirebaseAppIndex.getInstance(getReactApplicationContext()).removeAll();
    }
}
