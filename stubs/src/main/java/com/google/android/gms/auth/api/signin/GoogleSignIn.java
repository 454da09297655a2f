/*
 * Stand-in for Google Sign-In (the sign-in service is not here). It keeps one signed-in account in
 * memory. The sign-in screen is an intent that whoever runs the app answers: a result whose extra
 * EXTRA_ACCOUNT names an email signs that account in; any other result is a cancelled sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
	public static final String EXTRA_ACCOUNT = "account";
	static final int SIGN_IN_CANCELLED = 12501;

	static GoogleSignInAccount signedIn = null;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return signedIn;
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
		if (email == null) {
			return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign-in cancelled")));
		}
		signedIn = new GoogleSignInAccount(email);
		return Tasks.forResult(signedIn);
	}
}
