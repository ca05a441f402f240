/*
 * Posts Android status-bar notifications for an App Inventor app, either after a number of seconds
 * or at a given HH:MM time. Notify turns the timeFromNow list into a delay in seconds. It then
 * hands the title, messages and start text to a new NotificationActivity, which packs them into a
 * Bundle and posts a Message to its own Handler with that delay. When the message arrives, the
 * handler calls createNotification on a fresh NotificationActivity. That method picks the simple,
 * big-text or inbox layout from the component's style field at that moment, and attaches a
 * PendingIntent that reopens Screen1 with the start text. The static idSequence is shared by every
 * instance and feeds both the request code and the notification id.
 */
package com.selmefen.Notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * App Inventor extension main class. To use, check the Notifications extension in the extension manager and 
 * attach the Notifications component to a screen. It doesn't have a visual aspect on the device.
 *
 */

@DesignerComponent(version = Notifications.VERSION,
        description = "Push notifications from an app running in foreground or background (not a background service), with " +
                "different styles at preordered time or fixed delay",
        category = ComponentCategory.EXTENSION,       
        nonVisible = true,
        iconName = "aiwebres/shield.png")
@SimpleObject(external = true)
public class Notifications extends AndroidNonvisibleComponent implements Component {
    private static final String LOG_TAG = "TizianoCM";
    public static final int VERSION = 3;
    private ComponentContainer container;
    private Context context;
    /**
     * Every notification uses this small icon; the app's own icon goes in as the large icon.
     */
    private static final int ICON_DEFAULT = android.R.drawable.ic_dialog_info;
    private static final int STYLE_DEFAULT = 1;
    /**
     * Read when each notification is built, not when Notify is called: 2 gives big text, 3 gives
     * inbox, and any other stored value gives the single-line layout.
     */
    private int style = STYLE_DEFAULT;
	/**
	 * Starts as an empty list, so Notify's read of the first item fails and the delay falls back
	 * to 1 second until SetDelay is called.
	 */
	YailList timeFromNow = new YailList();
	// Added to the time-based id, so notifications pushed within the same second keep their own ids.
	private static int idSequence = 0;

