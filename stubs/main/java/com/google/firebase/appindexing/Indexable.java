/*
 * Stand-in for Firebase App Indexing (an on-device indexing service that no registry here serves):
 * an indexed document, keyed by its url.
 */
package com.google.firebase.appindexing;

public class Indexable {
  private final String name;
  private final String text;
  private final String url;

  public Indexable(String name, String text, String url) {
    this.name = name;
    this.text = text;
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public String toString() {
    return "Indexable{name=" + name + ", text=" + text + ", url=" + url + "}";
  }
}
