/* Stand-in for a Play Games achievement (the game server is not here): all are of the standard type. */
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int TYPE_STANDARD = 0;

	public int getType() {
		return TYPE_STANDARD;
	}
}
