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
 * <p>
 * Notification Component to push a notification to the status bar of the
 * mobile; there's an immediate way and a delayed/timed way.<br>
 * 
 * Tapping notification you see opening Screen1; 
 * need this component for getting value from Intent extra sent to Screen1<br>
 * </p>
 * <p>
 * HOW THIS WORKS<br>
 * You push a title String and a YourMsgList to show in notification and a 
 * StartValueText to be received by your Screen1 together with a isDelayed Boolean.<br>
 * <strong>If isDelayed is not <em>set True</em>, the notification is pushed
 * after a fixed delay of 1 second; otherwise, if isDelayed is set True, the notification Style you
 * selected is pushed <em>after a delay</em> defined in SetDelay List.</strong><br>
 * The StartValueText is useful in case you push several different notification from your app and you need to know which of
 * them is being tapped by user: StartValueText is sent in the intent extra
 * every time you tap a notification, so you can use it in your Screen1 to know what to do<br>
 * Notification come in three styles: by default 1.<br>
 * <ul>
 * <li>1 - Simple Style with one row Simple text message (Set title if present, then first item in yourMsgList)</li>
 * <li>2 - Long Text (BigText) Style, for longest text (Set title if present, then first item in yourMsgList)</li>
 * <li>3 - Multi-Message(InBox) Style for maximum 5 message items (Set title if present and items in yourMsgList)</li>
 * </ul>
 * </p>
 * <p>
 * A delay can be set for notification, to allow pushing your notification 
 * after a given time in seconds or have notification pushed
 * at a given time.<br>
 * Default delay is 1 sec or when bad/missing arguments set.<br>
 * Method <em>SendBackThisApp</em> is to be called when you want app go to background,
 * but keeping it running in the event you push a delayed notification.
 * </p>
 */
