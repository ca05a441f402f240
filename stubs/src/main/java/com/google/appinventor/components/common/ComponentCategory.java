// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.common;

/** The palette drawer a component is shown in. */
public enum ComponentCategory {
  EXTENSION
}