    /**
     * Keeps the form's context, which createNotification uses for the icon, package name,
     * PendingIntent and NotificationManager, and which SendAppToBack uses to start the home
     * screen.
     */
    public Notifications(ComponentContainer container) {
        super(container.$form());       
        this.container = container;     
        context = container.$context();
        Log.d(LOG_TAG, "Notifications Created");
    }
    
    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_NON_NEGATIVE_INTEGER,
            defaultValue = "1")
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR)
    public void SetStyle(int style) {
        // Out-of-range values become 1, so 5 or -2 both store 1, while 0 is kept and later builds
        // the same single-line notification as 1.
        this.style = style < 0 || style > 3 ? STYLE_DEFAULT : style;
    }


    @SimpleProperty(
            description = "Style of notification, where 1 is Simple Style with one row notification, 2 Long Text (BigText)" +
                    " Style, for longest text, 3 Multi-Message(InBox) Style for maximum 5 message items"
    )
    public int SetStyle() {
        return style;
    }
	
	@SimpleProperty(
            category = PropertyCategory.BEHAVIOR)
	public void SetDelay(YailList timeFromNow){
		// Stored as given and only parsed inside Notify when isDelayed is true.
		this.timeFromNow = timeFromNow;
	}
	
	@SimpleProperty(
            description = "Set 1 - delay from now in seconds  or  2 - the time at which to push notification. Need" +
			" a list with two String items. Case 1 set seconds in first item,set 0 second item; case 2 set 0 in first item," + 
			" set time in format HH:MM in second item. Default (case of bad or missing arguments) is 1 second delay \n" +
			" Examples 1 - delay 60sec. submit list (\"60\",\"0\"), 2 - delay at 18:10 submit list (\"0\",\"18:10\")  ")
	public YailList SetDelay(){
		return timeFromNow;
	}
	
	
	@SimpleFunction(
            description = "Push a notification to the status bar, according to style selected; set Title with a " +
			"String and YourMsgList with a List of strings with a min.of one item for styles 1 and 2. If Simple/Long Text " + 
			"styles are selected, push a string in first list item, if Multi-Message is selected, push each message in a List " + 
			"item until a max of 5 items. Set StartValueText with any string you would pass to your app Screen1.Set Delayed to " +
			"True if you want to delay your notifications else set False")
	public void Notify(String title, List<String> yourMsgList, String startValueText, boolean isDelayed) {
		long delay;
		if(isDelayed)  
			{
				String[] delayItems = new String[2];
				try{
					// If this throws ArrayStoreException, delayItems stays as two nulls,
					// Long.valueOf(null) throws NumberFormatException below, and the delay becomes
					// 1 second.
					delayItems = timeFromNow.toStringArray();
				}
				catch (ArrayStoreException excp) {
				}
				try{
					// Two non-zero items give 1 second; a non-zero first item is taken as seconds,
					// so ("60","0") gives 60; otherwise the second item is read as HH:MM.
					if((Long.valueOf(delayItems[0])!=0) && (Long.valueOf(delayItems[1])!=0))
						delay = 1;
					else
					if(Long.valueOf(delayItems[0])!=0)
						delay = Long.valueOf(delayItems[0]);
					else
					{
						String mTime = delayItems[1];
						// IllegalArgumentException is not a NumberFormatException, so the catch
						// below does not take this one and it leaves Notify.
						if (!mTime.contains(":"))
							throw new IllegalArgumentException(
								"String HH:MM does not contain : ");
						String[] aTime = mTime.split(":");
						int mHour = Integer.valueOf(aTime[0]);
						int mMinute = Integer.valueOf(aTime[1]);
						// Sets today's date to the given hour and minute with zero seconds; at
						// 18:00:30, a target of 18:10 gives about 569500 ms, so a delay of 569
						// seconds.
						Calendar calendar = Calendar.getInstance();
						long currentTimestamp = calendar.getTimeInMillis();
						calendar.set(Calendar.HOUR_OF_DAY, mHour);
						calendar.set(Calendar.MINUTE, mMinute);
						calendar.set(Calendar.SECOND, 0);
						long diffTimestamp = calendar.getTimeInMillis() - currentTimestamp;
						// At 18:00, a target of 17:00 gives -3600000 ms, so the delay is (86400000
						// - 3600000) / 1000 = 82800 seconds.
						if (diffTimestamp >= 0)
							delay = diffTimestamp / 1000;
						else	
					//means the time you wrote is in the next day,then period of waiting is until 24hs less the negative difference 
							delay = (86400000 + diffTimestamp) / 1000;
					}
				}
				catch (NumberFormatException | ArrayIndexOutOfBoundsException excp) {
					// Any unparsable number or missing item falls back to a 1-second delay.
					delay = 1;
				}
				
			}
			else 
				delay = 1;
		// Each call gets its own NotificationActivity and Handler; DelayNotification turns the
		// seconds into milliseconds.
		NotificationActivity noti = new NotificationActivity();	
		noti.DelayNotification( title, yourMsgList, startValueText, delay);
	}
	@SimpleFunction(
            description = "Send the app in background though still working")
	public void SendBackThisApp(){
		NotificationActivity noti = new NotificationActivity();
		noti.SendAppToBack();
	}
	

	/**
	 * An inner class, so it can read the outer context and style; it does not extend Activity and
	 * only holds the Handler and the builder code.
	 */
	public class NotificationActivity{

		/**
		 * Created without a Looper argument, so it binds to the Looper of the thread that
		 * constructs this object and handles the delayed message on that thread.
		 */
		Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message mMsg) {
				// These keys must match the ones DelayNotification puts into the Bundle.
				CharSequence titleText = mMsg.getData().getCharSequence( "title" );
				ArrayList<String> list = mMsg.getData().getStringArrayList( "list" );
				CharSequence startValueCharSeq = mMsg.getData().getCharSequence( "startValue" );
				//convert CharSequences to Strings before building the notification
				String title = titleText.toString();
				String startValueText = startValueCharSeq.toString();
				// The build reads the outer style as it is now, so a style changed during the
				// delay applies to this notification.
				NotificationActivity notify = new NotificationActivity();
				notify.createNotification(title, list, startValueText);
				}
		};

    
		/**
		 * Builds one notification with the app icon as the large bitmap and a PendingIntent back
		 * to Screen1, in one of three layouts chosen by style, and posts it under a new id.
		 */
		public void createNotification(String title,ArrayList<String> yourMsgList, String textStartValue){
			
			Drawable drawable = context.getApplicationInfo().loadIcon(context.getPackageManager());
			// An adaptive or vector app icon is drawn into a bitmap of its own size.
			Bitmap bitmap;
			if (drawable instanceof BitmapDrawable) bitmap = ((BitmapDrawable) drawable).getBitmap();
			else {
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				drawable.draw(new Canvas(bitmap));
			}
			
			Intent pIntent = new Intent();
			String myApp = context.getPackageName();
			// Targets the activity named Screen1 in the app's own package; CLEAR_TASK together
			// with NEW_TASK clears any existing task first, so the app reopens at that screen.
			pIntent.setClassName(myApp, myApp + ".Screen1");
			pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pIntent.putExtra("APP_INVENTOR_START", textStartValue);
		
			// The request code comes from the current time and the id sequence so each PendingIntent
			// differs; without FLAG_UPDATE_CURRENT a matching intent and code would return the earlier
			// PendingIntent still holding its old start value. Apps that target Android 12 or later
			// must say whether it is mutable.
			PendingIntent thisIntent = PendingIntent.getActivity (context, (int) System.currentTimeMillis() + idSequence,
				pIntent, PendingIntent.FLAG_IMMUTABLE);

		
			// Applies to all three layouts: tapping the notification dismisses it, and the default
			// notification sound plays.
			boolean autocancel = true;
			Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			int icon = ICON_DEFAULT;
            
			if(style == 2){
				// Index 1 holds the first message, since index 0 of the copied list is never
				// shown; only this one entry becomes the expanded text.
				String composedMsg = yourMsgList.get(1);
				Notification notify = new Notification.Builder(context)
				.setSmallIcon(icon).setLargeIcon(bitmap)
				.setContentTitle(title)    
				.setStyle(new Notification.BigTextStyle() .bigText(composedMsg) )
				.setSound(sound).setAutoCancel(autocancel)
				.setContentIntent(thisIntent).build();
		
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The id is the current time in whole seconds plus a sequence, so two notifications
				// posted within the same second keep their own ids.
				int idNew = (int)((new Date().getTime() / 1000L) % Integer.MAX_VALUE) + idSequence++;
				notificationManager.notify(idNew,notify);
			}
			else if( style == 3) {
				int maxLength = 6; //five messages!
				maxLength = yourMsgList.size() <= maxLength  ? yourMsgList.size() : maxLength;
				Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
			
				for (int i=1; i< maxLength; i++)
					inboxStyle.addLine(yourMsgList.get(i));
				Notification notify = new Notification.Builder(context)
				.setSmallIcon(icon).setLargeIcon(bitmap)
				.setContentTitle(title)    
				.setStyle(  inboxStyle  )
				.setSound(sound).setAutoCancel(autocancel)
				.setContentIntent(thisIntent).build();
		
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				int idNew = (int)((new Date().getTime() / 1000L) % Integer.MAX_VALUE) + idSequence++;
				notificationManager.notify(idNew,notify);	
			}
			else{
				// Style 1, a stored 0, and any value other than 2 or 3 end here, with one line of
				// text from index 1.
				String composedMsg = yourMsgList.get(1);
				Notification notify = new Notification.Builder(context)
				.setSmallIcon(icon).setLargeIcon(bitmap)
				.setContentTitle(title)    
				.setContentText(composedMsg) 
				.setSound(sound).setAutoCancel(autocancel)
				.setContentIntent(thisIntent).build();
		
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				int idNew = (int)((new Date().getTime() / 1000L) % Integer.MAX_VALUE) + idSequence++;
				notificationManager.notify(idNew,notify);
			}
		}
			
		/**
		 * Copies the messages into an ArrayList so they fit in a Bundle, then posts one Message
		 * delayed by delay*1000 ms, so 60 seconds becomes 60000 ms.
		 */
		public void DelayNotification(String title, List<String> yourMsgList, String textStartValue , long delay) {
			ArrayList<String> arrayList = new ArrayList<String>();
			// The copy covers indices 0 through size() inclusive; createNotification reads from
			// index 1 onward, so index 0 never reaches the notification.
			for(int i=0;i<=yourMsgList.size();i++)
				arrayList.add(String.valueOf(yourMsgList.get(i)));
			Message mMsg=new Message();
			Bundle mBundle = new Bundle();
			mBundle.putCharSequence("title", title);
			mBundle.putStringArrayList("list", arrayList);
			mBundle.putCharSequence("startValue", textStartValue);
			mMsg.setData(mBundle);
			mHandler.sendMessageDelayed(mMsg,(delay*1000));
		}
		/**
		 * ACTION_MAIN with CATEGORY_HOME brings the home screen to the front; this app's
		 * activities are not finished, so the app keeps running behind it.
		 */
		public void SendAppToBack(){
			Intent goBack = new Intent();
			goBack.setAction(Intent.ACTION_MAIN);
			goBack.addCategory(Intent.CATEGORY_HOME);
			context.startActivity(goBack);
		}
	}
}