@DesignerComponent(version = Notifications.VERSION,
    description = "Push notifications from an app running in foreground or background (not a background service)," +
    		" with different styles at preordered time or fixed delay",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/shield.png")
@SimpleObject(external = true)
public class Notifications extends AndroidNonvisibleComponent implements Component {
	public static final int VERSION = 3;
    private ComponentContainer container;
    private Context context;
    
    private static final String LOG_TAG = "TizianoCM";
    private int style = STYLE_DEFAULT;
    private static final int STYLE_DEFAULT = 1; 
    private static final int ICON_DEFAULT = android.R.drawable.ic_dialog_info;
    /**
     * This is read only when Notify is called with isDelayed true.
     */
    YailList timeFromNow = new YailList();
    /**
     * Added to the time-based id, so notifications pushed within the same second keep their own ids.
     */
    private static int idSequence = 0;

    
    /**
     * Creates a new Notifications component.
     * 
     * @param container the container: form
     */
    public Notifications(ComponentContainer container) {
        super(container.$form());
        this.container = container;
        context = container.$context();
        Log.d(LOG_TAG, "Notifications Created");
    }
    
/**
 * This is an inner class, so it reads the outer context and the current style.
 */
public class NotificationActivity {

	/**
	 * This Handler push a notification according to created style 
	 * 
	 */
	Handler mHandler = new Handler(){
		@Override
        public void handleMessage(Message msg){   
       	                 
            CharSequence titleText = msg.getData().getCharSequence("title");               
            ArrayList<String> list = msg.getData().getStringArrayList("list");
            CharSequence startValueCharSeq = msg.getData().getCharSequence("startValue");
           
            // Title and start value must not be null. A missing bundle entry fails at toString().
            String title = titleText.toString();
            String startValueText = startValueCharSeq.toString();
           
            // Building happens when the message is delivered, not when Notify is called. A style
            // changed in between therefore applies to this notification.
            NotificationActivity notify= new NotificationActivity();
            notify.createNotification(title, list, startValueText); 
            
        }
    };
    
    /**
     * This method creates notifications according to the selected style 
     * 
     * @param title  The title of the notification to show
     * @param yourMsgList  A List of strings with min.of 2 items. 
     * @param textStartValue A String to pass to startup value of your activity
     */
    @SuppressWarnings({ "unchecked", "deprecation" })
	public void createNotification(String title, ArrayList<String> yourMsgList, String textStartValue) {  
    	   
        // String : content of the message (first element in yourMsgList)
        String composedMsg="";          

        //  Get the app icon as large picture of the notification
        Drawable drawable = context.getApplicationInfo().loadIcon(context.getPackageManager());       
        // An adaptive or vector app icon is drawn into a bitmap of its own size.
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) bitmap = ((BitmapDrawable) drawable).getBitmap();
        else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }

        //  Creates an intent for the pending intent that should be fired when the user touches the notification. 
        //  It'll start Screen1
        Intent pIntent = new Intent();
        String myApp = context.getPackageName();       
        pIntent.setClassName(myApp,myApp+".Screen1");          
        // With NEW_TASK, CLEAR_TASK replaces any existing task. Screen1 then starts fresh and
        // receives the start value from this intent.
        pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Screen1 reads this extra as its start value. This is how the app tells which
        // notification was tapped.
        pIntent.putExtra("APP_INVENTOR_START", textStartValue);
        // The time-based request code, with the id sequence for pushes in the same millisecond, keeps
        // PendingIntents that differ only in their start value from matching each other. Without it,
        // a later notification could carry an earlier one's extra. Apps that target Android 12 or
        // later must say whether the PendingIntent is mutable.
        PendingIntent thisIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + idSequence, pIntent, PendingIntent.FLAG_IMMUTABLE);
                   
        boolean autocancel=true;                     
        // Notification Sound (default)
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);       
        
        // Default small icon
        int icon = ICON_DEFAULT;
       
        
        if(style==2){            
            // Index 0 is the header, so the first message is at index 1. The list must hold at
            // least one message.
            composedMsg=yourMsgList.get(1); 
            
            // You can't reuse the Builder: to create two different kind of styles in the same activity you need 
            // to create 2 times the Notification.Builder object
            Notification notify= new Notification.Builder(context)  
                .setSmallIcon(icon)
                .setLargeIcon(bitmap)
                .setContentTitle(title) 
                .setStyle(new Notification.BigTextStyle()
                .bigText(composedMsg))
                .setSound(uri)
                .setAutoCancel(autocancel)
                .setContentIntent(thisIntent)
                .build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Time-based id, so each notification appears on its own and is tappable             
            int idNew = (int) ( (new Date().getTime() / 1000L) % Integer.MAX_VALUE ) + idSequence++;
            
            // The id changes once per second, and the sequence keeps two notifications pushed in the
            // same second apart.
            notificationManager.notify( idNew , notify); 
              
        }else if(style==3){
            int mmax = 6;              
            // The size includes the header, so the cap of 6 allows at most 5 lines. Example: 3
            // messages give a size of 4, and the loop adds indexes 1 to 3.
            if(yourMsgList.size()<=mmax) mmax=yourMsgList.size();           
            
            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
               
            // Starts at 1 to skip the header.
            for(int i=1;i<mmax;i++){ 
                inboxStyle.addLine(yourMsgList.get(i));
            }
            
            Notification notify= new Notification.Builder(context)
                .setSmallIcon(icon)
                .setLargeIcon(bitmap)
                .setContentTitle(title)               
                .setStyle(inboxStyle)
                .setSound(uri)
                .setAutoCancel(autocancel)
                .setContentIntent(thisIntent)
                .build();
               
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Time-based id, so each notification appears on its own and is tappable             
            int idNew = (int) ( (new Date().getTime() / 1000L) % Integer.MAX_VALUE ) + idSequence++;
            
            notificationManager.notify( idNew , notify);                    
         
        }else{
                // Style 1, and also style 0, which SetStyle accepts, use a single line taken from
                // the first message at index 1.
                composedMsg=yourMsgList.get(1); 
                
                Notification notify= new Notification.Builder(context)
                    .setSmallIcon(icon)
                    .setLargeIcon(bitmap)
                    .setContentTitle(title)
                    .setContentText(composedMsg)
                    .setSound(uri)
                    .setAutoCancel(autocancel)
                    .setContentIntent(thisIntent)
                    .build();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Time-based id, so each notification appears on its own and is tappable             
                int idNew = (int) ( (new Date().getTime() / 1000L) % Integer.MAX_VALUE ) + idSequence++;               
                notificationManager.notify( idNew , notify);
        }                           
        
    } //end creates notifications

    /**
     * Perform a 'handle delayed' notification using a Handler.
     * Delayed notification works only whilst app is running (in background or foreground), 
     * but not with no background process
     * 
     * @param title  The title String of the notification to show
     * @param yourMsgList  The List of strings to show as message to user
     * @param textStartValue A String to send to your activity startValue
     * @param delay The delay in seconds 
     * 
     */
	public void DelayNotification(String title, List<String> yourMsgList, String textStartValue, long delay) {
        
        // index 0 is the list header, so items run up to size() inclusive
        ArrayList<String> list = new ArrayList<String>(); 
        // The copy keeps the header at index 0. The messages therefore start at index 1 in the
        // list that createNotification receives.
        for(int i=0; i <= yourMsgList.size(); i++) {
             list.add(String.valueOf(yourMsgList.get(i))); 
        } 
       

        Message mMsg = new Message();            
        Bundle mBundle = new Bundle();  
           
        mBundle.putCharSequence("title", title);
        mBundle.putStringArrayList("list", list);
        mBundle.putCharSequence("startValue", textStartValue);
       
        mMsg.setData(mBundle);          
        // Converts seconds to milliseconds. A negative delay is treated by the Handler as zero, so
        // the message fires at once. The message lives only in this process, so it is lost if the
        // process ends before it fires.
        mHandler.sendMessageDelayed(mMsg, delay*1000);               
    }
    
	/**
	 * Sends the app to background with an intent that brings it to home screen;
	 * application keeps its state (unless you have a destroy somewhere)
	 * 
	 */
	public void SendAppToBack() {
		Intent goBack = new Intent();
		goBack.setAction(Intent.ACTION_MAIN);
		goBack.addCategory(Intent.CATEGORY_HOME);
		// This opens the home screen without finishing the form. A queued notification still fires
		// while the process lives.
		context.startActivity(goBack);
		
	}
    }
   
    
    /**
     * Set style of notifications according to next possible styles
     * <ul>
	 * <li>1 - Simple Style with one row Simple text message (Set title if present, then first item in yourMsgList)</li>
	 * <li>2 - Long Text (BigText) Style, for longest text (Set title if present, then first item in yourMsgList)</li>
	 * <li>3 - Multi-Message (InBox) Style for maximum 5 message items (Set title if present and items in yourMsgList) </li>
	 * 
	 * </ul>
     * 
     * @param style the notification style
     */
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR)
    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_NON_NEGATIVE_INTEGER,defaultValue = "1")
    public void SetStyle(int style) {  
    	// Values outside 0 to 3 fall back to 1. A value of 0 is stored and then builds the simple
    	// style.
    	if( style < 0 || style > 3) style=STYLE_DEFAULT;    
    	this.style = style;
    }
    /**
     * Return the current notification style
     * 
     * @return A integer representing the current style of notification
     */
    @SimpleProperty(
            description = "Style of notification, where 1 is Simple Style with one row notification"+
            		", 2 Long Text (BigText) Style, for longest text"+
            		", 3 Multi-Message(InBox) Style for maximum 5 message items")
    public int SetStyle() {    
        // App Inventor pairs a property getter and setter under the same name. That is why this
        // getter is also called SetStyle.
        return style;
    }
    
    /**
     * Set time choosen to push notification in seconds delay or at a given time 
     * 
     * @param timeFromNow list with seconds delay in first item or HH:MM in second item
     */
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR)
    public void SetDelay(YailList timeFromNow) {  
    	    this.timeFromNow = timeFromNow;
    }
    /**
     * Returns a YailList with seconds delay or with time to push notification
     * 
     * @return YailList seconds or YailList
     */
    @SimpleProperty(
            description = "Set 1 - delay from now in seconds  or " +
            		" 2 - the time at which to push notification. Need a list with two String items. " +
            		"Case 1 set seconds in first item,set 0 second item; case 2 set 0 in first item, set time in format HH:MM in second item. " +
            		"Default (case of bad or missing arguments) is 1 second delay \n" +
            		" Examples 1 - delay 60sec. submit list (\"60\",\"0\"), 2 - delay at 18:10 submit list (\"0\",\"18:10\")  ")
    public YailList SetDelay() {    
        return timeFromNow;
    }
    
    /**
     * Called by your activity to create a Notification styled according to Style parameter
     * Every kind of style need a Title String and a List of strings with a min.of 1 item
     * set a Start Value to be sent to Screen1 when user tap on notification.
     * if Simple/Long Text styles are selected, push a string in first list item,
     * if Multi-Message is selected, push each message in a List item until a max of 5 items 
     * 
     * @see com.selmefen.Notifications.Notifications.NotificationActivity#createNotification(String, ArrayList, String)
     * 
     * @param title  The title of the notification to show
     * @param yourMsgList  A List of strings with min.of one item for styles 1 and 2. 
     * @param startValueText  Any string is ok
     * @param isDelayed  A Boolean to set delay True or not False
     *  
     */
    @SimpleFunction(
            description = "Push a notification to the status bar, according to style selected;"+
            		" set Title with a String and YourMsgList with a List"+
            		" of strings with a min.of one item for styles 1 and 2." +
            		" If Simple/Long Text styles are selected, push a string in first list item,"+
            		" if Multi-Message is selected, push each message in a List item until a max of 5 items."+
            		" Set StartValueText with any string you would pass to your app Screen1."+
            		"Set Delayed to True if you want to delay your notifications else set False" )
    public void Notify(String title, List<String> yourMsgList, String startValueText, boolean isDelayed) {
    	// Any input that cannot be parsed keeps this 1 s delay.
    	long delay=1; // a 1 second delay
    	int mHour = 12;
    	int mMinute = 0;
    	
    	if(isDelayed){
    		
    		String[] delayItems = new String[2];
    		// If the conversion fails, both slots stay null. Long.valueOf(null) then throws
    		// NumberFormatException, which leaves the 1 s default.
    		try { delayItems= timeFromNow.toStringArray(); }catch(java.lang.ArrayStoreException e) {}
        	
            // case both items filled in
        	try{        		
        		// The && stops before parsing the second item when the first is 0. This lets
        		// ("0","18:10") reach the HH:MM branch. With ("60","18:10") the second item fails
        		// to parse, and the delay stays at 1 s.
        		if((Long.valueOf(delayItems[0])!=0) && (Long.valueOf(delayItems[1])!=0) ){ 		
        			// ambiguous: set a fixed delay of 1 sec and send notification within 1 sec
                	delay=1;
        		}else{          			
        			// case first item is only used: it's a delay in seconds
        			if(Long.valueOf(delayItems[0])!=0 ){ 
                		delay=Long.valueOf(delayItems[0]);         
                	}else{
                		// case of nothing filled in the first item but filled the second (HH:MM)
                		// change delay to send notification at that time
	                	String mTime = delayItems[1];
	                	// A second item without a colon throws an IllegalArgumentException out of
	                	// Notify. NumberFormatException is a subclass of IllegalArgumentException,
	                	// not the other way round, so the handler below does not catch this one.
	                	if(!mTime.contains(":")) throw new IllegalArgumentException("String HH:MM does not contain : ");
	                	else{
	                		String[] aTime = mTime.split(":");
	                		mHour=Integer.valueOf(aTime[0]);
	            			mMinute=Integer.valueOf(aTime[1]);
	            			Calendar calendar = Calendar.getInstance();
	            			// milliseconds since January 1, 1970
	            			long currentTimestamp =  calendar.getTimeInMillis();
	            			// Calendar is lenient by default, so out-of-range values roll over.
	            			// For example, "25:00" lands on 01:00 of the next day.
	            			calendar.set(Calendar.HOUR_OF_DAY, mHour);
	            			calendar.set(Calendar.MINUTE, mMinute);
	            			// at the start of the minute
	            			calendar.set(Calendar.SECOND, 0);
	            			long diffTimestamp = calendar.getTimeInMillis() - currentTimestamp;
	            			// A target later today is used directly. Example: at 18:00:30 a target
	            			// of 18:10 gives 570,000 ms, so the delay is 570 s.
	            			if(diffTimestamp >= 0){ delay=diffTimestamp/1000;} //calendar in future time

	            			else { //calendar in next day
	            				// A target time already passed today moves to the same time
	            				// tomorrow. Example: at 18:30 a target of 18:10 gives a difference
	            				// of -1,200,000 ms; adding 86,400,000 gives 85,200,000 ms, so the
	            				// delay is 85,200 s (23 h 40 min).
	            				delay = (diffTimestamp+86400000)/1000;
	            			}            			
	                	}
                	}
        		
        		}
        	}catch(NumberFormatException | ArrayIndexOutOfBoundsException e){}  
        	// end delayed notifications set 		
    	}else{
    		// No delay: set a fixed delay of 1 sec and send notification within 1 sec
        	delay=1;
    	}
    	
        
        // Instantiate objects from inner classes
        NotificationActivity noti= new NotificationActivity(); 
          		     
        // Each call creates its own NotificationActivity, and so its own Handler. No reference is
        // kept after the message is queued.
        noti.DelayNotification(title, yourMsgList, startValueText, delay); 
        
    }
   
  
    /**
     * Called by your activity to send the app back to home screen 
     * 
     */
    @SimpleFunction(
            description = "Send the app in background though still working")
    public void SendBackThisApp() {
    	    	    	     
    	NotificationActivity noti= new NotificationActivity();
		noti.SendAppToBack();        
        
    }

    
}
