/*
 * Main screen where the user picks contacts whose calls should be returned, sets the callback
 * delay and turns monitoring on or off. Each change is written to the forCallBackSettings
 * preferences under list_size, number_id_i, name_i, number_i, timeValue and SAVED_Switch. The
 * bound CallBackService's numberListChanged then makes MyPhoneStateListener read them back.
 * Contacts arrive from the system picker in onActivityResult and go through addContact, or through
 * selectNumbers first when the contact has several phones. The list is capped at free_limit
 * entries.
 */
package com.welnerex.forcallback_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,NumberPicker.OnValueChangeListener{
	final String ATTRIBUTE_NAME_ID = "id";
	final String ATTRIBUTE_NAME_TEXT = "text";
	final String ATTRIBUTE_NAME_NUMBER = "number";
	final String ATTRIBUTE_NAME_IMAGE = "image";
	/**
	 * Backing list for the adapter. Each map holds the id, text (name), number and image (delete
	 * icon) keys, and the list is changed in place, so the adapter must be notified after each
	 * change.
	 */
	ArrayList<Map<String, Object>> data;
	/**
	 * Scratch map, replaced with a new HashMap for every row that is built.
	 */
	Map<String, Object> m;
	/**
	 * Static field, reassigned on every onCreate.
	 */
	static ToggleButton monitored_switch; 

	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	/**
	 * Must equal the name MyPhoneStateListener opens, or the listener reads an empty list.
	 */
	public static final String APP_PREFERENCES = "forCallBackSettings";
	static final String KEY_Border = "SAVED_Border";
	static final String KEY_Switch = "SAVED_Switch";

	ListView lvSimple;
	public static TextView border;
	private static TextView time;
	SimpleAdapter sAdapter;
	private final static int CONTACT_PICKER_RESULT = 1001;
	Intent intent;
	ServiceConnection sConn;
	CallBackService myService;
	boolean bound = false;
	/**
	 * Last known location, filled in onConnected. Because it is static, an ad request in a later
	 * onCreate can use a value from an earlier connection.
	 */
	static Location mylocation;
	private InterstitialAd interstitial;
	GoogleApiClient googleClient;
	/**
	 * Maximum number of stored contacts. It is checked before the picker opens and again when a
	 * multi-number selection is confirmed.
	 */
	final int free_limit=2; // 2

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Forces AsyncTask to load on this main thread; any failure is ignored.
		try{
			   Class.forName("android.os.AsyncTask");
		} catch(Throwable ignore) {
		        // ignored
		}

		Crashlytics.start(this);
		setContentView(R.layout.activity_main);

		sharedPreferences = getSharedPreferences(APP_PREFERENCES,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		monitored_switch = (ToggleButton) findViewById(R.id.monitored_switch);
		// The listener is attached before LoadPreferences, so restoring the saved switch state can
		// fire it.
		monitored_switch.setOnCheckedChangeListener(OnCheckedChangeListener);

		data = new ArrayList<Map<String, Object>>();

		// binding service
		intent = new Intent(this, CallBackService.class);
		// myService stays null until onServiceConnected runs.
		sConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				Log.d("DEBUG", "MainActivity onServiceConnected");
				myService = ((CallBackService.MyBinder) binder).getService();
				bound = true;
			}

			public void onServiceDisconnected(ComponentName name) {
				Log.d("DEBUG", "MainActivity onServiceDisconnected");
				bound = false;
			}
		};
		// BIND_AUTO_CREATE creates the service if it is not running, which runs its onCreate but
		// not onStart. The call-state listener is therefore registered only once the switch calls
		// startService.
		bindService(intent, sConn, Context.BIND_AUTO_CREATE);
		// end of binding
		
		
		
		
		//init GoogleApiClient
		try {
			// If Play services or ad setup throws, the exception is logged and the rest of
			// onCreate still runs.
			googleClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		 
			googleClient.connect();
				
			// admob	
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getResources().getString(R.string.ADMOB_FullScreen_ID));
			
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			// connect() returns before onConnected fires, so on a first launch the location may
			// still be null here and the ad is requested without it.
			if (mylocation !=null) { adRequestBuilder.setLocation(mylocation);}
			interstitial.loadAd(adRequestBuilder.build());
			
			} catch(Exception e) {
				Log.d("DEBUG","Exception: "+e);
		}

		// массивы данных
		String[] from = { ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_IMAGE,
				ATTRIBUTE_NAME_NUMBER, };
		// массив ID View-компонентов, в которые будут вставлять данные
		int[] to = { R.id.tvText, R.id.delete_btn, R.id.tvNumber, };

		// создаем адаптер
		sAdapter = new SimpleAdapter(this, data, R.layout.item, from, to) {
			// Rebinds the delete button on every getView, so the click handler captures the
			// current row position.
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				ImageButton remove = (ImageButton) v
						.findViewById(R.id.delete_btn);
				remove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing a row shifts later rows down. saveListToPref then rewrites
						// indices 0..n-1 and list_size, and readers stop at list_size, so the
						// leftover higher keys are ignored.
						data.remove(position);
						sAdapter.notifyDataSetChanged();
						saveListToPref();
						myService.numberListChanged();
					}
				});
				return v;
			}
		};

		// определяем список и присваиваем ему адаптер
		lvSimple = (ListView) findViewById(R.id.lvSimple);
		lvSimple.setAdapter(sAdapter);

		// $$$$$$$$$ Выбор таймера перезвона ................................
		time = (TextView) findViewById(R.id.time); // TimerValue = Number
		time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showTimePicker();
			}
		});

		// Runs last because it needs the adapter and the time view to exist.
		LoadPreferences();

	}

