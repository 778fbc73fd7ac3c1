/*
 * Stand-in for Firebase App Indexing's user actions (see Indexable.java): one per process, keeping
 * the actions started, and answering with completed Play services Tasks.
 */
package com.google.firebase.appindexing;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
  private static FirebaseUserActions instance;

  private final List<Action> started = new ArrayList<>();

  public static synchronized FirebaseUserActions getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseUserActions();
    }
    return instance;
  }

  public synchronized Task<Void> start(Action action) {
    started.add(action);
    return Tasks.forResult(null);
  }

  /** The actions started so far. */
  public synchronized List<Action> getStarted() {
    return new ArrayList<>(started);
  }
}
