/*
 * Checks how MainActivity hands the current file to a companion app and opens store pages. It
 * installs fake packages in Robolectric's package manager and reads the intents the activity
 * starts. drain clears intents queued at start-up, so each later getNextStartedActivity sees only
 * what the tested action started. answer accepts a prompt found by its fragment tag.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The companion app and the store pages.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {
    private static final String COMPANION = "jp.garbetia.halnablue.halnamind";

    /**
     * Registers the companion with the given versionCode, which decides whether action 43
     * introduces the app, asks for an update or sends the file.
     */
    private static void install(MainActivity activity, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = COMPANION;
        info.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static void answer(MainActivity activity, String tag) {
        // The prompts are DialogFragments, so each dialog is reached through the fragment manager
        // by tag. Ui.idle lets the click's follow-up work run before the started intent is read.
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((androidx.appcompat.app.AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    private static void drain(MainActivity activity) {
        // getNextStartedActivity removes each intent it returns, so the loop stops once the queue
        // is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
    }

    @Test
    public void companionAppGetsTheFileOrIsIntroduced() {
        MainActivity activity = Ui.start();
        drain(activity);
        // Without the companion installed, the action offers to introduce it, and accepting opens
        // its store page.
        Ui.press(activity, 43);
        answer(activity, "introduce");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + COMPANION, store.getDataString());

        // Version 10 is too old, so the action asks for an update, and accepting starts a view
        // intent.
        install(activity, 10);
        Ui.press(activity, 43);
        answer(activity, "promupt_update");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Version 25 is new enough, so nothing is asked and the saved file's path goes straight to
        // the companion in halna_share_uri. The file is saved first so that there is a path to
        // send.
        install(activity, 25);
        FileJobsTest.saveAs(activity, "sent");
        Ui.press(activity, 43);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(COMPANION, sent.getComponent().getPackageName());
        assertEquals(new File(new Settings(activity).getDefaultFolder(), "sent.hol").getPath(),
                sent.getStringExtra("halna_share_uri"));
    }

    @Test
    public void storePagesAreRequested() {
        MainActivity activity = Ui.start();
        drain(activity);
        // Action 44 opens the store page of the full version.
        Ui.press(activity, 44);
        assertEquals("market://details?id=jp.garbetia.halnablue.HalnaOutliner",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The installer is set before the consent list is answered. Choosing the third item starts
        // exactly one store view, which the final assertNull confirms.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 0);   // consent: ad-free
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