/////////////////////////////////////////////// time Picker
	
	public void showTimePicker() {
		final Dialog d = new Dialog(this);
		d.setContentView(R.layout.num_picker);
		Button b1 = (Button) d.findViewById(R.id.button1);
		Button b2 = (Button) d.findViewById(R.id.button2);
		final NumberPicker np = (NumberPicker) d
				.findViewById(R.id.numberPicker1);
		d.setTitle(R.string.timePickerTitle);
		// Allowed values are 1 through the timeMaxValue integer resource.
		np.setMaxValue(getResources().getInteger(R.integer.timeMaxValue)); // поле
																			// /res/values/integers
		np.setMinValue(1);
		// Relies on the time view holding an integer, which LoadPreferences always sets.
		int timeValue = Integer.parseInt(time.getText().toString());  //чтение timeValue из textView на экране
		np.setValue(timeValue);
		np.setWrapSelectorWheel(false);
		// onValueChange does nothing, so the chosen value is only read when b1 is pressed.
		np.setOnValueChangedListener(this);

		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// b1 confirms the choice: it shows the value, stores it and closes the dialog. b2
				// just closes it.
				time.setText(String.valueOf(np.getValue()));
				SaveTimeValue(np.getValue());
				d.dismiss();
			}
		});
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
	}
