/* Stand-in for Play Games' achievements client (the game server is not here); see Games. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class AchievementsClient {
	public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
	private final GoogleSignInAccount account;

	AchievementsClient(GoogleSignInAccount account) {
		this.account = account;
	}

	public Task<Intent> getAchievementsIntent() {
		if (!Games.isSignedIn(account)) {
			return Games.signInRequired();
		}
		return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS));
	}

	public void unlock(String id) {
		if (Games.isSignedIn(account)) {
			Games.unlocked.computeIfAbsent(account.getEmail(), k -> new LinkedHashSet<String>()).add(id);
		}
	}

	/** The achievements this account has unlocked. */
	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
		if (!Games.isSignedIn(account)) {
			return Games.signInRequired();
		}
		// Builds one blank standard achievement per unlocked id; the real load lists every
		// achievement of the game, locked ones too, with their ids and states.
		List<Achievement> list = new ArrayList<Achievement>();
		int count = Games.unlocked.getOrDefault(account.getEmail(), Collections.<String>emptySet()).size();
		for (int i = 0; i < count; i++) {
			list.add(new Achievement());
		}
		return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(list)));
	}
}
