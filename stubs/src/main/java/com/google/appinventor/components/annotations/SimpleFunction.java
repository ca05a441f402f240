// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.annotations;

/** Marks a method that the blocks call. */
public @interface SimpleFunction {
  String description();
}
