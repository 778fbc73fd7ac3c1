/*
 * Stand-in for Firebase App Indexing's index (see Indexable.java): one index per process, keeping
 * the indexed documents by url, and answering with completed Play services Tasks.
 */
package com.google.firebase.appindexing;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {
  private static FirebaseAppIndex instance;

  private final Map<String, Indexable> indexed = new LinkedHashMap<>();

  public static synchronized FirebaseAppIndex getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAppIndex();
    }
    return instance;
  }

  public synchronized Task<Void> update(Indexable... indexables) {
    for (Indexable indexable : indexables) {
      indexed.put(indexable.getUrl(), indexable);
    }
    return Tasks.forResult(null);
  }

  public synchronized Task<Void> remove(String... urls) {
    for (String url : urls) {
      indexed.remove(url);
    }
    return Tasks.forResult(null);
  }

  public synchronized Task<Void> removeAll() {
    indexed.clear();
    return Tasks.forResult(null);
  }

  /** The indexed documents by url, as the device's index holds them. */
  public synchronized Map<String, Indexable> getIndexed() {
    return Collections.unmodifiableMap(new LinkedHashMap<>(indexed));
  }
}
