/*
 * Checks when CallBackService calls a number back. Each call goes through Robolectric's telephony
 * states and a call log kept here; the test then moves the main looper clock forward and reads
 * which activity the app started. setUp saves monitoring on, a delay of 5 and two numbers, then
 * starts the service. Tests that change those settings call numberListChanged before the next
 * call.
 */
package com.welnerex.forcallback_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallBackServiceTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
	TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	/**
	 * Uses the authority "call_log", the same as the platform call log's, so call-log queries
	 * reach these number and type rows.
	 */
	PhoneProvider callLog = PhoneProvider.register("call_log", CallLog.Calls.NUMBER, CallLog.Calls.TYPE);
	CallBackService service;

	@Before
	public void setUp() {
		prefs.edit().putBoolean(MainActivity.KEY_Switch, true).putInt("timeValue", 5).putInt("list_size", 2)
				.putString("number_0", "+15550100").putString("number_1", "+15550111").commit();
		service = Robolectric.buildService(CallBackService.class).create().startCommand(0, 1).get();
	}

	/** A call rings, maybe is answered, ends in the call log; returns the call back started within millis. */
	private Intent call(String number, boolean answered, int type, long millis) {
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		if (answered) {
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		}
		// Logged before IDLE is set, so the entry exists whatever happens on the state change;
		// spaces are dropped, so "+1 555 0111" is logged as "+15550111".
		callLog.add(number.replace(" ", ""), type);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// Runs main-looper work due within millis; the result is the started call-back intent, or
		// null if nothing started in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void listedMissedNumberIsCalledBackAfterTheDelay() {
		// The delay of 5 works out as 5000 ms: nothing has started at 4999 ms, and the one further
		// millisecond below brings the call, after the toast has already shown.
		assertNull(call("+1 555 0111", false, CallLog.Calls.INCOMING_TYPE, 4999));
		assertEquals(app.getString(R.string.toast_text), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		Intent callBack = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, callBack.getAction());
		assertEquals("tel:+15550111", callBack.getDataString());
	}

	@Test
	public void noCallBackWhenAnsweredUnlistedNotIncomingOrMonitoringOff() {
		// Each case idles a full minute, well past the delay, so null means no call back at all:
		// answered, unlisted, outgoing, then monitoring off.
		assertNull(call("+15550100", true, CallLog.Calls.INCOMING_TYPE, 60000));
		assertNull(call("+15550199", false, CallLog.Calls.INCOMING_TYPE, 60000));
		assertNull(call("+15550100", false, CallLog.Calls.OUTGOING_TYPE, 60000));
		prefs.edit().putBoolean(MainActivity.KEY_Switch, false).commit();
		service.numberListChanged();
		// Counted after switching off, so the last call is shown to add no toast either.
		int toasts = ShadowToast.shownToastCount();
		assertNull(call("+15550100", false, CallLog.Calls.INCOMING_TYPE, 60000));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void nextCallUsesTheChangedListAndDelay() {
		prefs.edit().putInt("timeValue", 2).putInt("list_size", 1).putString("number_0", "+15550122").commit();
		service.numberListChanged();
		// +15550111 left the list and gets nothing; the new number is called at exactly 2000 ms,
		// matching the new delay of 2.
		assertNull(call("+15550111", false, CallLog.Calls.INCOMING_TYPE, 60000));
		assertEquals("tel:+15550122", call("+15550122", false, CallLog.Calls.INCOMING_TYPE, 2000).getDataString());
	}

	@Test
	public void bootCompletedStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so it must idle before the started
		// service can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CallBackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
