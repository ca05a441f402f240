// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Context;

/** A screen of the app: an Activity that is the container of its components. */
public class Form extends Activity implements ComponentContainer {
  @Override
  public Context $context() {
    return this;
  }

  @Override
  public Form $form() {
    return this;
  }
}
