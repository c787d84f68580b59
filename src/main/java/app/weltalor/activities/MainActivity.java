/*
 * Main screen of the app, built in a fixed order. The dark or light theme is chosen from the
 * "useDarkTheme" preference before super.onCreate. The toolbar is then installed as the action
 * bar, and a ViewPager is bound to a tab strip coloured with that theme's accent. Builds that are
 * not the trial version also record rating-prompt data in SharedPreferences. Each onResume
 * registers updateReceiver for license-status broadcasts, runs checkLicense and starts the
 * notification service; onPause unregisters the receiver again. pendingIntent holds a broadcast
 * that is sent only after request code 112 reports every requested permission granted.
 */
package app.weltalor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegateImpl;
import androidx.appcompat.app.ContextListener;
import androidx.appcompat.app.SavedStateHook;
import androidx.appcompat.app.WindowDecorActionBar;
import androidx.appcompat.widget.Toolbar;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity.HostCallbacks;
import androidx.viewpager.widget.ViewPager;
import app.weltalor.WeltaLorApplication;
import app.weltalor.pro.R;
import app.weltalor.util.CommonUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.android.common.view.SlidingTabLayout;

import app.weltalor.compat.ToolbarActionBar;
import compat.UpdateReceiver;

import app.weltalor.receivers.LicenseCheckReceiver;

import app.weltalor.support.NoUnderlineUrlSpan;

import listeners.BroadcastClickListener;
import listeners.LogcatListener;
import listeners.ActivityDialogListener;

import pages.MainPagerAdapter;

import rating.SessionState;

