// Stand-in for the App Inventor runtime, which no registry here serves: only what the Notifications parts use.
package com.google.appinventor.components.runtime.util;

import java.util.AbstractList;

/**
 * A list of the blocks language: index 0 holds the list's header, the items stand at 1 to size(),
 * and size() counts the items alone.
 */
@SuppressWarnings("rawtypes")
public class YailList extends AbstractList {
  private static final String HEADER = "*list*";
  private final Object[] items;

  public YailList() {
    this(new Object[0]);
  }

  private YailList(Object[] items) {
    this.items = items;
  }

  /** A list of the given items. */
  public static YailList makeList(Object... items) {
    return new YailList(items.clone());
  }

  @Override
  public Object get(int index) {
    return index == 0 ? HEADER : items[index - 1];
  }

  @Override
  public int size() {
    return items.length;
  }

  /** The items without the header; an ArrayStoreException when one is no String. */
  public String[] toStringArray() {
    String[] strings = new String[items.length];
    System.arraycopy(items, 0, strings, 0, items.length);
    return strings;
  }
}
