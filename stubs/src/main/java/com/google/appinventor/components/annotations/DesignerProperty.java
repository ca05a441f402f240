// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.annotations;

/** Marks a property setter that the designer edits. */
public @interface DesignerProperty {
  String editorType();
  String defaultValue();
}
