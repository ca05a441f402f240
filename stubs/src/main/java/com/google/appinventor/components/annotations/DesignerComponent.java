// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;

/** Marks a component class for the App Inventor designer. */
public @interface DesignerComponent {
  int version();
  String description();
  ComponentCategory category();
  boolean nonVisible();
  String iconName();
}
