/*
 * Launch routing tests that also serve as a runner printing each screen the app passes. setUp
 * starts StandInServer, marks the install as freshly updated and logs out. next idles the main
 * looper past the splash delay, builds the activity named in the last started intent from that
 * intent, and prints it through show. print walks the visible view tree and prints its text. next
 * and show are package-visible, so AccountTest walks and prints screens the same way.
 */
package com.soltevio.myshare;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soltevio.myshare.database.User;
import com.soltevio.myshare.register.UserLogin;
import com.soltevio.myshare.ui.GuideActivity;
import com.soltevio.myshare.ui.MainActivity;
import com.soltevio.myshare.ui.SplashActivity;
import com.soltevio.myshare.utils.Conf;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Starts the app from its launcher screen in Robolectric against the stand-in server and prints
 * each screen it passes: `mvn -B -q test -Dtest=Start`. Also the launch routing test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		StandInServer.start(0);
		mApp = RuntimeEnvironment.getApplication();
		// a fresh install: the package's update time differs from the one the app saved
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).lastUpdateTime = System.currentTimeMillis();
		User.getInstance(mApp).logout();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	@Test
	public void firstLaunchShowsGuideThenLogin() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash);
		Activity guide = next(splash);
		assertTrue(guide instanceof GuideActivity);

		((ViewPager) guide.findViewById(R.id.guide_pager)).setCurrentItem(2);
		// The pager is first moved to page 2, then the start button is clicked.
		guide.findViewById(R.id.guide_start).performClick();
		// The guide's result is handed back by hand, and the splash screen must then open the
		// login screen.
		shadowOf(splash).receiveResult(guide.getIntent(), shadowOf(guide).getResultCode(), null);
		assertTrue(next(splash) instanceof UserLogin);
	}

	@Test
	public void loggedInUserGoesToMain() {
		// A registered guest with the first-launch flag cleared must skip both the guide and the
		// login screen.
		assertNull(User.getInstance(mApp).register("", "", "", "", "anonymous"));
		Conf.getInstance(mApp).setIsFirstLaunch(false);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(next(splash) instanceof MainActivity);
		// The splash screen finishes itself, so Back does not return to it.
		assertTrue(splash.isFinishing());
	}

	/** Lets the splash delay pass, then opens and prints the screen the activity started. */
	static Activity next(Activity from) {
		// Robolectric's looper advances 1600 ms of scheduled time at once, so the test does not
		// really wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		// Takes the oldest unread started intent; when nothing was started it is null, and the
		// next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Activity to;
		try {
			// Building the activity with the same intent gives it any extras the caller put there.
			to = (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			// A class named in the intent that cannot be loaded fails the test instead of being
			// skipped.
			throw new AssertionError(e);
		}
		show(to);
		return to;
	}

	static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Hidden views and their whole subtrees are skipped, so only what the user sees is
		// printed.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText prints its hint in brackets; e.g. an empty field with hint Phone
			// prints [Phone].
			String shown = text.getText().length() == 0 && view instanceof EditText ? "[" + text.getHint() + "]" : text.getText().toString();
			// Empty text is not printed, so blank labels leave no line.
			if (shown.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
			}
		} else if (view instanceof ViewGroup) {
			// Only ViewGroups are descended; a TextView's own children, if any, are not visited.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
