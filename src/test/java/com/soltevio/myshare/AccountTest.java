/*
 * Drives each account flow through the app's own screens in Robolectric: trial guest, SMS
 * registration then login, password reset, guest phone binding, profile edits and logout. Each
 * test starts StandInServer and logs out the singleton User, and it clears the first-launch flag
 * so the splash screen does not route to the guide. Screens are followed with Start.next, and a
 * finished screen's result is handed back to its caller with receiveResult. The app does its
 * network work off the main thread, so await polls a condition while running the main looper.
 */
package com.soltevio.myshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.soltevio.myshare.database.User;
import com.soltevio.myshare.register.BindPhone;
import com.soltevio.myshare.register.ResetPassword;
import com.soltevio.myshare.register.UserLogin;
import com.soltevio.myshare.register.UserRegister;
import com.soltevio.myshare.ui.MainActivity;
import com.soltevio.myshare.ui.SplashActivity;
import com.soltevio.myshare.ui.UserActivity;
import com.soltevio.myshare.utils.Conf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The account jobs, each from the screen the user takes, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final String MOBILE = "13800138000";

	private Context mApp;
	private User mUser;

	@Before
	public void setUp() throws Exception {
		StandInServer.start(0);
		mApp = RuntimeEnvironment.getApplication();
		mUser = User.getInstance(mApp);
		// Logging out first leaves no user from an earlier test in the shared User instance.
		mUser.logout();
		// With the flag set, the splash screen would take the first-launch route to the guide, as
		// Start.firstLaunchShowsGuideThenLogin shows.
		Conf.getInstance(mApp).setIsFirstLaunch(false);
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	@Test
	public void trialMakesGuestOnServerAndOpensMain() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click(splash, R.id.splash_trial);
		// The guest is created on the server in the background, so the test waits until the splash
		// screen has started its next activity.
		await(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertTrue(Start.next(splash) instanceof MainActivity);
		assertEquals("游客", mUser.getNickName());
		// a guest's user name and password are its user id
		assertNull(mUser.login(mUser.getUserID(), mUser.getUserID()));
	}

	@Test
	public void registerWithSmsCodeThenLogIn() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click(splash, R.id.splash_register);
		Activity register = Start.next(splash);
		assertTrue(register instanceof UserRegister);
		type(register, R.id.register_phone, MOBILE);
		type(register, R.id.register_passwd, "secret1");
		click(register, R.id.register_btn_getcode);
		// The code is read back from StandInServer, so the test does not have to know it in
		// advance.
		await(() -> StandInServer.smsCode(MOBILE) != null);

		// A wrong code must keep the screen open and show the error in info_msg.
		type(register, R.id.register_code, "wrong");
		click(register, R.id.register_submit);
		await(() -> text(register, R.id.info_msg).equals("验证码输入错误"));
		type(register, R.id.register_code, StandInServer.smsCode(MOBILE));
		click(register, R.id.register_submit);
		await(register::isFinishing);
		// Robolectric does not route a finished activity's result to its caller, so the register
		// screen's result is passed to the splash screen, which then starts the login screen.
		shadowOf(splash).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), null);

		Activity login = Start.next(splash);
		assertTrue(login instanceof UserLogin);
		type(login, R.id.login_name, MOBILE);
		type(login, R.id.login_passwd, "secret2");
		click(login, R.id.login_submit);
		// The wrong password must show the message User gives for error code 31047.
		await(() -> text(login, R.id.info_msg).equals(mUser.getErrorMsg("31047")));
		type(login, R.id.login_passwd, "secret1");
		click(login, R.id.login_submit);
		await(login::isFinishing);
		shadowOf(splash).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		assertTrue(Start.next(splash) instanceof MainActivity);
		// The number was registered as the nickname, so after login the nickname is the phone
		// number.
		assertEquals(MOBILE, mUser.getNickName());
	}

	@Test
	public void resetPasswordWithSmsCode() throws Exception {
		// The user is registered directly through User because only the reset flow is under test;
		// the assert requires a null result from the call.
		assertNull(mUser.register(MOBILE, "secret1", "", MOBILE, "register"));
		mUser.logout();
		Activity login = Robolectric.buildActivity(UserLogin.class).setup().get();
		click(login, R.id.login_forget);
		Activity reset = Start.next(login);
		assertTrue(reset instanceof ResetPassword);
		type(reset, R.id.resetpassword_phone, MOBILE);
		type(reset, R.id.resetpassword_passwd, "secret2");
		click(reset, R.id.resetpassword_btn_getcode);
		await(() -> StandInServer.smsCode(MOBILE) != null);
		type(reset, R.id.resetpassword_code, StandInServer.smsCode(MOBILE));
		click(reset, R.id.resetpassword_reset);
		await(reset::isFinishing);
		// RESULT_OK alone is not enough: the login with the new password proves that the server
		// changed it.
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		assertNull(mUser.login(MOBILE, "secret2"));
	}

	@Test
	public void guestBindsPhoneWithPassword() throws Exception {
		// An anonymous registration gives the profile screen a logged-in guest.
		assertNull(mUser.register("", "", "", "", "anonymous"));
		Activity profile = openProfile();
		click(profile, R.id.user_bindphone);
		Activity bind = Start.next(profile);
		assertTrue(bind instanceof BindPhone);
		// The bind screen must show its guest block, anonybindphone.
		assertTrue(bind.findViewById(R.id.anonybindphone).isShown());
		type(bind, R.id.register_phone, MOBILE);
		type(bind, R.id.register_passwd, "secret1");
		click(bind, R.id.bind_btn_getcode);
		await(() -> StandInServer.smsCode(MOBILE) != null);
		type(bind, R.id.register_code, StandInServer.smsCode(MOBILE));
		click(bind, R.id.bind_submit);
		await(bind::isFinishing);
		shadowOf(profile).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), null);
		// After binding, the profile row shows the bound number in place of its label.
		assertEquals(MOBILE, text(profile, R.id.user_bindphone));
		assertNull(mUser.login(MOBILE, "secret1"));
	}

	@Test
	public void profileNicknameAndIconReachServer() throws Exception {
		assertNull(mUser.register(MOBILE, "secret1", "", MOBILE, "register"));
		Activity profile = openProfile();
		type(profile, R.id.user_nickname, "小明");
		click(profile, R.id.user_save);
		await(() -> "小明".equals(mUser.getNickName()));

		File icon = new File(mApp.getFilesDir(), "me.png");
		FileOutputStream out = new FileOutputStream(icon);
		// A few bytes are enough, because only the upload to the server is checked, not the
		// picture.
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		out.close();
		click(profile, R.id.user_icon);
		// Answers the picker that the icon click started with the file's URI, as a gallery would.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(icon)));
		// The icon changes to a URL containing usericon once the upload has finished.
		await(() -> mUser.getUserIcon().contains("usericon"));
		String url = mUser.getUserIcon();

		// Logging out and back in reloads the profile, so matching values show that both the
		// nickname and the icon were stored on the server.
		mUser.logout();
		assertNull(mUser.login(MOBILE, "secret1"));
		assertEquals("小明", mUser.getNickName());
		assertEquals(url, mUser.getUserIcon());
	}

	@Test
	public void logoutClearsUserAndOpensSplash() throws Exception {
		assertNull(mUser.register("", "", "", "", "anonymous"));
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.main_tab_setting);
		click(main, R.id.setting_logout);
		// Confirms the logout dialog; idle then runs the work the confirmation queued.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Logout must start the splash screen and clear both the login state and the user id.
		assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(mUser.isLogin());
		assertNull(mUser.getUserID());
	}

	/** Main screen, setting tab, user row: the profile of a logged-in user. */
	private Activity openProfile() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.main_tab_setting);
		click(main, R.id.setting_usermanage);
		Activity profile = Start.next(main);
		assertTrue(profile instanceof UserActivity);
		return profile;
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.requestFocus();
		view.performClick();
		// Runs the main-thread work the click queued, so its effects are in place before the next
		// step.
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs every task due now on the main looper without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the app's background work has made the condition true. */
	private static void await(Callable<Boolean> done) throws Exception {
		// Up to 200 tries 50 ms apart, about 10 seconds, before the final assert reports failure.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		// Checks the condition again after the loop, so a timeout fails the test here.
		assertTrue(done.call());
	}
}
