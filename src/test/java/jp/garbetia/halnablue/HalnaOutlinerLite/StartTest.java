/*
 * StartTest checks what MainActivity does on its first start, after an update, when asked for ad
 * consent and when storage permission is refused. Most tests start through Ui.launch, which mounts
 * storage and grants the permission first. The refusal test builds the activity directly, so the
 * permission is still missing. recordedVersion reads the VERSION value the app keeps in the
 * APPLICATION preferences; the release-note and first-start decisions turn on that value.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start of the app and its ad banner.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * 0 means no version was ever written, the state of a first start.
     */
    private static int recordedVersion() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APPLICATION", Context.MODE_PRIVATE).getInt("VERSION", 0);
    }

    @Test
    public void firstStartShowsANewDocumentWithDefaults() {
        MainActivity activity = Ui.launch(null);
        OutlineView outline = Ui.outline(activity);
        assertEquals(1, outline.getItemCount());
        assertEquals("Outliner Lite", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.outline_toolbar).getVisibility());
        // Tag 8 is found without Ui.start's toolbar setting, so the default toolbar already holds
        // action 8.
        assertNotNull(activity.findViewById(R.id.outline_toolbar).findViewWithTag(8));
        assertEquals(10, Ui.prefs().getInt("AUTOBACKUP_NUMBER", 0));
        assertTrue(Ui.prefs().getString("DEFAULT_FOLDER", "").endsWith("/OutlinerLite"));
        // A start writes the running version code, so the next launch is not taken for an update.
        assertEquals(activity.getAppVersionCode(), recordedVersion());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("releasenote"));
    }

    @Test
    public void releaseNoteOnlyAfterAnUpdate() {
        // A recorded 30 does not count as older, so no release note shows. A recorded 5 does count
        // as older, so one shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("APPLICATION", Context.MODE_PRIVATE)
                .edit().putInt("VERSION", 30).commit();
        assertNull(Ui.launch(null).getSupportFragmentManager().findFragmentByTag("releasenote"));
        RuntimeEnvironment.getApplication().getSharedPreferences("APPLICATION", Context.MODE_PRIVATE)
                .edit().putInt("VERSION", 5).commit();
        MainActivity updated = Ui.launch(null);
        assertNotNull(updated.getSupportFragmentManager().findFragmentByTag("releasenote"));
        // Neither launch here started with VERSION unset, and DEFAULT_FOLDER stays unwritten:
        // defaults come only with a first start.
        assertFalse(Ui.prefs().contains("DEFAULT_FOLDER"));
    }

    @Test
    public void consentChoiceSetsTheBannerKind() {
        MainActivity activity = Ui.launch(null);
        TextView banner = (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.outline_ad)).getChildAt(0);
        assertEquals("Ad (non-personalized)", banner.getText().toString());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Three rows mean the form was built with all three options, and the stub lists them as
        // personalized, non-personalized, ad-free.
        assertEquals(3, form.getListView().getAdapter().getCount());
        form.getListView().performItemClick(null, 0, 0);        // personalized
        Ui.idle();
        assertEquals("Ad (personalized)", banner.getText().toString());
        // The form stub stores nothing itself, so the second launch must find a choice the app
        // kept. That is why no dialog shows.
        ShadowAlertDialog.reset();
        Ui.launch(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // asked once
    }

    @Test
    public void refusedStoragePermissionClosesTheApp() {
        // Built without Ui.launch, the permission stays ungranted, so the app must ask for
        // WRITE_EXTERNAL_STORAGE.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the app's own request code with a denial.
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.dialog_permission_denied_message), ShadowToast.getTextOfLatestToast());
        // The app closes after a delay, and three seconds of idling covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        // VERSION stays 0, so after a refusal the next start still counts as a first start.
        assertEquals(0, recordedVersion());
    }
}
