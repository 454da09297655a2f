/*
 * Stand-in for Google Sign-In's account (the sign-in service is not here): the account a player
 * chose on the sign-in screen, named by its email.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String email;

	GoogleSignInAccount(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}
}
