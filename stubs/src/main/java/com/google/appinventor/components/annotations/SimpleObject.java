// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.annotations;

/** Marks a class that the blocks can use; external for an extension. */
public @interface SimpleObject {
  boolean external();
}
