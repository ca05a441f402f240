// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.runtime;

import android.content.Context;

/** What holds components: the screen they live on and its Android context. */
public interface ComponentContainer {
  Context $context();

  Form $form();
}