/////////////////////////////////////////////// end of time Picker

	CompoundButton.OnCheckedChangeListener OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() { 
		  
	    @Override 
	    public void onCheckedChanged(CompoundButton buttonView, 
	                                 boolean isChecked) {
	    	Log.d("DEBUG","Changing");
	      
	      // The saved state is what the service reads as isActive on its next reload.
	      SaveStatus(KEY_Switch, isChecked);
	      if (isChecked) 
	    	  startService(new Intent(MainActivity.this, CallBackService.class));
	      else
	    	  stopService(new Intent(MainActivity.this, CallBackService.class));
	    } 
	  };
	
	///////////////////// Сохранение статуса чекбокса
	public void SaveStatus(String SAVED_KEY, boolean value) {

		editor.putBoolean(KEY_Switch, value);
		editor.apply();
		// Only notifies when bound, since myService is set by the connection callback.
		if (bound) myService.numberListChanged();
	}

  public void SaveTimeValue(int value){
	    // Delay in seconds before the callback; MyPhoneStateListener multiplies it by 1000.
	    editor.putInt("timeValue", value);
		editor.apply();
		myService.numberListChanged();	
  }
	///////////////////// Сохранение массива
	public void saveListToPref() {
		// The count is written alongside the per-index keys, and readers loop 0..list_size-1.
		editor.putInt("list_size", data.size());
		
		for (int i = 0; i < data.size(); i++) {
			String number_id = data.get(i).get(ATTRIBUTE_NAME_ID).toString();
			String numberStr = data.get(i).get(ATTRIBUTE_NAME_NUMBER).toString();
			String nameStr = data.get(i).get(ATTRIBUTE_NAME_TEXT).toString();
			editor.remove("number_id_"+i);
			editor.remove("number_"+i);
			editor.remove("name_"+i);
			editor.putString("number_id_"+i, number_id);
			editor.putString("name_"+i, nameStr);
			// Spaces are stripped, so "12 34 56" is stored as "123456".
			editor.putString("number_"+i, numberStr.replaceAll(" ", ""));
		}
		// commit writes synchronously, unlike the apply calls in the other save methods.
		editor.commit();
		
	
	}

	///////////////////// Load saved values from Preferences
	public void LoadPreferences() {
		// Defaults to true, so monitoring starts switched on when nothing is saved yet.
		Boolean SAVED_Switch = sharedPreferences.getBoolean(
				MainActivity.KEY_Switch, true);
		// setChecked fires the change listener only when the state differs. That saves the switch
		// again and starts or stops the service.
		monitored_switch.setChecked(SAVED_Switch);
		
		int timeValue = sharedPreferences.getInt("timeValue", 1);// 1 - дефолтное значение если сохраненное неизвестно
		time.setText(Integer.toString(timeValue));
		
		data.clear();
		
		// Missing keys come back as null strings and still become rows.
		int size = sharedPreferences.getInt("list_size", 0);
		for(int i=0; i<size; i++) 
		{
			String number_id =  sharedPreferences.getString("number_id_"+i, null);
			String name = sharedPreferences.getString("name_"+i, null);
			String phoneNumber = sharedPreferences.getString("number_"+i, null);
			m = new HashMap<String, Object>();
			m.put(ATTRIBUTE_NAME_ID, number_id);
			m.put(ATTRIBUTE_NAME_TEXT, name);
			m.put(ATTRIBUTE_NAME_NUMBER, phoneNumber);
			m.put(ATTRIBUTE_NAME_IMAGE, R.drawable.del_button);
			data.add(m);
			sAdapter.notifyDataSetChanged();		
		} 
	}

	/**
	 * Returns false when no activity handles the intent, so callers can try a fallback URI.
	 */
	private boolean MyStartActivity(Intent aIntent) {
		try {
			startActivity(aIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Dialog offered when the cap is hit. Its Set button opens the store page for
	 * com.welnerex.forcallback, first through the market: scheme, then https, and shows a toast if
	 * neither opens.
	 */
	public void showLimitMessage() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.number_limit_title)
				.setMessage(R.string.number_limit_message)
				.setPositiveButton(R.string.Set,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=com.welnerex.forcallback"));
								if (!MyStartActivity(intent)) {
									/*
									  * Fetch and load market web page on Android phones without Android Market installed
									  */
									intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.welnerex.forcallback"));
								if (!MyStartActivity(intent)) {
									Toast.makeText(getApplicationContext(), "Could not open Android market, please install the market app.",Toast.LENGTH_SHORT).show();
									}
								}
							}
						})
				.setNegativeButton(R.string.Cancel, null).show();
	}

	public void btnSelectOnClick(View view) {
		// Example: with 2 rows stored, 2 >= 2, so the picker never opens.
		if (data.size() >= free_limit) { showLimitMessage(); } else {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent,CONTACT_PICKER_RESULT); }
		
	}

	/**
	 * Scans the whole list with PhoneNumberUtils.compare, which matches numbers written in
	 * different formats, not only identical strings.
	 */
	public boolean checkNumber(String number) {
		Boolean numberInList = false;
		for (int i = 0; i < data.size(); i++) {
			String numberStr = data.get(i).get(ATTRIBUTE_NAME_NUMBER).toString();
			if(PhoneNumberUtils.compare(number, numberStr))
			numberInList=true;
		}
		return numberInList;
	}

	/**
	 * Looks up a single phone row by its _id. A number already in the list only triggers a dialog.
	 * Otherwise a row is added, the list is saved and the service is told to reload.
	 */
	public void  addContact(String	number_id ){
		Cursor cursor = 
			getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
			null, "_id=?", new String[]{number_id} , null);
			int phoneIdx=   cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			 
			if (cursor.getCount() == 1) {
				  // если результат содержит 1 контакт с данным телефонным номером
				  cursor.moveToFirst(); 
			}
			String phoneNumber = cursor.getString(phoneIdx);
			//проверим, не пытаемся ли мы повторно добавить один и тот же телефон
			if ( checkNumber(phoneNumber)){
				Log.d("DEBUG", "double_number="+phoneNumber);
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.double_number_title)
				.setMessage(phoneNumber)
				.setPositiveButton(R.string.Set,
				            new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog,
				                        int which) { // ignore
				                }
				            }).show();
			} else {
				// get the contact name
				String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				m = new HashMap<String, Object>();
				m.put(ATTRIBUTE_NAME_ID, number_id);
				m.put(ATTRIBUTE_NAME_TEXT, name);
				m.put(ATTRIBUTE_NAME_NUMBER, phoneNumber);
				m.put(ATTRIBUTE_NAME_IMAGE, R.drawable.del_button);
				data.add(m);
				sAdapter.notifyDataSetChanged();
				// Saving before notifying matters, because numberListChanged rereads preferences
				// rather than this list.
				saveListToPref();
				myService.numberListChanged();
				Log.d("DEBUG", "add new contact=" + phoneNumber);
			}
			// Closed after either branch.
			cursor.close();
		
		
		}
	
