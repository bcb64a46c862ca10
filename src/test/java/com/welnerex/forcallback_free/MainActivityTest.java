/*
 * Drives MainActivity under Robolectric with a contacts provider kept here and a CallBackService
 * bound in place of a real binding. Each test seeds the preferences, then calls launch, which the
 * activity reads as it starts. The helpers do four things: click the screen's buttons by position,
 * answer the contact picker, build list rows, and check that a change reached both the preferences
 * and the service's listener. Store-page checks use Robolectric's package manager, and the ad
 * checks read the Ads log lines that the ad classes here write.
 */
package com.welnerex.forcallback_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
	CallBackService service;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() {
		// Rows are data id, contact id, number and name: contact 5 has one number written with
		// spaces, contact 6 has three, and the URI is ignored, so only these columns tell rows
		// apart.
		PhoneProvider.register(ContactsContract.AUTHORITY, "_id", "contact_id", "data1", "display_name")
				.add(50, 5, "+1 555 0100", "Ann")
				.add(60, 6, "+15550160", "Dan").add(61, 6, "+15550161", "Dan").add(62, 6, "+15550162", "Dan");
	}

	private void launch(String... numbers) {
		// Seeds the list as the activity stores it: a size, plus number_id_, name_ and number_
		// keys per index. It then binds a created but unstarted service and runs the activity to
		// resumed.
		SharedPreferences.Editor editor = prefs.edit().putInt("list_size", numbers.length);
		for (int i = 0; i < numbers.length; i++) {
			editor.putString("number_id_" + i, "" + i).putString("name_" + i, "Name " + i).putString("number_" + i, numbers[i]);
		}
		editor.commit();
		service = Robolectric.buildService(CallBackService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CallBackService.class), service.onBind(null));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Clicks a button of activity_main: 3 picks a contact, 4 rates the app. */
	private void clickButton(int index) {
		((ViewGroup) activity.findViewById(R.id.lvSimple).getParent()).getChildAt(index).performClick();
	}

	private void pickContact(int contactId) {
		clickButton(3);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		// Answers the picker with the contact's URI, as a contacts app would, so the activity goes
		// on to look up that contact.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + contactId)));
	}

	private View row(int position) {
		ListView list = activity.findViewById(R.id.lvSimple);
		return list.getAdapter().getView(position, null, list);
	}

	private void assertSavedNumbers(String... numbers) {
		assertEquals(numbers.length, prefs.getInt("list_size", 0));
		for (int i = 0; i < numbers.length; i++) {
			assertEquals(numbers[i], prefs.getString("number_" + i, null));
		}
		// A change must reach both the saved preferences and the service's listener, and the order
		// of the numbers counts.
		assertEquals(Arrays.asList(numbers), service.phoneListener.numberList);
	}

	private void clickOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dialog clicks may post work to the main looper, so idling lets it finish before the test
		// checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CharSequence latestAlertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
	}

	/** Opens a store page: the store app, else the web page, else a toast. */
	private void assertStorePageOpens(Runnable open, String packageName) {
		open.run();
		assertEquals("market://details?id=" + packageName, shadowOf(app).getNextStartedActivity().getDataString());
		// Robolectric starts any intent by default; from here on an intent that no activity
		// answers fails, so the market link falls back.
		shadowOf(app).checkActivities(true);
		open.run();
		assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only this exact web intent now resolves, to a made-up browser, so the third attempt must
		// open the web page.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		open.run();
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void opensWithSavedSettingsAndBindsTheService() {
		prefs.edit().putBoolean(MainActivity.KEY_Switch, false).putInt("timeValue", 7).commit();
		launch("+15550100", "+15550111");
		assertFalse(((ToggleButton) activity.findViewById(R.id.monitored_switch)).isChecked());
		assertEquals("7", ((TextView) activity.findViewById(R.id.time)).getText().toString());
		assertEquals(2, ((ListView) activity.findViewById(R.id.lvSimple)).getCount());
		assertEquals("Name 1", ((TextView) row(1).findViewById(R.id.tvText)).getText().toString());
		assertEquals("+15550111", ((TextView) row(1).findViewById(R.id.tvNumber)).getText().toString());
		// The activity holds the very instance that launch bound.
		assertSame(service, activity.myService);
	}

	@Test
	public void toggleSavesAndStartsOrStopsTheService() {
		prefs.edit().putBoolean(MainActivity.KEY_Switch, false).commit();
		launch();
		View toggle = activity.findViewById(R.id.monitored_switch);
		// Each click saves the switch, flips the listener and starts or stops the service.
		toggle.performClick();
		assertTrue(prefs.getBoolean(MainActivity.KEY_Switch, false));
		assertTrue(service.phoneListener.isActive);
		assertEquals(CallBackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		toggle.performClick();
		assertFalse(prefs.getBoolean(MainActivity.KEY_Switch, true));
		assertFalse(service.phoneListener.isActive);
		assertEquals(CallBackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void pickedContactWithOneNumberIsAddedAndSaved() {
		launch();
		pickContact(5);
		// Contact 5's "+1 555 0100" is saved without spaces, with the name and data id 50 from its
		// row.
		assertSavedNumbers("+15550100");
		assertEquals("Ann", prefs.getString("name_0", null));
		assertEquals("50", prefs.getString("number_id_0", null));
	}

	@Test
	public void pickedContactWithSeveralNumbersAddsTheCheckedOnes() {
		launch();
		pickContact(6);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Checking items 0 and 2 of Dan's three numbers saves those two in list order and skips
		// the middle one.
		shadowOf(choice).clickOnItem(0);
		shadowOf(choice).clickOnItem(2);
		clickOk(choice);
		assertSavedNumbers("+15550160", "+15550162");
	}

	@Test
	public void listedNumberOrOneOverTheLimitIsNotAdded() {
		launch("+15550100");
		pickContact(5);
		// Contact 5's number equals the listed one once its spaces are gone, so it is refused as a
		// duplicate.
		assertEquals(app.getString(R.string.double_number_title), latestAlertTitle());
		assertSavedNumbers("+15550100");
		pickContact(6);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(0);
		shadowOf(choice).clickOnItem(1);
		// One listed plus two checked makes three, above the two that the full-list test shows as
		// the limit, so neither is added even though one would fit.
		clickOk(choice);
		assertEquals(app.getString(R.string.number_limit_title), latestAlertTitle());
		assertSavedNumbers("+15550100");
	}

	@Test
	public void pickBeforeTheServiceIsBoundIsReportedAndStopReleasesTheBinding() {
		// The binding never connects, so the activity has no service when the picked contact comes
		// back; stopping still unbinds its one connection.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, CallBackService.class));
		launch();
		pickContact(5);
		assertEquals("Could not add the contact.", ShadowToast.getTextOfLatestToast());
		controller.stop();
		assertEquals(Arrays.asList(activity.sConn), shadowOf(app).getUnboundServiceConnections());
	}

	@Test
	public void fullListShowsTheLimitMessageWhoseButtonOpensThePaidApp() {
		launch("+15550100", "+15550111");
		clickButton(3);
		// With two numbers the list is full: no picker starts, and the limit alert's OK leads to
		// the paid app's store page.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(app.getString(R.string.number_limit_title), latestAlertTitle());
		// Each attempt reopens the alert, since the previous OK click closed it.
		assertStorePageOpens(() -> {
			clickButton(3);
			clickOk(ShadowAlertDialog.getLatestAlertDialog());
		}, "com.welnerex.forcallback");
	}

	@Test
	public void deleteButtonRemovesItsNumber() {
		launch("+15550100", "+15550111");
		row(0).findViewById(R.id.delete_btn).performClick();
		// The remaining number moves up to index 0 in both places.
		assertSavedNumbers("+15550111");
	}

	@Test
	public void delayPickerSavesOnOkAndKeepsOnCancel() {
		prefs.edit().putInt("timeValue", 3).commit();
		launch("+15550100");
		TextView time = activity.findViewById(R.id.time);
		time.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		NumberPicker numberPicker = picker.findViewById(R.id.numberPicker1);
		assertEquals(3, numberPicker.getValue());
		numberPicker.setValue(9);
		// button1 saves the value to the field, the preferences and the listener.
		picker.findViewById(R.id.button1).performClick();
		assertEquals("9", time.getText().toString());
		assertEquals(9, prefs.getInt("timeValue", 0));
		assertEquals(9, service.phoneListener.timeValue);
		time.performClick();
		picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(20);
		// button2 closes the dialog and drops 20 everywhere.
		picker.findViewById(R.id.button2).performClick();
		assertFalse(picker.isShowing());
		assertEquals("9", time.getText().toString());
		assertEquals(9, prefs.getInt("timeValue", 0));
	}

	@Test
	public void rateButtonOpensTheFreeAppsStorePage() {
		launch();
		assertStorePageOpens(() -> clickButton(4), "com.welnerex.forcallback_free");
	}

	@Test
	public void interstitialIsRequestedWithTheLocationAndShownOnPause() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(51.25);
		location.setLongitude(-0.5);
		location.setTime(System.currentTimeMillis());
		// LocationServices here takes the newest last-known location of the enabled providers,
		// which is this GPS fix, and the ad request carries it into the Ads log.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		launch();
		assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.contains("location=Location[gps 51.25"));
		// Launch loads one interstitial and shows nothing yet.
		assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
		controller.pause();
		// Pausing shows the loaded ad under the full-screen ad unit id.
		assertEquals("show " + app.getString(R.string.ADMOB_FullScreen_ID), ShadowLog.getLogsForTag("Ads").get(1).msg);
	}
}
