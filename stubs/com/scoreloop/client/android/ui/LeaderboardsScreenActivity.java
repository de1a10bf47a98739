// Stand-in for the leaderboard service's screen: lists the scores kept in memory.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class LeaderboardsScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		// This stub lists only the scores kept in memory by this process, oldest first, while the
		// real Scoreloop screen shows leaderboards loaded from its service.
		text.setText(buildText(ScoreloopManagerSingleton.get().getSubmittedScores()));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}

	private static String buildText(List<Double> scores) {
		if (scores.isEmpty()) {
			return "No scores submitted yet.";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < scores.size(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(i + 1).append(". ").append(format(scores.get(i)));
		}
		return sb.toString();
	}

	private static String format(Double score) {
		if (score == null) {
			return "-";
		}
		double d = score;
		if (d == Math.rint(d) && !Double.isInfinite(d)) {
			return Long.toString((long) d);
		}
		return Double.toString(d);
	}
}