///////////////////// Показать алерт со списком для выбора
	public void selectNumbers(final Cursor cursor){  
		int phoneNumberIndex,phoneIdIndex;
		final HashMap<String, String> numberMap = new HashMap<String, String>();
		final ArrayList<Integer> selectedNumbers = new ArrayList<Integer>();
		final ArrayList<String> mArrayListOfNumbers = new ArrayList<String>();
		 phoneNumberIndex =   cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		 phoneIdIndex = cursor.getColumnIndex("_id");
		 
		// All rows are copied out before the dialog appears. The caller closes the cursor in its
		// finally block right after this returns, while the dialog is answered later.
		if (cursor.moveToFirst()) {
			  while (cursor.isAfterLast() == false) {
				  	//телефонный номер
			        String phoneNumber = cursor.getString(phoneNumberIndex);
			        //_id телефона
			        String phoneID = cursor.getString(phoneIdIndex);
			        // записываем в хеш-таблицу 
			        numberMap.put(phoneNumber, phoneID);
			        // записываем в массив телефонных номеров
			        mArrayListOfNumbers.add(phoneNumber);
			        cursor.moveToNext();
			  }
			}
		 
		final CharSequence[] charSeqOfNumbers = mArrayListOfNumbers.toArray(new CharSequence[mArrayListOfNumbers.size()]);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_number);
		builder.setMultiChoiceItems(charSeqOfNumbers, null, new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		        public void onClick(DialogInterface dialog, int indexSelected,
		                boolean isChecked) {
		            if (isChecked) {
		                // If the user checked the item, add it to the selected items
		            	selectedNumbers.add(indexSelected);
		                
		            } else if (selectedNumbers.contains(indexSelected)) {
		                // Else, if the item is already in the array, remove it 
		            	selectedNumbers.remove(Integer.valueOf(indexSelected));
		                
		            }
		        }
		 
		    })
		// Set the action buttons
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int id) {
		        	// Example: 1 stored row plus 2 checked numbers gives 3 > 2, so the limit
		        	// message is shown and nothing is added.
		        	if 	(data.size()+selectedNumbers.size()>free_limit) {showLimitMessage();} else
		        	{	for (int i=0; i < selectedNumbers.size(); i++) {
			        		String num = mArrayListOfNumbers.get(selectedNumbers.get(i));
			        		if (numberMap.containsKey(num))
			        		{
			        			// Each addContact does its own duplicate check, save and service
			        			// notification.
			        			addContact(numberMap.get(num));
			        		}
		        	} }
		              
		       }
		    });	 
		AlertDialog dialog = builder.create();
		dialog.show();
		}
	 
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CONTACT_PICKER_RESULT:
				Cursor cursor = null;
				try {
				    Uri result = data.getData();
				    // получаем id контакт, по которому щелкнули
				    String id = result.getLastPathSegment();
				     cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				            null, "contact_id=?", new String[]{id}, null);
					// With more than one phone row the user chooses in a dialog. With 0 or 1 rows,
					// each row is added directly.
					if (cursor.getCount() > 1) {
						Log.d("DEBUG","multiple choise");
						selectNumbers(cursor);
					} else {  //единственный контакт
					   Log.d("DEBUG","single choise");
					   int phoneIdx = cursor.getColumnIndex("_id");
					   if (cursor.moveToFirst()) {
							  while (cursor.isAfterLast() == false) {
							        String phoneID = cursor.getString(phoneIdx);
							        addContact(phoneID);
							        cursor.moveToNext();
							  }
							}
					}
				} catch (Exception e) {
					Log.d("DEBUG","Exception: "+e);
					Toast.makeText(this, "Could not add the contact.", Toast.LENGTH_SHORT).show();
				} finally {
	
					// Also runs after selectNumbers returns, which is why that method reads every
					// row first.
					if (cursor != null) {
						cursor.close();
					}
				
				}

				break;
			}
		}
	}
	
	/**
	 * Opens this app's store page, falling back from the market: scheme to the https page and then
	 * to a toast.
	 */
	public void btnRateAppOnClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri
				.parse("market://details?id=com.welnerex.forcallback_free"));

		if (!MyStartActivity(intent)) {
			/*
			 * Fetch and load market web page in browser if Android phone
			 * doesn't have market installed
			 */
			intent.setData(Uri
					.parse("https://play.google.com/store/apps/details?id=com.welnerex.forcallback_free"));
			if (!MyStartActivity(intent)) {
				Toast.makeText(this,
						"Could not open Android market, please install the market app.",
						Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		
		
	}
	@Override
	public void onPause() {
	    super.onPause();
	    
	    // Shows the interstitial every time the activity pauses once an ad has loaded.
	    if (interstitial.isLoaded()) {
	        interstitial.show();
	      }
	    Log.d("DEBUG", "onPause");
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        //привязка к сервису
        bindService(intent, sConn, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(sConn);
        // Cleared by hand because onServiceDisconnected is not called on a normal unbind.
        bound = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        googleClient.disconnect();
    }

    @Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// getLastLocation may return null when no fix is known.
		mylocation = LocationServices.FusedLocationApi.getLastLocation(googleClient);
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}
}
