/*
 * Drives MainActivity under Robolectric through one start helper, then checks what the user would
 * see and what the app does in the background. One test checks the first screen's toolbar, tabs,
 * sinks list and settings accordion, and that NotificationService was started. Another opens the
 * about dialog from the toolbar menu. The third selects close, waits for the process kill, and
 * then checks for the service stop and the quick-tile broadcast. The texts helper flattens a view
 * tree's text so tab titles can be matched by their strings.
 */
package app.weltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.weltalor.activities.MainActivity;
import app.weltalor.pro.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * setup() runs create, start, resume and visible; idling the main looper afterwards runs
     * anything the activity posted during those steps.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void startsToTheSinksPageWithToolbarAndTabs() {
        MainActivity activity = start();
        assertNotNull(activity.findViewById(R.id.toolbar));
        // Page 0 is the sinks page.
        assertEquals(0, activity.pager.getCurrentItem());
        View tabs = activity.findViewById(R.id.tabs);
        assertTrue(texts(tabs).contains(activity.getString(R.string.tab_title_sinks)));
        assertTrue(texts(tabs).contains(activity.getString(R.string.tab_title_preferences)));
        // the sinks page lists the two static sinks, the settings page its sections
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.accordion));
        // the service that keeps the notification is started on resume
        boolean started = false;
        // Drains every recorded service start, because other services may be started too. started
        // stays true once any of them is NotificationService.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started |= service.getComponent() != null && "app.weltalor.services.NotificationService".equals(service.getComponent().getClassName());
        }
        assertTrue(started);
    }

    @Test
    public void aboutShowsCreditsAndLogcatButton() {
        MainActivity activity = start();
        // tapped in the toolbar's menu
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // performIdentifierAction returns true only when a menu item with that id was found and
        // handled.
        assertTrue(activity.<android.widget.Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.action_about, 0));
        // The most recently shown dialog is taken to be the about dialog opened by the action
        // above.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView credits = dialog.findViewById(R.id.text_credits);
        assertTrue(credits.getText().length() > 0);
        assertTrue(dialog.findViewById(R.id.button_logcat) instanceof Button);
    }

    @Test
    public void closeRunsTheKillSequence() throws InterruptedException {
        MainActivity activity = start();
        // Calling onOptionsItemSelected directly needs only a RoboMenuItem carrying the id, not
        // the real menu.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_close)));
        assertTrue(activity.isFinishing());
        // the stream-control receiver takes the kill broadcast and shuts the process down
        for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        boolean serviceStopped = false;
        // Like the start check, drains every recorded stop and keeps any match.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            serviceStopped |= "app.weltalor.services.NotificationService".equals(service.getComponent().getClassName());
        }
        assertTrue(serviceStopped);
        // The recorded broadcasts include every intent sent during the test, so one quick-tile
        // update anywhere is enough.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "app.weltalor.BROADCAST_ACTION_UPDATE_QUICK_TILE".equals(intent.getAction())));
    }

    /**
     * Depth first: a TextView's own text comes first, then each child's, each followed by a
     * newline, so contains() finds a tab title anywhere below the view.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
