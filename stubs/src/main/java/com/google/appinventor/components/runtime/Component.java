// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.runtime;

/** What every component is. */
public interface Component {
}
