// Stand-in for the leaderboard service's score submission callback.
package com.scoreloop.client.android.ui;

public interface OnScoreSubmitObserver {
	/** Called once a score was handled; status 0 means submitted. */
	void onScoreSubmit(int status, Exception error);
}
