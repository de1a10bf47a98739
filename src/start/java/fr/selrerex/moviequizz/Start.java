package fr.selrerex.moviequizz;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import fr.selrerex.moviequizz.activities.ActivityHome;
import gameserver.GameServer;

import java.io.File;

/**
 * The app's start (not a test): with the stand-in game server on loopback, Robolectric launches the
 * app as Android does, then the home screen is printed, one line a view.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		GameServer server = new GameServer(8642, new File("stubs/gameserver/data"));
		server.start();
		try {
			ActivityHome home = launch();
			System.out.println("Home screen of " + home.getString(R.string.app_name) + ":");
			print(home.getWindow().getDecorView().findViewById(android.R.id.content), "");
		} finally {
			server.stop();
		}
	}

	protected static void print(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
		System.out.println(indent + id + " " + view.getClass().getSimpleName() + text + " " + visibility
				+ (view.hasOnClickListeners() ? " clickable" : ""));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
