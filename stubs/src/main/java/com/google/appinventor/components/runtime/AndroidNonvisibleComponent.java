// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.runtime;

/** Base of the components that show nothing on the screen. */
public abstract class AndroidNonvisibleComponent implements Component {
  protected final Form form;

  protected AndroidNonvisibleComponent(Form form) {
    this.form = form;
  }
}
