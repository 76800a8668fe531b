package com.soltevio.myshare.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** A guest account made by the app on the stand-in server is found there by the app's login. */
@RunWith(RobolectricTestRunner.class)
public class UserServerTest {

	@Before
	public void startServer() throws Exception {
		// also sets myshare.server, which PlatformAPI reads when it loads
		StandInServer.start(0);
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void guestRegisteredOnServerLogsIn() {
		User user = User.getInstance(RuntimeEnvironment.getApplication());
		assertNull(user.register("", "", "", "", "anonymous"));
		assertEquals("游客", user.getNickName());

		// a guest's user name and password are its user id
		String id = user.getUserID();
		assertNull(user.login(id, id));
		assertEquals(id, user.getUserID());
		assertEquals("密码输入错误", user.login(id, "wrong"));
	}
}
