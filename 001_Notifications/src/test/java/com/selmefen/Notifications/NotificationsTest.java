/*
 * Drives the Notifications extension on a Robolectric-built Form and checks what reaches the
 * form's NotificationManager. Each test sets a style or delay, calls Notify, then advances the
 * main looper with idle so that due posts run. After that it inspects the posted count and the
 * first Notification's extras, icons, flags and tap intent. pushAfter is the shared path: it
 * clears the manager, sets a delay only when one is given, and pins the firing time to the exact
 * millisecond.
 */
package com.selmefen.Notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.YailList;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the extension does, run on a screen of the example app as App Inventor hosts it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  /**
   * setUp rebuilds all three before each test, so a style or delay set in one test never reaches
   * another.
   */
  private Form form;
  private Notifications notifications;
  private NotificationManager manager;

  @Before
  public void setUp() {
    form = Robolectric.buildActivity(Form.class).setup().get();
    notifications = new Notifications(form);
    manager = form.getSystemService(NotificationManager.class);
  }

  /**
   * Runs every main-looper task that falls due within duration; delayed pushes in these tests
   * appear only after such a call.
   */
  private void idle(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  private int posted() {
    return shadowOf(manager).size();
  }

  /** Pushes the messages with the given delay list and checks that it fires after exactly that many ms. */
  private Notification pushAfter(long millis, YailList delay, String... messages) {
    manager.cancelAll();
    // A null delay calls Notify with its delay flag false and leaves whatever SetDelay set before
    // untouched.
    boolean isDelayed = delay != null;
    if (isDelayed) notifications.SetDelay(delay);
    notifications.Notify("Title", YailList.makeList((Object[]) messages), "start", isDelayed);
    // Idling to one millisecond short of the due time and then one more pins it exactly: with
    // millis 30000, nothing is posted by 29999 ms and one notification is posted at 30000.
    idle(Duration.ofMillis(millis - 1));
    assertEquals(0, posted());
    idle(Duration.ofMillis(1));
    assertEquals(1, posted());
    // get(0) is the new push, since cancelAll emptied the manager first.
    return shadowOf(manager).getAllNotifications().get(0);
  }

  private Notification pushNow(String... messages) {
    // Even an undelayed push needs 1000 ms of idling to appear, so pushNow checks that it lands at
    // exactly one second.
    return pushAfter(1000, null, messages);
  }

  @Test
  public void styleKeepsZeroToThreeAndMakesOthersOne() {
    assertEquals(1, notifications.SetStyle());
    for (int style : new int[] {0, 3}) {
      notifications.SetStyle(style);
      assertEquals(style, notifications.SetStyle());
    }
    // Out-of-range values reset to 1 rather than keep the previous style: after 3, setting -1
    // reads back as 1.
    for (int style : new int[] {-1, 4}) {
      notifications.SetStyle(style);
      assertEquals(1, notifications.SetStyle());
    }
  }

  @Test
  public void pushNowShowsOneRowWithIconsSoundAndAutoCancel() {
    Notification notification = pushNow("first", "second");
    assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("first", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
    assertNotNull(notification.getLargeIcon());
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    form.getApplicationInfo().icon = 0; // the default app icon is adaptive, not a bitmap
    assertNotNull(pushNow("adaptive").getLargeIcon());
  }

  @Test
  public void twoPushesInTheSameSecondBothShowWithTheirStartValues() {
    // Both pushes are made before any idling, so they fall due together; the set equality fails if
    // one replaces the other or both taps carry the same start value.
    notifications.Notify("Title", YailList.makeList("first"), "one", false);
    notifications.Notify("Title", YailList.makeList("second"), "two", false);
    idle(Duration.ofSeconds(1));
    Set<String> startValues = new HashSet<>();
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      startValues.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("APP_INVENTOR_START"));
    }
    assertEquals(new HashSet<>(Arrays.asList("one", "two")), startValues);
  }

  @Test
  public void pushNowInLongTextStyle() {
    notifications.SetStyle(2);
    Notification notification = pushNow("a long first message", "second");
    assertEquals("android.app.Notification$BigTextStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals("a long first message", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
  }

  @Test
  public void pushNowInMultiMessageStyleShowsAtMostFiveLines() {
    notifications.SetStyle(3);
    Notification notification = pushNow("one", "two", "three");
    assertEquals("android.app.Notification$InboxStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
    assertArrayEquals(new String[] {"one", "two", "three"}, lines(notification));
    // Seven messages are cut to the first five lines.
    notification = pushNow("1", "2", "3", "4", "5", "6", "7");
    assertArrayEquals(new String[] {"1", "2", "3", "4", "5"}, lines(notification));
  }

  /**
   * Converts each line to a String so that assertArrayEquals compares text.
   */
  private static String[] lines(Notification notification) {
    CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    String[] strings = new String[lines.length];
    for (int i = 0; i < lines.length; i++) strings[i] = lines[i].toString();
    return strings;
  }

  @Test
  public void pushAfterSecondsOfDelayList() {
    // The first item is seconds and the clock time "0" is unset, so the push fires at 30000 ms.
    pushAfter(30_000, YailList.makeList("30", "0"), "later");
  }

  @Test
  public void ambiguousMissingOrUnparsableDelayFallsBackToOneSecond() {
    pushAfter(1000, new YailList(), "never set");
    pushAfter(1000, YailList.makeList("0", "18:"), "no minutes");
    pushAfter(1000, YailList.makeList("60", "18:10"), "both set");
    pushAfter(1000, YailList.makeList("60", "5"), "both numbers");
    pushAfter(1000, YailList.makeList(60, "0"), "no strings");
  }

  @Test
  public void clockTimeFiresTodayOrTomorrow() {
    // Only hour and minute are sent, so the seconds are dropped: at 10:00:30, 120 s ahead is
    // 10:02:30, sent as "10:2", firing 90 s later, within 55 to 125.
    assertFiresWithin(120, 55, 125);
    // Two minutes in the past has already gone by today, so the push fires tomorrow, about a day
    // minus 120 to 180 seconds later.
    assertFiresWithin(-120, 86_400 - 185, 86_400 - 115);
  }

  /** A push at the clock time offsetSeconds from now fires after more than earliest and by latest seconds. */
  private void assertFiresWithin(int offsetSeconds, int earliest, int latest) {
    manager.cancelAll();
    Calendar at = Calendar.getInstance();
    at.add(Calendar.SECOND, offsetSeconds);
    // No zero padding is applied, so 9:05 is sent as "9:5".
    notifications.SetDelay(YailList.makeList("0", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE)));
    notifications.Notify("Title", YailList.makeList("on time"), "start", true);
    idle(Duration.ofSeconds(earliest));
    assertEquals(0, posted());
    idle(Duration.ofSeconds(latest - earliest));
    assertEquals(1, posted());
  }

  @Test
  public void clockTimeWithoutColonThrows() {
    // The exception comes from Notify rather than SetDelay, so the clock time is parsed only when
    // the push is made.
    notifications.SetDelay(YailList.makeList("0", "1810"));
    IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class,
        () -> notifications.Notify("Title", YailList.makeList("never"), "start", true));
    assertEquals("String HH:MM does not contain : ", thrown.getMessage());
  }

  @Test
  public void tapOpensScreen1WithStartValue() throws Exception {
    PendingIntent tap = pushNow("tap me").contentIntent;
    assertTrue(shadowOf(tap).isImmutable()); // apps that target Android 12 or later need a mutability flag
    tap.send();
    // Takes the activity intent that sending the tap started.
    Intent started = shadowOf(form.getApplication()).getNextStartedActivity();
    assertEquals("appinventor.ai_example.NotifyDemo.Screen1", started.getComponent().getClassName());
    assertEquals("start", started.getStringExtra("APP_INVENTOR_START"));
    // Only these three flags are compared, so any other flag on the intent does not fail the test.
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    assertEquals(flags, started.getFlags() & flags);
  }

  @Test
  public void sendBackThisAppStartsHomeAndPendingPushStillFires() {
    notifications.SetDelay(YailList.makeList("3", "0"));
    notifications.Notify("Title", YailList.makeList("while away"), "start", true);
    notifications.SendBackThisApp();
    // The first activity started after SendBackThisApp is the Home screen.
    Intent home = shadowOf(form.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_MAIN, home.getAction());
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    // The push still posts after the app has gone home, so SendBackThisApp leaves the pending post
    // in place.
    idle(Duration.ofSeconds(3));
    assertEquals(1, posted());
  }
}
