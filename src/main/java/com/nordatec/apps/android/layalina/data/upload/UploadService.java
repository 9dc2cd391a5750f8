/*
 * Runs photo uploads as a started service that acts on intent actions. An upload request, or a
 * network change to Wi-Fi or mobile data, asks the shared UploadHandler to start when it holds
 * stored events, and losing connectivity asks it to stop. While uploading, the service stays in
 * the foreground with a notification that opens PhotoUploadActivity. The same notification id is
 * reused for the paused and finished messages. The work paths swallow their exceptions, so a
 * failure leaves the current state and notification as they were.
 */
package com.nordatec.apps.android.layalina.data.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.nordatec.apps.android.layalina.PhotoUploadActivity;
import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.Configuration.CONNECTION_STATUS;

@SuppressWarnings("deprecation")
public class UploadService extends Service {

	/**
	 * Holds the shared handler while an upload runs; cleared when there is nothing to upload,
	 * after a stop, and on the finished action.
	 */
	UploadHandler uploadHandler;
	
	NotificationManager notificationManager;
	Notification notification = null;
	WifiManager.WifiLock wifiLock;
	
	CONNECTION_STATUS connectionStatus = CONNECTION_STATUS.OTHER;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("UPLOAD", "service created");
		
		WifiManager wm =(WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "upload lock");
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		// A null intent or action throws here and the catch below swallows it, so the command is
		// ignored.
		try{
			String action = intent.getAction();
			
			Log.i("UPLOAD", "action="+action);
			
			if(action.equals("com.nordatec.apps.android.layalina.upload_photos")){
				
				processUploadRequest();
				
			}else if(action.equals("com.nordatec.apps.android.layalina.remove_notification")){
				
				stopForeground(true);
				stopSelf();
				
			}else if(action.equals("com.nordatec.apps.android.layalina.network_status_change")){
				
				handleNetworkStatusChange();

			}else if(action.equals("com.nordatec.apps.android.layalina.upload_finished")){
				
				// The handler reference is dropped and the service leaves the foreground before the
				// final notification, which has no activity intent and is not ongoing, so stopSelf
				// leaves it and a tap dismisses it.
				uploadHandler = null;
				stopForeground(true);
				updateNotification(getText(R.string.notif_upload_finished).toString(),false,false);
				stopSelf();
			}
		}catch(Exception e){}
		
		// Not sticky: if the process is killed, the service is not restarted until another action
		// arrives.
		return START_NOT_STICKY;
	}
	
	void processUploadRequest(){
		try{
			Log.i("UPLOAD", "processUploadRequest called");
			uploadHandler = UploadHandler.getInstance(getApplicationContext());
			
			// With no stored events nothing starts and the service does not enter the foreground.
			if(uploadHandler.hasStoredEvents()){
				uploadHandler.startUpload();
				setUpAsForeground(getText(R.string.notif_uploading).toString(),true);
			}else{
				uploadHandler = null;
			}
			
		}catch(Exception e){}
	}
	
	void stopUploadRequest(){
		try{
			Log.i("UPLOAD", "stopUploadRequest called");
			uploadHandler = UploadHandler.getInstance(getApplicationContext());
			uploadHandler.onStopUpload();
			
			if(uploadHandler.hasStoredEvents()){
				// Events still queued, so the notification switches to the paused text and still
				// opens the upload screen; with none left, it is left as it was.
				updateNotification(getText(R.string.notif_upload_paused).toString(),true,true);
			}
			
			uploadHandler = null;
		}catch(Exception e){}
	}
	
	void updateNotification(String text, boolean onGoing, boolean withIntent){
		try{
			
			setupNotification(text,onGoing,withIntent);
			// Same id as startForeground, so this replaces the foreground notification instead of
			// adding a second one.
			notificationManager.notify(98914987, notification);
			
		}catch(Exception e){}
	}
	
	void setUpAsForeground(String text, boolean withIntent){
		
		setupNotification(text,true,withIntent);
		startForeground(98914987, notification);
	}
	
	void setupNotification(String text, boolean onGoing, boolean withIntent){
		try{
			Intent intent = new Intent();
			
			// Without the activity intent, the PendingIntent wraps an empty Intent, so tapping the
			// notification opens nothing.
			if(withIntent){
				intent = new Intent(getApplicationContext(), PhotoUploadActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.notif_icon);
			bm = Bitmap.createScaledBitmap(bm, Configuration.getPXSize(48), Configuration.getPXSize(48), false);
			
			// onGoing only drives auto-cancel here: a non-ongoing notification is removed when
			// tapped, while an ongoing one stays.
			notification =  new NotificationCompat.Builder(Configuration.getAppContext())
			.setContentTitle(getText(R.string.app_name))
			.setTicker(text)
			.setContentText(text)
			.setSmallIcon(R.drawable.notif_icon)
			.setLargeIcon(bm)
			.setContentIntent(pendingIntent)
			.setAutoCancel(!onGoing).build();

		}catch(Exception e){}
	}
		
	void handleNetworkStatusChange(){
		try{
			CONNECTION_STATUS newConnectionStatus = getConnectionType();
			Log.i("UPLOAD", "CONNECTION_STATUS="+newConnectionStatus.toString());
			
			// OTHER falls through to the empty default, leaving any upload as it is.
			switch(newConnectionStatus){
			
			case WIFI:
			case MOBILE_NETWORK:
				
				processUploadRequest();
				break;
				
			case NOT_CONNECTED:
				
				stopUploadRequest();
				break;
				default:
			}
			
		}catch(Exception e){
		}
	}
	
	public CONNECTION_STATUS getConnectionType(){
		
		CONNECTION_STATUS ct = CONNECTION_STATUS.OTHER;
		
		try{
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			
			// A network that is still connecting counts as connected, so an upload may start
			// before the link is fully up.
			boolean isConnected = (ni != null && ni.isConnectedOrConnecting());
			int networkType;
			
			if(isConnected){
				
				networkType = ni.getType();
				
				if(networkType == ConnectivityManager.TYPE_MOBILE)
					ct = CONNECTION_STATUS.MOBILE_NETWORK;
				
				else if(networkType == ConnectivityManager.TYPE_WIFI)
					ct = CONNECTION_STATUS.WIFI;
				
				else
					ct = CONNECTION_STATUS.OTHER;
			}
			else
				ct = CONNECTION_STATUS.NOT_CONNECTED;
			
		}catch(Exception e){}
		
		// An exception while querying connectivity yields OTHER, which handleNetworkStatusChange
		// ignores.
		return ct;
	}
}
