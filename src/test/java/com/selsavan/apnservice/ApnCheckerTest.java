/*
 * Drives the APN checker state machine through the IApnService binder. start() boots the app with
 * a given APN, takes the service from APNServiceHelper, and waits for the checker's first checks.
 * status() joins the machine's status and the SIM status. The tests then change the APN, airplane
 * mode, the SIM and Wi-Fi, force a radio reboot, and send activation broadcasts. They check the
 * pair, receiver registration, completion broadcasts and the web activity started.
 */
package com.selsavan.apnservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.selsavan.Phone;
import com.selsavan.activities.ActivityWebview;
import com.selsavan.apnservice.apnchecker.ApnCheckerStateMachine;
import com.selsavan.utils.APNServiceHelper;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.EncryptDecrypt;
import com.selsavan.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ApnCheckerTest {

	private Phone phone;
	private IApnService service;

	/** The app started on a ready SIM with mobile data on the given APN; the checker has started. */
	private String start(String apn) throws Exception {
		phone = new Phone().quiet();
		phone.step("sim ready operator=310410 iccid=89014100000000000011 imsi=310410123456789 number=+12065550100 imei=353918050123456");
		phone.step("network mobile");
		phone.step("apn " + apn);
		phone.step("grant android.permission.READ_PHONE_STATE android.permission.READ_SMS android.permission.ACCESS_COARSE_LOCATION");
		phone.start();
		phone.step("wait 500");
		while (phone.openDialog() != null) phone.step("dialog positive");
		service = APNServiceHelper.GetAPNService(phone.app);
		// The wait runs the checker's delayed work, and the screen dump it returns is what the
		// tests search.
		return phone.step("wait 4500");
	}

	/** The checker's status and the SIM status derived from it. */
	private String status() throws Exception {
		return service.getStateMachineStatus() + "/" + service.getStatus();
	}

	@Test
	public void followsTheApnTheAirplaneModeAndTheSim() throws Exception {
		assertTrue(start("lwaactivate").contains("[button_monthly_plan_activation] Activate"));
		assertEquals("0/" + ActivationListenerService.SIM_ACTIVATION_REQUIRED, status());
		phone.step("apn none");
		assertTrue(phone.step("apn broadband").contains("[textviewDataPlanName]"));
		assertEquals("1/" + ActivationListenerService.SIM_ACTIVATED, status());
		assertTrue(phone.step("airplane on").contains("[textviewDataPlanName]"));
		assertEquals("8/" + ActivationListenerService.SIM_AIRPLANE_MODE_ON, status());
		phone.step("airplane off");
		// After airplane mode goes off, queued work must run before the activated pair returns.
		// The SIM removal below is given the same wait.
		phone.step("wait 1000");
		assertEquals("1/" + ActivationListenerService.SIM_ACTIVATED, status());
		phone.step("sim absent");
		phone.step("wait 1000");
		assertEquals("3/" + ActivationListenerService.SIM_NOT_PRESENT, status());
	}

	/** Wi-Fi comes and goes on the activation APN: the state it settles in stays. */
	@Test
	public void theActivationApnStaysActiveAfterAWifiRoundTrip() throws Exception {
		start("lwaactivate");
		phone.step("network wifi Home");
		phone.step("apn lwaactivate");
		phone.step("network mobile");
		phone.step("apn lwaactivate");
		// The current state object is taken right after the round trip. Twelve seconds later it
		// must be the same object, so no timer moves the machine on.
		Object active = ReflectionHelpers.getField(ApnCheckerStateMachine.instance, "currentState");
		phone.step("wait 12000");
		assertSame(active, ReflectionHelpers.getField(ApnCheckerStateMachine.instance, "currentState"));
	}

	/** A refresh through the binder leaves one checker listening. */
	@Test
	public void refreshLeavesOneCheckerListening() throws Exception {
		start("broadband");
		service.forceRefresh();
		phone.step("wait 5000");
		int checkers = 0;
		// Only receivers that are the state machine itself are counted. A refresh must leave
		// exactly one registered.
		for (ShadowApplication.Wrapper w : shadowOf(phone.app).getRegisteredReceivers())
			if (w.getBroadcastReceiver() instanceof ApnCheckerStateMachine) checkers++;
		assertEquals(1, checkers);
		assertEquals("1/" + ActivationListenerService.SIM_ACTIVATED, status());
	}

	@Test
	public void radioRestartReportsTheRadioAndTheApnsReset() throws Exception {
		start("broadband");
		final List<String> done = new ArrayList<>();
		IntentFilter f = new IntentFilter("com.selsavan.statemachine.rebootradio.completed");
		f.addAction("com.selsavan.statemachine.resetapn.completed");
		// One receiver listens for both completion actions and records each action it sees.
		phone.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				done.add(i.getAction());
			}
		}, f);
		phone.step("broadcast com.selsavan.statemachine.force.rebootradio");
		// Idling the main looper advances its clock 14 seconds. Both the radio and the APN reset
		// must finish within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertEquals(2, done.size());
		assertEquals("1/" + ActivationListenerService.SIM_ACTIVATED, status());
	}

	@Test
	public void everyRouteOpensTheWebFlowWithTheUrlEncrypted() throws Exception {
		start("lwaactivate");
		PreferencesUtils.setActivationPlan(phone.app, ActivationUtils.ActivationPlan.GoPhonePrepaidPlan);
		// Each start action, sent with a plan, must open ActivityWebview with the plan extra. Its
		// url extra must decrypt to the activation URL for that plan, and the machine status must
		// become 5.
		for (String action : new String[] {ActivationStateReceiver.ACTION_ACTIVATION_STARTED, ActivationStateReceiver.ACTION_ACTIVATION_NOW_STARTED}) {
			Intent i = new Intent(phone.app, ActivationStateReceiver.class).setAction(action);
			phone.app.sendBroadcast(i.putExtra("plan", ActivationUtils.ActivationPlan.GoPhonePrepaidPlan));
			phone.step("wait 100");
			Intent web = phone.activity().getIntent();
			assertEquals(ActivityWebview.class.getName(), web.getComponent().getClassName());
			assertEquals(ActivationUtils.buildActivationURL(phone.app, ActivationUtils.ActivationPlan.GoPhonePrepaidPlan),
					new EncryptDecrypt().decrypt(web.getStringExtra("url")));
			assertEquals(ActivationUtils.ActivationPlan.GoPhonePrepaidPlan, web.getSerializableExtra("plan"));
			assertEquals(5, service.getStateMachineStatus());
		}
		// The cancel button leaves the web flow before the next route is tried.
		phone.step("tap Button_Cancel_Activation");
		// The widget's or the notification's Activate: no plan chosen, the EAP pages lead to Done
		phone.app.sendBroadcast(new Intent(phone.app, ActivationStateReceiver.class).setAction(ActivationStateReceiver.ACTION_ACTIVATION_STARTED));
		phone.step("wait 100");
		phone.step("page https://x/easyactivate/eap.html");
		// The pages load as the EAP page and then the confirmation page, and the confirmation page
		// shows the Done button.
		assertTrue(phone.step("page https://x/easyactivate/confirmation.html").contains("[Button_Activation_Done] Done"));
		phone.app.sendBroadcast(new Intent(phone.app, ActivationStateReceiver.class).setAction(ActivationStateReceiver.ACTION_ACTIVATION_CANCELED));
		phone.step("wait 100");
		// The canceled broadcast returns the machine status to 0.
		assertEquals(0, service.getStateMachineStatus());
	}
}
