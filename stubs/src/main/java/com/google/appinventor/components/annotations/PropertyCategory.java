// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.annotations;

/** The group a property is shown in. */
public enum PropertyCategory {
  BEHAVIOR
}
