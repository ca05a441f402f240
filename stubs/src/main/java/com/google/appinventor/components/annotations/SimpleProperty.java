// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.annotations;

/** Marks a property getter or setter that the blocks use. */
public @interface SimpleProperty {
  PropertyCategory category() default PropertyCategory.BEHAVIOR;
  String description() default "";
}
