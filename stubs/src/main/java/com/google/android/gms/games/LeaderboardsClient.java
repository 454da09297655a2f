/* Stand-in for Play Games' leaderboards client (the game server is not here); see Games. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;

public class LeaderboardsClient {
	public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
	private final GoogleSignInAccount account;

	LeaderboardsClient(GoogleSignInAccount account) {
		this.account = account;
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		if (!Games.isSignedIn(account)) {
			return Games.signInRequired();
		}
		return Tasks.forResult(new Intent(ACTION_VIEW_LEADERBOARDS));
	}

	public void submitScore(String leaderboardId, long score) {
		if (Games.isSignedIn(account)) {
			// Always keeps the highest score per board; real Play Games boards can be set so lower
			// scores rank better.
			Games.scores.computeIfAbsent(account.getEmail(), k -> new HashMap<String, Long>())
					.merge(leaderboardId, score, Math::max);
		}
	}
}
