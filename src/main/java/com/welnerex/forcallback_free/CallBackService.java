/*
 * Keeps call monitoring running as a foreground service. onCreate builds a MyPhoneStateListener
 * and fetches the TelephonyManager. onStart registers the listener for call-state events, and
 * onDestroy unregisters it. MainActivity binds through MyBinder and calls numberListChanged after
 * it writes preferences, so the listener reloads them.
 */
package com.welnerex.forcallback_free;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallBackService extends Service {
	
	public CallBackService() {
		
	}
	MyBinder binder = new MyBinder();
	MyPhoneStateListener phoneListener;
	TelephonyManager telephony;
	@Override
	  public void onCreate() {
		    Log.d("DEBUG","Start service");
         //create notification for user's knowledge
        Notification builder = new Notification();
 
        //start service in foreground
        startForeground(R.string.app_name, builder);
        phoneListener = new MyPhoneStateListener(this);
        telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
	  }
	  @Override
	  public void onStart(Intent intent, int startid) {
		  
		  telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	      Log.d("DEBUG","OnStart");
	  }
	  
	  @Override
	  public void onDestroy() {
		  telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		  Log.d("DEBUG","Destroy");
	  }

	  @Override
	  public IBinder onBind(Intent intent) {
	    return binder;
	  }
		
	  class MyBinder extends Binder {
		    CallBackService getService() { 
		      return CallBackService.this;
		    }
		  }
	  
	  public void numberListChanged(){
		   Log.d("DEBUG","numberListChanged");
		   // Reloads the numbers, the delay and the switch state into the listener. phoneListener
		   // is only set once onCreate has run.
		   phoneListener.readPreferenses();
	  }
	  
	
	}
