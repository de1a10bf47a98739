// Stand-in for the leaderboard service's manager: keeps scores in memory, submits nothing.
package com.scoreloop.client.android.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ScoreloopManagerSingleton {
	/** Status reported for a submitted score. */
	static final int STATUS_SUBMITTED = 0;

	private static ScoreloopManagerSingleton instance;

	private final List<Double> scores = new ArrayList<>();
	private OnScoreSubmitObserver observer;

	private ScoreloopManagerSingleton() {
	}

	/** Returns the single manager instance. */
	public static synchronized ScoreloopManagerSingleton get() {
		if (instance == null) {
			instance = new ScoreloopManagerSingleton();
		}
		return instance;
	}

	public void setOnScoreSubmitObserver(OnScoreSubmitObserver observer) {
		this.observer = observer;
	}

	/** Records the score and reports it as submitted on the main thread. */
	public void onGamePlayEnded(Double score, Integer mode) {
		synchronized (scores) {
			scores.add(score);
		}
		final OnScoreSubmitObserver target = observer;
		if (target != null) {
			new Handler(Looper.getMainLooper()).post(() -> target.onScoreSubmit(STATUS_SUBMITTED, null));
		}
	}

	/** Copy of the scores submitted so far, oldest first. */
	List<Double> getSubmittedScores() {
		synchronized (scores) {
			return new ArrayList<>(scores);
		}
	}
}
