/*
 * Drives the storage-permission flow under Robolectric the way a host app would. A bare host
 * activity calls Utils.requestPermissions, and the test pulls the intent that call started. It
 * builds RequestPermissionsActivity from that intent and feeds it permission results by hand, in
 * the order the system would deliver them. The shared answers list records every callback reaching
 * the host, so one string comparison checks both how many answers came and their values. A last
 * test checks that AutoCloseActivity finishes straight after it is created.
 */
package com.telvinix.resourcesmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /**
     * The order matters, since assertArrayEquals compares element by element against what the
     * activity asked for.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /** The host app's screen that calls the library. */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each host callback appends here, so "[true]" means exactly one answer and "[false, true]"
     * means two, in that order.
     */
    private final List<Boolean> answers = new ArrayList<>();

    /** Starts the request as a host does, then lets Android start the activity it asked for. */
    private ActivityController<RequestPermissionsActivity> request() {
        Utils.requestPermissions(host, new RequestPermissionsCallback() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                answers.add(granted);
            }
        });
        // Robolectric does not launch the activity itself. The shadow keeps the started intent so
        // the test can check its target class and build the activity from that same intent with
        // any extras it carries.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(RequestPermissionsActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume, and by the time it returns the activity has
        // already asked for the permissions.
        return Robolectric.buildActivity(RequestPermissionsActivity.class, started).setup();
    }

    @Test
    public void grantedRequestAnswersTrueOnceAndFinishes() {
        ActivityController<RequestPermissionsActivity> controller = request();
        RequestPermissionsActivity activity = controller.get();
        // The shadow records the request instead of showing a dialog. Its request code is echoed
        // back below, as the system would do.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);

        // The system dialog pauses the activity; the result arrives before it resumes.
        controller.pause();
        activity.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[]{GRANTED, GRANTED});
        controller.resume();
        // A single true shows that resuming after the result did not answer the host a second
        // time.
        assertEquals("[true]", answers.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialWithRationaleAsksAgainNextTime() {
        // The rationale flag is set for the write permission only. With it, the next request still
        // goes through the permission dialog rather than settings.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        RequestPermissionsActivity first = request().get();
        int code = shadowOf(first).getLastRequestedPermission().requestCode;
        // One denial out of the two permissions is enough for the host to hear false.
        first.onRequestPermissionsResult(code, STORAGE, new int[]{GRANTED, DENIED});
        assertEquals("[false]", answers.toString());
        assertTrue(first.isFinishing());

        RequestPermissionsActivity second = request().get();
        assertArrayEquals(STORAGE, shadowOf(second).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void denialWithDontAskAgainOpensSettingsNextTime() {
        // No rationale flag is set here, so after a denial the next request goes to the settings
        // screen instead.
        RequestPermissionsActivity first = request().get();
        int code = shadowOf(first).getLastRequestedPermission().requestCode;
        first.onRequestPermissionsResult(code, STORAGE, new int[]{GRANTED, DENIED});
        assertEquals("[false]", answers.toString());

        ActivityController<RequestPermissionsActivity> second = request();
        // Null means the second activity never showed the permission dialog.
        assertNull(shadowOf(second.get()).getLastRequestedPermission());
        Intent settings = shadowOf(second.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.getPackageName(), settings.getDataString());

        // Granting while the activity is away and then pausing and resuming it plays out the
        // return from settings. The activity rechecks and answers true, added after the earlier
        // false.
        shadowOf(host.getApplication()).grantPermissions(STORAGE);
        second.pause().resume();
        assertEquals("[false, true]", answers.toString());
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void autoCloseActivityFinishesAtOnce() {
        Utils.runAutoCloseActivity(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AutoCloseActivity.class.getName(), started.getComponent().getClassName());
        // create() alone is enough, so the activity calls finish during onCreate.
        assertTrue(Robolectric.buildActivity(AutoCloseActivity.class, started).create().get().isFinishing());
    }
}
