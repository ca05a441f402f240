package appinventor.ai_example.NotifyDemo;

import android.os.Bundle;

import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.YailList;
import com.selmefen.Notifications.Notifications;

/**
 * The app's first screen, doing what its blocks would: started by the launcher, it pushes a
 * Multi-Message notification after a few seconds and sends the app to the background; started by
 * the notification's tap, it only takes the start value.
 */
public class Screen1 extends Form {
  public static final int DELAY_SECONDS = 5;
  private String startValue = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String start = getIntent().getStringExtra("APP_INVENTOR_START");
    if (start != null) {
      startValue = start;
      return;
    }
    Notifications notifications = new Notifications(this);
    notifications.SetStyle(3);
    notifications.SetDelay(YailList.makeList(String.valueOf(DELAY_SECONDS), "0"));
    notifications.Notify("Meeting at 10:00",
        YailList.makeList("Room 4, second floor", "Bring the slides", "Lunch after"), "meeting-42", true);
    notifications.SendBackThisApp();
  }

  /** The start value that the app was opened with, empty when none. */
  public String getStartValue() {
    return startValue;
  }
}
