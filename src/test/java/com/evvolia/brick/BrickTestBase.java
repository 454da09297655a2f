package com.evvolia.brick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvolia.util.ShadowNativeMethods;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Starts BrickActivity as the program does, with the stand-ins emptied; helpers for the native side. */
@RunWith(RobolectricTestRunner.class)
public abstract class BrickTestBase {
	static final String EMAIL = "ann@example.com";
	ActivityController<BrickActivity> controller;
	BrickActivity activity;
	MxPlayGameMultiListener listener;
	final List<String> natives = ShadowNativeMethods.messages;

	@Before
	public void startBrickActivity() {
		natives.clear();
		ShadowNativeMethods.cloudReset = false;
		Games.scores.clear();
		Games.unlocked.clear();
		GoogleSignIn.getClient(null, null).signOut();
		controller = Robolectric.buildActivity(BrickActivity.class).setup();
		activity = controller.get();
		listener = BrickActivity.listener;
		idle();
		natives.clear();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends a command as the native layer does and runs what it posted. */
	String send(String json) {
		String reply = listener.mxPlayGameMessage(json);
		idle();
		return reply;
	}

	/** The player signs in as email on the sign-in screen that googlelogin opens. */
	void signIn(String email) {
		send("{\"command\":\"googlelogin\"}");
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, email));
		idle();
		assertEquals("{\"command\":\"googlelogin\",\"ret_code\":\"0\"}", natives.get(natives.size() - 1));
		natives.clear();
	}
}
