package fr.selrerex.moviequizz;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import fr.selrerex.moviequizz.activities.ActivityHome;
import fr.selrerex.moviequizz.activities.ActivityPackList;
import fr.selrerex.moviequizz.activities.ActivityPackNature;
import fr.selrerex.moviequizz.controllers.ApplicationController;
import fr.selrerex.moviequizz.services.DownloadService;

import java.time.Duration;

/** Starts the app as Android does (manifest's Application, launcher activity) and drives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected DownloadService service;

	protected ApplicationController app() {
		return (ApplicationController) RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The launcher activity from the launcher intent, once its first-run import has ended. */
	protected ActivityHome launch() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		ActivityHome home = (ActivityHome) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		for (int i = 0; i < 200 && app().getGameController() == null; i++)
			Thread.sleep(50);
		Thread.sleep(100);
		idle();
		assertNotNull(app().getGameController());

		// Android creates the app's own service when a screen binds it
		service = Robolectric.setupService(DownloadService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DownloadService.class), service.onBind(null));
		return home;
	}

	/** A new process on the same data: the Application is created again, then the launcher. */
	protected ActivityHome restart() throws Exception {
		app().onCreate();
		return launch();
	}

	/** Home, play, then one of the pack sources' buttons: that source's pack list. */
	protected ActivityPackList openPackList(ActivityHome home, int natureButton) {
		click(home, R.id.btnJouer);
		ActivityPackNature nature = next(home, ActivityPackNature.class).get();
		click(nature, natureButton);
		return next(nature, ActivityPackList.class).get();
	}

	/** The row at this position of the list (0 is the header). */
	protected static View row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.packListView);
		return list.getAdapter().getView(position, null, list);
	}

	protected static void tapRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.packListView);
		list.performItemClick(row(activity, position), position, list.getAdapter().getItemId(position));
		idle();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The activity that the given one started last, created and resumed. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void clickMenu(Activity activity, int id) {
		activity.onCreateOptionsMenu(new RoboMenu(activity));
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	protected static Dialog lastDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
