/*
 * Turns a broadcast into a status-bar notification that opens AppActivity when tapped. The sender
 * supplies the push_id and push_message extras. push_id is both the PendingIntent request code and
 * the notification id, so a later push with the same id replaces the earlier one. Below Jelly Bean
 * the broadcast is ignored.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.lemonjamgames.chefgod.R;

@SuppressLint("NewApi")
public class LocalPush extends BroadcastReceiver{  
    
	NotificationManager nm;
	
     @Override  
     public void onReceive(Context context, Intent intent) {          
    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
 			int pushId = intent.getIntExtra("push_id", 0);
    		String text = intent.getStringExtra("push_message");
    				    				 		
 			NotificationManager notificationManager = (NotificationManager)context.getSystemService (Context.NOTIFICATION_SERVICE);
 			Intent notifyIntent = new Intent(context, AppActivity.class);
 			// SINGLE_TOP reuses the activity if it is already on top instead of stacking a new
 			// one.
 			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
 			
 			// Distinct request codes keep pushes with different ids from sharing one
 			// PendingIntent, and FLAG_ONE_SHOT lets it fire only once.
 			PendingIntent appIntent=PendingIntent.getActivity(context, pushId, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
 						
 			Notification.Builder builder = new Notification.Builder(context);
 			builder.setSmallIcon(R.mipmap.ic_small);
 			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
 			builder.setContentTitle(context.getResources().getString(R.string.app_name));
 			builder.setContentText(text);
 						
 			builder.setContentIntent(appIntent);
 			builder.setAutoCancel(true);
 			
 			notificationManager.notify(pushId, builder.build());	
    	 }
     } 
}
