/*
 * Drives BrickActivity through the JSON commands the native layer sends to MxPlayGameMultiListener
 * and checks three outcomes: the reply string returned at once, the messages recorded in natives,
 * and the sign-in, score and achievement state kept in memory by GoogleSignIn and Games. Each test
 * starts from the base class's fresh activity with those records emptied, and most call signIn
 * first, because the Games clients act only for the email that is signed in. Screens are checked
 * by reading the next started-for-result intent and answering it with receiveResult, then idle, so
 * that posted work runs before the assertions.
 */
package com.evvolia.brick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.WindowManager;

import com.evvolia.util.ShadowNativeMethods;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayGamesTest extends BrickTestBase {
	/**
	 * Compared as whole strings, so key order and quoting must match exactly; ret_code 0 marks a
	 * sign-in that worked and 1 one that failed or found no account.
	 */
	static final String LOGIN_OK = "{\"command\":\"googlelogin\",\"ret_code\":\"0\"}";
	static final String LOGIN_FAIL = "{\"command\":\"googlelogin\",\"ret_code\":\"1\"}";
	static final String LOGOUT_OK = "{\"command\":\"googlelogout\",\"ret_code\":\"0\"}";

	@Test
	public void googleloginOpensSignInAndTellsNative() {
		// The command answers an empty object at once; the login outcome reaches native only after
		// the sign-in screen returns a result.
		assertEquals("{}", send("{\"command\":\"googlelogin\"}"));
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.intent.getAction());

		// A result carrying the email in EXTRA_ACCOUNT is what GoogleSignIn accepts as a completed
		// sign-in.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
				new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, EMAIL));
		idle();
		assertEquals(Collections.singletonList(LOGIN_OK), natives);
		assertTrue(listener.isSignedIn());
	}

	@Test
	public void onResumeSignsInSilently() {
		// With nobody signed in, the silent sign-in on resume fails, and the failure reaches
		// native as LOGIN_FAIL.
		controller.pause().resume();
		idle();
		assertEquals(Collections.singletonList(LOGIN_FAIL), natives);

		signIn(EMAIL);
		// signIn cleared natives, so the one message expected here comes from the new activity
		// finding the remembered account without any screen.
		Robolectric.buildActivity(BrickActivity.class).setup();
		idle();
		assertEquals(Collections.singletonList(LOGIN_OK), natives);
	}

	@Test
	public void googlelogoutSignsOut() {
		signIn(EMAIL);
		send("{\"command\":\"googlelogout\"}");
		// Order matters: the logout reply comes first, then a LOGIN_FAIL.
		assertEquals(Arrays.asList(LOGOUT_OK, LOGIN_FAIL), natives);
		assertNull(GoogleSignIn.getLastSignedInAccount(activity));
	}

	@Test
	public void googleleaderboardShowsBoardsAndLogsOutOnReconnectResult() {
		signIn(EMAIL);
		send("{\"command\":\"googleleaderboard\"}");
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LeaderboardsClient.ACTION_VIEW_LEADERBOARDS, screen.intent.getAction());
		assertEquals(MxPlayGameMultiListener.RC_UNUSED, screen.requestCode);

		// Result code 10001 with no data is the reconnect-required answer from the leaderboard
		// screen, and it must sign the player out.
		shadowOf(activity).receiveResult(screen.intent, 10001, null);
		idle();
		// Only the first message is checked, so the logout reply must come before anything else
		// sent to native.
		assertEquals(LOGOUT_OK, natives.get(0));
		assertFalse(listener.isSignedIn());
	}

	@Test
	public void changeleaderboardSubmitsToEachBoard() {
		signIn(EMAIL);
		// Each numbered command goes to its own board; the second board1 score, 900, is below 1500
		// and Games keeps the maximum, so 1500 stays.
		send("{\"command\":\"changeleaderboard1\",\"value\":1500}");
		send("{\"command\":\"changeleaderboard2\",\"value\":7}");
		send("{\"command\":\"changeleaderboard3\",\"value\":42}");
		send("{\"command\":\"changeleaderboard1\",\"value\":900}");

		Map<String, Long> expected = new HashMap<String, Long>();
		expected.put(activity.getString(R.string.leaderboard_single_survival_point), 1500L);
		expected.put(activity.getString(R.string.leaderboard_multi_win_point), 7L);
		expected.put(activity.getString(R.string.leaderboard_single_stage_point), 42L);
		assertEquals(expected, Games.scores.get(EMAIL));
	}

	@Test
	public void googleachivementShowsAchievements() {
		signIn(EMAIL);
		send("{\"command\":\"googleachivement\"}");
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AchievementsClient.ACTION_VIEW_ACHIEVEMENTS, screen.intent.getAction());
		assertEquals(MxPlayGameMultiListener.RC_UNUSED, screen.requestCode);
	}

	@Test
	public void unlockachivementUnlocksThatKindOnly() {
		signIn(EMAIL);
		// The value names a string resource: achievement_multi_win_3 resolves and is unlocked,
		// achievement_unknown has none and must be dropped, leaving a set of one.
		send("{\"command\":\"unlockachivement\",\"value\":\"achievement_multi_win_3\",\"subvalue\":1}");
		send("{\"command\":\"unlockachivement\",\"value\":\"achievement_unknown\",\"subvalue\":1}");
		assertEquals(Collections.singleton(activity.getString(R.string.achievement_multi_win_3)), Games.unlocked.get(EMAIL));
	}

	@Test
	public void changejavadataIsStoredAndChecked() throws Exception {
		// The flag is set before the command so the test can see changejavadata read the
		// cloud-reset state from native into b_cloudReset.
		ShadowNativeMethods.cloudReset = true;
		send("{\"command\":\"changejavadata\",\"value\":\"stage=12;coins=300\"}");
		assertTrue(listener.b_cloudReset);

		// The message nests JSON twice: ret_msg holds a JSON string whose value field is again a
		// JSON string carrying the saved data.
		listener.checkSaveData();
		JSONObject envelope = new JSONObject(natives.get(0));
		assertEquals("onsetdata", envelope.getString("command"));
		JSONObject setData = new JSONObject(envelope.getString("ret_msg"));
		assertEquals("checksavedata", setData.getString("setdatacom"));
		assertEquals("stage=12;coins=300", new JSONObject(setData.getString("value")).getString("data"));
	}

	@Test
	public void onErrorTellsNative() {
		// Native gets ret_code 50001 rather than the 8 passed in, with the message text kept.
		listener.onError(8, "Play Games unavailable");
		assertEquals(Collections.singletonList(
				"{\"command\":\"onerror\",\"ret_code\":\"50001\",\"ret_msg\":\"Play Games unavailable\"}"), natives);
	}

	@Test
	public void keepScreenOnUntilStop() {
		listener.keepScreenOn();
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Masking with the flag tests that bit alone, whatever other window flags are set.
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
		controller.pause().stop();
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
	}

	@Test
	public void malformedRequestsAnswerError() {
		// Unparseable text and JSON without a command get the 50001 reply; sendmessage with no
		// payload and changeleaderboard1 with no value still reply {} and send nothing to native.
		assertEquals("{\"ret_code\":\"50001\"}", send("not json"));
		assertEquals("{\"ret_code\":\"50001\"}", send("{\"value\":3}"));
		assertEquals("{}", send("{\"command\":\"sendmessage\"}"));
		assertEquals("{}", send("{\"command\":\"changeleaderboard1\"}"));
		assertTrue(natives.isEmpty());
	}

	@Test
	public void signInErrorPaths() {
		// Cancelled sign-in: native hears of it and the player sees why.
		send("{\"command\":\"googlelogin\"}");
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled result with no data makes GoogleSignIn fail with its cancel status, whose
		// text must appear in the dialog.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(Collections.singletonList(LOGIN_FAIL), natives);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Sign-in cancelled"));

		// Offline: the player is told, and neither sign-in nor native message happens.
		natives.clear();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline; the check must come before the
		// sign-in screen is started.
		shadowOf(cm).setActiveNetworkInfo(null);
		send("{\"command\":\"googlelogin\"}");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(activity.getString(R.string.network_offline), ShadowToast.getTextOfLatestToast());
		assertTrue(natives.isEmpty());
	}

	@Test
	public void screensFailWithDialogOnceSignedOutElsewhere() {
		signIn(EMAIL);
		// Signing out through a separate client leaves the activity unaware, so both screen
		// commands reach the Games clients, which fail with sign-in required.
		GoogleSignIn.getClient(activity, null).signOut();
		List<String> commands = Arrays.asList("googleleaderboard", "googleachivement");
		int[] details = { R.string.leaderboards_exception, R.string.achievements_exception };
		for (int i = 0; i < commands.size(); i++) {
			send("{\"command\":\"" + commands.get(i) + "\"}");
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
			String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			// SIGN_IN_REQUIRED is 4 in Play services, so the dialog must start with the screen's
			// own error string followed by " (status 4".
			assertTrue(shown, shown.startsWith(activity.getString(details[i]) + " (status 4"));
		}
	}
}
