package app.weltalor.plugins.tasker;

import validation.BundleValidator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.weltalor.pro.R;

import java.util.NoSuchElementException;

import plugin.PluginActivity;

/**
 * Plug-in's activity
 */
public final class EventActivity extends PluginActivity {

    /**
     * Reference to internal UI
     */
    public ListView listView = null;

    /**
     * finish() is override to save the state of the plug-in.
     */
    @Override
    public final void finish() {
        // Save the state of the plug-in
        if (!cancelled && -1 != listView.getCheckedItemPosition()) {
            // Only saved when a list item is checked. With nothing checked, no result is set.
            Context applicationContext = getApplicationContext();
            int checkedItemPosition = listView.getCheckedItemPosition();
            final boolean shouldFireWhenSinkConnected = shouldFireWhenSinkConnected(checkedItemPosition,
                    applicationContext);

            Intent resultIntent = new Intent();

            Bundle resultBundle = generateResultBundle(applicationContext, shouldFireWhenSinkConnected);
            if (null != resultBundle) {
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
            }

            // Human-readable description of what the plug-in will do
            final String blurb = generateHumanReadableDescription(shouldFireWhenSinkConnected, applicationContext);
            if (null != blurb) {
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
            }

            this.setResult(Activity.RESULT_OK, resultIntent);
        }

        // We have to call finish()
        super.finish();
    }

    /**
     * Init the UI during the edit of the plug-in, according to the state of the plug-in
     *
     * @param savedInstanceState Bundle passed in onCreate
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the plug-in bundle
        Intent plugInIntent = getIntent();

        if (null != plugInIntent) {
            final Bundle fireExtrasBundle = plugInIntent.getExtras();
            if (null != fireExtrasBundle) {
                try {
                    // Touching the Bundle forces it to unparcel. If that throws, the contents are
                    // dropped so later reads see an empty bundle.
                    fireExtrasBundle.containsKey(null);
                } catch (Exception ignored) {
                    fireExtrasBundle.clear();
                }
            }
        }

        Bundle savedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        if (null != savedBundle) {
            try {
                savedBundle.containsKey(null);
            } catch (Exception ignored) {
                savedBundle.clear();
            }
        }

        setContentView(R.layout.tasker_event);
        listView = findViewById(android.R.id.list);

        // Setup the list of options
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_single_choice, android.R.id.text1,
                getResources().getStringArray(R.array.tasker_states));
        listView.setAdapter(adapter);

        if (savedInstanceState == null) {
            // Update UI according to the plug-in bundle
            if (BundleValidator.isValid(savedBundle)) {
                // Reads the same key generateResultBundle writes. A missing key reads as false,
                // meaning "disconnected".
                boolean sinksConnected = savedBundle.getBoolean("com.yourcompany.yourcondition.extra.BOOLEAN_STATE");
                int item = (sinksConnected) ? R.string.tasker_state_connected : R.string.tasker_state_disconnected;
                Context applicationContext = getApplicationContext();
                // Throws NoSuchElementException if tasker_states no longer contains the matching
                // string resource.
                int selection = findIndexOfState(item, applicationContext);
                listView.setItemChecked(selection, true);
            }
        }
    }


    /**
     * @param shouldFireWhenSinkConnected true if the plug-in should fire when sinks are connected.
     * @return Blurb String for the Locale.Intent.EXTRA_BLURB key in the pull result intent's bundle
     */
    private static String generateHumanReadableDescription(final boolean shouldFireWhenSinkConnected,
                                                           final Context context) {
        return (shouldFireWhenSinkConnected) ? context.getString(R.string.tasker_state_connected) : context
                .getString(R.string.tasker_state_disconnected);

    }

    /** Returns in index in the listview of the resource string provided.
     * @param stateItem to search of
     * @param context application context
     * @throws IllegalArgumentException if the input context is null
     * @throws NoSuchElementException if the string was not found
     * @return position of the string in the list view*/
    private static int findIndexOfState(final int stateItem,
                                               final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        TypedArray tasks = null;
        try {
            final Resources res = context.getResources();
            // tasker_states must hold string resource references. Entries are matched by resource
            // id, not by text.
            tasks = res.obtainTypedArray(R.array.tasker_states);
            for (int i = 0; i < tasks.length(); i++) {
                final int taskResId = tasks.getResourceId(i, 0);
                if (taskResId == stateItem) {
                    return i;
                }
            }
        } finally {
            // Recycled in finally, so the early return inside the loop still releases the array.
            if (tasks != null) {
                tasks.recycle();
            }
        }
        // Reached only when no entry of tasker_states matches stateItem.
        throw new NoSuchElementException();
    }

    /**
     * @param position Fetch the string for the state cue this position is bound to.
     * @param context        application context
     * @return true if the plug-in should fire the action bound to this position when some sinks are connected.
     * @throws IllegalArgumentException if the input context is null
     */
    private static boolean shouldFireWhenSinkConnected(int position, Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        TypedArray aa = null;
        final int taskResId;
        try {
            aa = context.getResources().obtainTypedArray(R.array.tasker_states);
            taskResId = aa.getResourceId(position, 0);

            // A 0 id means the entry at this position holds no resource reference. That is
            // reported as an index error.
            if (0 == taskResId) {
                throw new IndexOutOfBoundsException();
            }
        } finally {
            if (aa != null) {
                aa.recycle();
            }
        }

        final boolean shouldFireWhenSinkConnected;
        // Only the connected and disconnected strings are valid entries. Any other id in
        // tasker_states ends in AssertionError.
        if (R.string.tasker_state_connected == taskResId) {
            shouldFireWhenSinkConnected = true;
        } else if (R.string.tasker_state_disconnected == taskResId) {
            shouldFireWhenSinkConnected = false;
        } else {
            // Should never happen. Something is wrong with the resource definition for the state array
            throw new AssertionError();
        }

        return shouldFireWhenSinkConnected;
    }

    /**
     * @param context                         application context
     * @param shouldFireWhenSinkConnected     true if the plug-in should be fired when sinks are connected, false if it should be fired when sinks are disconnected.
     * @return bundle for the Locale.Intent.EXTRA_BUNDLE key in the result intent
     */
    private static Bundle generateResultBundle(final Context context,
                                               final boolean shouldFireWhenSinkConnected) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        int versionCode;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (UnsupportedOperationException e) {
            // If the package manager does not support the lookup, version 1 is stored. Any other
            // failure, including a missing package, is rethrown unchecked.
            versionCode = 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        final Bundle resultBundle = new Bundle();
        resultBundle.putInt("com.yourcompany.yourcondition.extra.INT_VERSION_CODE", versionCode);
        // true fires when sinks are connected, and false fires when they are disconnected.
        // QueryReceiver reads this key.
        resultBundle.putBoolean("com.yourcompany.yourcondition.extra.BOOLEAN_STATE", shouldFireWhenSinkConnected);

        return resultBundle;
    }
}
