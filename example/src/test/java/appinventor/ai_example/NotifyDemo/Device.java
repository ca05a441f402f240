/*
 * Runs the example app end to end and prints each step rather than asserting. The first Screen1 is
 * built with no start value, so it pushes and sends the app home. The second Screen1 is built from
 * the tap's intent, which carries the start value.
 */
package appinventor.ai_example.NotifyDemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the example app on a Robolectric device: launches Screen1, lets the extension's delay
 * pass, prints what the device shows, then taps the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
  public static void main(String[] args) {
    // JUnitCore lets the single test run from a plain main and report its failure traces.
    Result result = JUnitCore.runClasses(Device.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    // Robolectric's main thread outlives the run, so the exit is explicit.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // setup runs onCreate; with no APP_INVENTOR_START extra, Screen1 schedules its push and starts
    // Home.
    Robolectric.buildActivity(Screen1.class).setup();
    Intent home = shadowOf(app).getNextStartedActivity();
    System.out.println("Home screen started: " + home.getAction() + " " + home.getCategories());

    NotificationManager manager = app.getSystemService(NotificationManager.class);
    System.out.println("Notifications at once: " + shadowOf(manager).size());
    // Idling exactly DELAY_SECONDS lets the delayed push post, so the count goes from 0 to 1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Screen1.DELAY_SECONDS));
    System.out.println("Notifications after " + Screen1.DELAY_SECONDS + " s: " + shadowOf(manager).size());
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    String style = notification.extras.getString(Notification.EXTRA_TEMPLATE);
    System.out.println("Title: " + notification.extras.getString(Notification.EXTRA_TITLE));
    // The template is a class name such as android.app.Notification$InboxStyle; the part after '$'
    // prints as InboxStyle.
    System.out.println("Style: " + style.substring(style.indexOf('$') + 1));
    System.out.println("Lines: " + Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    System.out.println("Tap opens " + tap.getComponent().getClassName()
        + " with start value " + tap.getStringExtra("APP_INVENTOR_START"));

    notification.contentIntent.send();
    Intent started = shadowOf(app).getNextStartedActivity();
    // With the start value in its intent, this Screen1's onCreate stores it and returns before
    // pushing.
    Screen1 opened = Robolectric.buildActivity(Screen1.class, started).setup().get();
    System.out.println("Screen1 received start value: " + opened.getStartValue());
    // Subtracting the first launch's push leaves 0 when the tapped screen pushed nothing.
    System.out.println("Notifications pushed by the tapped Screen1: " + (shadowOf(manager).size() - 1));
  }
}