import java.util.Arrays;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * One receiver object per activity instance, so the object registered in onResume is the same
     * one onPause unregisters.
     */
    public final UpdateReceiver updateReceiver;

    /**
     * Read and cleared only in onRequestPermissionsResult; while it is null, a result for request
     * 112 does nothing here.
     */
    public Intent pendingIntent;
    public ViewPager pager;

    public MainActivity() {
        m.b.b("androidx:appcompat", new SavedStateHook(this));
        l(new ContextListener(this));
        updateReceiver = new UpdateReceiver(1, this);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView so the chosen theme is in place when
        // the layout is inflated.
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // install the toolbar as the action bar
        final AppCompatDelegateImpl delegate = (AppCompatDelegateImpl) r();
        if (delegate.r instanceof Activity) {
            delegate.A();
            final ActionBar actionBar = delegate.w;
            // Installing a toolbar on top of a window-decor action bar would give two bars, so
            // this case fails fast instead.
            if (actionBar instanceof WindowDecorActionBar) {
                throw new IllegalStateException("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.");
            }
            delegate.x_3 = null;
            // The action bar being replaced has its pending menu refresh cancelled first, so it
            // cannot refresh a menu it no longer owns.
            if (actionBar != null) {
                actionBar.cancelMenuRefresh();
            }
            delegate.w = null;
            final Object host = delegate.r;
            // The host has already passed the Activity check above, so the title passed in is that
            // activity's getTitle().
            final ToolbarActionBar toolbarActionBar = new ToolbarActionBar(toolbar,
                    host instanceof Activity ? ((Activity) host).getTitle() : delegate.y, delegate.u);
            delegate.w = toolbarActionBar;
            // Menu callbacks from the toolbar are routed through the new ToolbarActionBar from
            // this point on.
            delegate.u.toolbarMenuCallback = toolbarActionBar.menuCallback;
            toolbar.setBackInvokedCallbackEnabled(true);
            delegate.b();
        }

        pager = (ViewPager) findViewById(R.id.pager);
        final MainPagerAdapter adapter = new MainPagerAdapter(((HostCallbacks) z.j_3).l);
        pager.setAdapter(adapter);

        final SlidingTabLayout tabLayout = findViewById(R.id.tabs);
        final Context context = WeltaLorApplication.getAppContext();
        // Repeats applyTheme's choice so the accent colour comes from the same style the activity
        // uses; Color.RED is the fallback when the attribute cannot be resolved.
        final int theme = WeltaLorApplication.preferences.getBoolean("useDarkTheme", false) ? R.style.AppThemeDark : R.style.AppTheme;
        final int[] attrs = {R.attr.colorAccent};
        final TypedArray ta = context.obtainStyledAttributes(theme, attrs);
        final int color = ta.getColor(0, Color.RED);
        // The TypedArray must be recycled once the colour has been read.
        ta.recycle();
        tabLayout.setSelectedIndicatorColors(color);
        // Transparent dividers hide the separator lines between tabs.
        tabLayout.setDividerColors(ContextCompat.getColor(WeltaLorApplication.getAppContext(), android.R.color.transparent));
        tabLayout.setViewPager(pager);

        // Rating-prompt settings and counters are set up only outside the trial version.
        if (!CommonUtils.isTrialVersion()) {
            final Context appContext = WeltaLorApplication.getAppContext();
            final SessionState sessionState = SessionState.getInstance(appContext);
            // Thresholds are set on the shared SessionState instance on every onCreate: 10 days,
            // 10 launches and 8 remind days.
            sessionState.daysUntilPrompt = 10;
            sessionState.launchesUntilPrompt = 10;
            sessionState.remindPromptDays = 8;
            sessionState.callback = new ActivityDialogListener(this, 0);
            // remember the first launch and count this one
            final Context stateContext = sessionState.context;
            // A stored value of 0 means no install date has been saved yet, so the timestamp is
            // written on the first launch only and kept afterwards.
            if (stateContext.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
                final SharedPreferences.Editor editor = stateContext.getSharedPreferences("android_rate_pref_file", 0).edit();
                editor.putLong("android_rate_install_date", new Date().getTime());
                editor.commit();
            }
            // The counter grows on every onCreate, which also runs when the activity is recreated.
            // A missing key reads as 0, so the first launch stores 1, and a stored 4 becomes 5.
            final int launchTimes = stateContext.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0) + 1;
            final SharedPreferences.Editor editor = stateContext.getSharedPreferences("android_rate_pref_file", 0).edit();
            editor.putInt("android_rate_launch_times", launchTimes);
            // commit writes synchronously before onCreate continues.
            editor.commit();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Close and About are handled here and return true; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_close:
                killApp();
                return true;
            case R.id.action_about:
                showAboutDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching it lets onPause finish either way.
            unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        super.onPause();
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        // The close action is hidden on the first page. checkLicense calls invalidateOptionsMenu,
        // which makes this method run again.
        if (pager.getCurrentItem() == 0) {
            menu.findItem(R.id.action_close).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // all requested permissions must be granted
        if (requestCode == 112 && pendingIntent != null) {
            // Each requested permission is re-checked with checkSelfPermission instead of reading
            // grantResults. An empty permissions array makes noneMatch true, so the broadcast is
            // still sent.
            if (Arrays.stream(permissions)
                    .noneMatch(permission -> ContextCompat.checkSelfPermission(WeltaLorApplication.getAppContext(), permission)
                            != PackageManager.PERMISSION_GRANTED)) {
                WeltaLorApplication.getAppContext().sendBroadcast(pendingIntent);
                // Clearing the field stops a later result for code 112 from sending the same
                // broadcast twice.
                pendingIntent = null;
            } else {
                // On any denial pendingIntent is kept, so a later successful result for 112 can
                // still send it.
                Toast.makeText(this, R.string.toast_permission_any_permission_denied, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        final IntentFilter updateFilter =
                new IntentFilter("app.weltalor.BROADCAST_ACTION_UPDATED_LICENSE_STATUS");
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app or the system reach
        // updateReceiver; it is registered on each resume to pair with the unregister in onPause.
        registerReceiver(updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
        checkLicense();
        WeltaLorApplication.startNotificationService();
    }

    /**
     * Acts only when the cached result is FALSE; null (no result yet) and TRUE skip the dialog.
     * The options menu is invalidated in every case.
     */
    public final void checkLicense() {
        Boolean cachedLicense = LicenseCheckReceiver.cachedResult;
        if (cachedLicense != null && !cachedLicense) {
            // Asks for a fresh license status, and the same intent is handed to the positive
            // button so pressing it sends the request again.
            final Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_UPDATE_LICENSE_STATUS");
            WeltaLorApplication.getAppContext().sendBroadcast(intent);
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.setTitle(R.string.license_invalid_title);
            builder.setMessage(R.string.license_invalid_message);
            builder.setPositiveButton(R.string.license_invalid_positive);
            builder.setNegativeButton(R.string.license_invalid_negative);
            builder.setNeutralButton(R.string.license_invalid_neutral);
            builder.positiveListener = new BroadcastClickListener(intent, 0);
            builder.negativeListener = new ActivityDialogListener(this, 1);
            builder.neutralListener = new ActivityDialogListener(this, 2);
            // Together with the next two settings, back, outside touches and navigation cannot
            // dismiss the dialog, so one of its three buttons has to be chosen.
            builder.cancelable = false;
            builder.canceledOnTouchOutside = false;
            builder.dismissOnNavigate = false;
            builder.show();
        }
        invalidateOptionsMenu();
    }

    /**
     * Sets the activity theme and also applies the same style to the application context's theme
     * with force true, so values already there are overwritten and views inflated with the app
     * context match.
     */
    public final void applyTheme() {
        setTheme(WeltaLorApplication.preferences.getBoolean("useDarkTheme", false) ?
                R.style.AppThemeDark : R.style.AppTheme);
        WeltaLorApplication.getAppContext().getTheme().applyStyle(
                WeltaLorApplication.preferences.getBoolean("useDarkTheme", false) ? R.style.AppThemeDark : R.style.AppTheme, true);
    }

    /**
     * Builds the About dialog with the launcher icon and the fragment_about layout. It creates the
     * MaterialDialog directly so its views can be set up before show(): credit links become
     * clickable and the logcat button gets its listener.
     */
    public final void showAboutDialog() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.setTitle(R.string.action_about);
        final Resources resources = getResources();
        // initializes ResourcesCompat
        final ThreadLocal threadLocal = ResourcesCompat.threadLocal;
        builder.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_launcher, null);
        final View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.fragment_about, null);
        builder.setView(view, true);
        final MaterialDialog playerEvent = new MaterialDialog(builder);
        final MaterialDialog.Builder dialogBuilder = playerEvent.builder;
        final TextView credits = (TextView) dialogBuilder.contentView.findViewById(R.id.text_credits);
        // LinkMovementMethod is what makes the URL spans in the credits text respond to taps.
        credits.setMovementMethod(LinkMovementMethod.getInstance());
        final Spannable spans = (Spannable) credits.getText();
        final URLSpan[] rawSpans = spans.getSpans(0, spans.length(), URLSpan.class);
        // swap every URLSpan for a NoUnderlineUrlSpan
        for (URLSpan span : rawSpans) {
            // Start and end are read before removeSpan, because a removed span no longer has
            // positions and the replacement needs the same range.
            final int start = spans.getSpanStart(span);
            final int end = spans.getSpanEnd(span);
            spans.removeSpan(span);
            spans.setSpan(new NoUnderlineUrlSpan(span.getURL()), start, end, 0);
        }
        credits.setText(spans);
        final Button button = (Button) dialogBuilder.contentView.findViewById(R.id.button_logcat);
        // The logcat button is reached through the content view held by the dialog's builder.
        button.setOnClickListener(new LogcatListener(0, MainActivity.this));
        playerEvent.show();
    }

    /**
     * Finishes the activity and removes its task, then passes a kill intent to
     * MediaUtils.sendPackageBroadcast.
     */
    public final void killApp() {
        finishAndRemoveTask();
        final Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_KILL");
        android.support.v4.media.MediaUtils.sendPackageBroadcast(intent, intent);
    }

}
