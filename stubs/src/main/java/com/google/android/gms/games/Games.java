/*
 * Stand-in for Play Games (the game server is not here). It keeps, per account email, the best
 * score submitted to each leaderboard and the achievements unlocked. Its clients work for their
 * account while it stays signed in, and fail with sign-in required once it is not.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class Games {
	public static final Map<String, Map<String, Long>> scores = new HashMap<String, Map<String, Long>>();
	public static final Map<String, Set<String>> unlocked = new HashMap<String, Set<String>>();

	public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
		return new AchievementsClient(account);
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
		return new LeaderboardsClient(account);
	}

	static boolean isSignedIn(GoogleSignInAccount account) {
		GoogleSignInAccount current = GoogleSignIn.getLastSignedInAccount(null);
		return current != null && current.getEmail().equals(account.getEmail());
	}

	static <T> Task<T> signInRequired() {
		return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign-in required")));
	}
}
