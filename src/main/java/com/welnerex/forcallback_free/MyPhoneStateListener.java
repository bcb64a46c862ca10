/*
 * Watches call-state changes and redials a listed caller after a call that was not answered. A
 * RINGING event from a stored number, while monitoring is on, sets needToRecall. OFFHOOK clears
 * it. IDLE with the flag set reads the last row of the call log and, if it is an incoming call,
 * schedules an ACTION_CALL to that number after timeValue seconds. readPreferenses must run again
 * after MainActivity changes preferences, or numberList, timeValue and isActive go stale.
 */
package com.welnerex.forcallback_free;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class MyPhoneStateListener extends PhoneStateListener {
	
	public ArrayList<String> numberList;
	public static final String APP_PREFERENCES = "forCallBackSettings";
	/**
	 * Static, so its value is shared across listener instances and carries over from one
	 * call-state event to the next.
	 */
	public static Boolean needToRecall = false;
	SharedPreferences sharedPreferences;
	Context context;
	
	ActivityManager activityManager;
	SharedPreferences.Editor editor; 
	int timeValue;
	Boolean isActive = true;
	
	public MyPhoneStateListener(Context context) {
		this.context = context;
		numberList = new ArrayList<String>(); 
		Log.d("DEBUG","Start state listener");
		readPreferenses();
		
	}

	

	protected void onResume() {
	}
	protected void onPause() {
	}
	
	public void readPreferenses() {
		 sharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		 editor = sharedPreferences.edit();
		 // The delay is in seconds; callToNumber converts it to milliseconds.
		 timeValue= sharedPreferences.getInt("timeValue", 1); // 1 - дефолтное значение если сохраненное неизвестно
		 isActive= sharedPreferences.getBoolean(MainActivity.KEY_Switch, true);
		 Log.d("DEBUG","reading preferenses");
		 numberList.clear();
		 int size = sharedPreferences.getInt("list_size", 0);
			// Only the number_i keys are read; names and ids are not needed to match callers.
			for(int i=0; i<size; i++) 
			{
				
				String phoneNumber = sharedPreferences.getString("number_"+i, null);
				numberList.add(phoneNumber); 
				
			} 	 
		}

	/**
	 * Returns true if any stored number matches under PhoneNumberUtils.compare, logging each
	 * match.
	 */
	public boolean checkNumber(String number) {
		Boolean numberInList = false;
		for (int i = 0; i < numberList.size(); i++) {
			if(PhoneNumberUtils.compare(number, numberList.get(i)))
			{Log.d("DEBUG", "NumberInList= " +numberList.get(i));numberInList=true;}
		}
		return numberInList;
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		  switch(state){
		    case TelephonyManager.CALL_STATE_IDLE:
		    	Log.d("DEBUG", "IDLE");
		    	onPause();
		        // The flag is set only if RINGING saw a listed number and no OFFHOOK followed,
		        // that is, the call was not answered.
		        if (needToRecall)
		          {
		        	String[] projection = new String[] { android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.TYPE};
		        	 try {  //if the call log is busy
		 				Thread.sleep(500); //около полсекунды пауза в потоке
		 			} catch (InterruptedException e) {
		 				e.printStackTrace();
		 			}
		        	Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,projection,
		        			null, null, null);
		        	 
		        	// An empty call log skips the redial, but the flag is still reset below.
		        	if (cursor.getCount()!=0)  {
		        	cursor.moveToLast();
		        	String phNumber = cursor.getString(0);
		        	String callType = cursor.getString(1);
		        	// The TYPE column is parsed as an integer and compared with INCOMING_TYPE.
		        	int callcode = Integer.parseInt( callType );
		        	if (callcode == CallLog.Calls.INCOMING_TYPE ) //Входящий звонок
		        		{Log.d("DEBUG", "need to recall "+phNumber);
		        		callToNumber(phNumber); }
		        	else {Log.d("DEBUG", "---");}
		        	}cursor.close();
		          }
		        // Reset on every IDLE, so each ringing needs its own match.
		        needToRecall = false;
		        break;
		    case TelephonyManager.CALL_STATE_OFFHOOK:
		    	Log.d("DEBUG", "OFFHOOK");
		        // Going off-hook, by answering or dialling, cancels the pending callback.
		        needToRecall = false;
		        onPause();
		        break;
		    case TelephonyManager.CALL_STATE_RINGING:
		    	Log.d("DEBUG", "RINGING,  Вход. номер:" + incomingNumber);
		    
		    	
		    	// isActive mirrors the saved switch, defaulting to true.
		    	if (isActive){
		    		if ( checkNumber(incomingNumber)){
		    			Log.d("DEBUG", "Number in list = Recall");
		    			needToRecall=true;
		                Resources mResources = context.getResources();
		                String mText = mResources.getString(R.string.toast_text);
		                Toast.makeText(context.getApplicationContext(), mText, Toast.LENGTH_LONG).show();
		    		}	
		    	}
		        break;
		    default:
		        break;
		  }
		 }

	public void callToNumber(String number) {
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("tel:" + number));
    
        // The Handler is tied to the calling thread's looper. Example: a timeValue of 3 posts the
        // call 3000 ms later.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
            	
                context.startActivity(intent);
            }

        }, timeValue*1000);

	}
	
}
