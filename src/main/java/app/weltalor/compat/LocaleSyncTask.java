/*
 * Performs locale setup work chosen by taskId. Task 0 moves the app's locale to the platform
 * locale service on Android 13 (API 33) and later, then marks LocaleRegistry initialized. Task 1
 * hands task 2 to a fresh single-thread executor. Any other id, including 2, runs
 * ProfileUtils.runWithPolicy with a StateHolder(5) and the default policy. Case 1 has no body and
 * leaves the switch, which is how it reaches the executor code at the end; cases 0 and default
 * return first.
 */
package app.weltalor.compat;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import appstate.StateHolder;

import locales.LocaleUtils;

import oscompat.LocaleListImpl;
import oscompat.LocaleListWrapper;

import profile.ProfileUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocaleSyncTask implements Runnable {
    public final int taskId;
    public final Context context;

    public LocaleSyncTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (taskId) {
            default: {
                ProfileUtils.runWithPolicy(this.context, new StateHolder(5), ProfileUtils.defaultPolicy, false);
                return;
            }
            case 0: {
                Context context = this.context;
                // Below API 33 only the initialized flag is set.
                if (Build.VERSION.SDK_INT >= 33) {
                    ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    PackageManager packageManager = context.getPackageManager();
                    // 1 is COMPONENT_ENABLED_STATE_ENABLED; the transfer runs only while that
                    // holder component is not enabled, and enabling it below stops it from running
                    // again.
                    if (packageManager.getComponentEnabledSetting(componentName) != 1) {
                        LocaleListWrapper localeListWrapper;
                        found: {
                            if (Build.VERSION.SDK_INT >= 33) {
                                // The registry holds weak references; cleared ones and registries
                                // with no context are skipped. Only the first live registry is
                                // asked: if its locale service is null, or no registry qualifies,
                                // the result is EMPTY.
                                Iterator iterator = LocaleRegistry.registry.iterator();
                                while (true) {
                                    Object localeManager;
                                    if (iterator.hasNext()) {
                                        // Entries must be LocaleDelegate instances, since the
                                        // context is read through that cast.
                                        LocaleRegistry localeRegistry = (LocaleRegistry) ((WeakReference) iterator.next()).get();
                                        if (localeRegistry == null) continue;
                                        Context context2 = ((LocaleDelegate) localeRegistry).context;
                                        if (context2 == null) continue;
                                        localeManager = context2.getSystemService("locale");
                                    } else {
                                        localeManager = null;
                                    }
                                    if (localeManager != null) {
                                        LocaleList localeList = LocaleManagerHelper.getLocales(localeManager);
                                        localeListWrapper = new LocaleListWrapper(new LocaleListImpl(localeList));
                                        break found;
                                    }
                                    break;
                                }
                                localeListWrapper = LocaleListWrapper.EMPTY;
                            } else {
                                localeListWrapper = LocaleRegistry.cachedLocales;
                                if (localeListWrapper == null) {
                                    localeListWrapper = LocaleListWrapper.EMPTY;
                                }
                            }
                        }
                        // Only an empty platform list is filled, with the tag string from
                        // LocaleUtils.getDefaultLocale; locales already set at the platform are
                        // kept.
                        if (((LocaleListImpl) localeListWrapper.wrapped).locales.isEmpty()) {
                            String string = LocaleUtils.getDefaultLocale(context);
                            Object object = context.getSystemService("locale");
                            if (object != null) {
                                LocaleManagerHelper.setLocales(object, LanguageTags.toLocaleList(string));
                            }
                        }
                        // Flag 1 is DONT_KILL_APP, so marking the transfer done does not restart
                        // the process.
                        packageManager.setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // Set on every pass through task 0, on any API level.
                LocaleRegistry.initialized = true;
                return;
            }
            case 1: 
        }
        // Zero core threads, at most one thread and no keep-alive, so the single worker ends once
        // the queue drains; each task-1 run builds its own executor.
        new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                .execute(new LocaleSyncTask(this.context, 2));
    }
}
