/*
 * Hosts the outline and edit screens as two fragments in one container, showing the editor by
 * hiding the outline fragment and adding the edit fragment under the tag "edit". The field
 * editFragment is non-null only between opening and closing the editor, and key events, incoming
 * intents and close calls branch on it. On start it initializes ads, compares the stored app
 * version with the installed one to decide on defaults, release notes and a history restore, and
 * then asks for storage permission. It also sends share requests to a companion package, and when
 * that package is missing or too old it offers a store page through a dialog whose result comes
 * back in onDialogResult.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends LaunchActivity
    implements FragmentManager.OnBackStackChangedListener,
               OptionDialog.OptionDialogListener,
               ConfirmDialog.ConfirmDialogListener
{
    private OutlineFragment outlineFragment;
    private EditFragment editFragment;
    private FragmentManager fragmentManager;

    // Holds runnables while the activity is paused and runs them on resume.
    private class DeferredRunQueue {
        boolean paused = false;
        List<Runnable> pending = new ArrayList<>();
        void pause() {
            paused = true;
        }
        /**
         * Runs the runnable at once unless pause() was called with no resume() since; queued
         * runnables keep their posting order.
         */
        void post(Runnable run) {
            if (!paused) {
                run.run();
            } else {
                pending.add(run);
            }
        }
        /**
         * The flag is cleared before draining, so a runnable that posts during the drain runs at
         * once instead of being queued. Taking entries from the front runs them in posting order.
         */
        void resume() {
            paused = false;
            while (pending.size() > 0) {
                pending.get(0).run();
                pending.remove(0);
            }
        }
    }

    private MainActivity.DeferredRunQueue runQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String appId = getResources().getString(R.string.admob_app_id);
        MobileAds.initialize(getApplicationContext(), appId);

        // Created before any lifecycle callback that uses it, because onNewIntent, onPause and
        // onResume all call into it.
        runQueue = new MainActivity.DeferredRunQueue();

        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        // On a fresh start only the outline fragment is added. On recreation the FragmentManager
        // has already restored both fragments, so they are fetched by tag, and if an editor exists
        // the outline is hidden so that only the editor shows.
        if (savedInstanceState == null) {
            outlineFragment = new OutlineFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.container, outlineFragment, "outline");
            ft.commit();
        } else {
            outlineFragment =
                    (OutlineFragment) fragmentManager.findFragmentByTag("outline");
            editFragment =
                    (EditFragment) fragmentManager.findFragmentByTag("edit");
            if (editFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.hide(outlineFragment);
                ft.show(editFragment);
                ft.commit();
            }
        }

        Settings settings = new Settings(this);
        // A returned value of 0 is treated as a first launch and gets the default settings.
        final int recordedVersionCode = settings.updateStoredVersion();
        final int installedVersionCode = getAppVersionCode();

        if (recordedVersionCode == 0) {
            settings.initDefaults();
        }
        // Example: recorded 16 and installed 20 shows the release notes and, since 16 < 17,
        // restores history from preferences. Recorded 20 and installed 20 does neither. If
        // getAppVersionCode fails it returns 0, and then neither branch runs for a non-negative
        // recorded code.
        if (recordedVersionCode < installedVersionCode) {
            showReleaseNoteDialog();    // After the update
            if (recordedVersionCode < 17) {
                HistoryStore historyStore = new HistoryStore(this);
                historyStore.restoreFromPreferences();
            }
        }
        requestStoragePermission();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // While editing, the intent is not passed to the outline and a cancelable notice is shown
        // instead. The notice goes through runQueue because onNewIntent can arrive while the
        // activity is paused, and it then waits until onResume.
        if (isEditing()) {
            runQueue.post(new Runnable() {
                @Override
                public void run() {
                    Resources res = getResources();
                    ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                            res.getString(R.string.app_name),
                            res.getString(R.string.main_dialogmessage_cannotreceive),
                            1);
                    confirmDialog.setListener(null);
                    confirmDialog.setCancelable(true);
                    confirmDialog.show(fragmentManager, null);
                }
            });
        } else {
            outlineFragment.handleIncomingIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SpellCheckEditText.clearInputMethodReferences(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until onResume, runQueue holds posted work instead of running it.
        runQueue.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        runQueue.resume();
    }

    // ===== Permission check
    private static final int PermissionCheckId =1000;

    private void requestStoragePermission() {
        // Runtime permission requests exist only from API 23 (M). Below that the manifest grant
        // applies and nothing is asked.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT){
            if ( ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PermissionCheckId);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionCheckId:
                // If request is cancelled, the result arrays are empty.
                if (0 < grantResults.length && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    // permission was granted, yay!
                } else {
                    // permission denied, boo!
                    Toast.makeText(this,getString(R.string.dialog_permission_denied_message),Toast.LENGTH_LONG ).show();
                    // On denial the toast stays up for 2000 ms, then the stored version
                    // information is cleared and the activity closes.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Settings settings = new Settings(MainActivity.this);
                            settings.clearVersion();//version情報を全てクリア
                            finish();
                        }
                    },2000);
                }
                return;
        }
    }

    // ===== dispatch Key Event
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The edit fragment, when present, gets every key event first. Otherwise the outline
        // fragment gets it only while isActive() is true. Events that no fragment consumes fall
        // back to normal dispatch.
        if (editFragment != null) {
            if (editFragment.handleKeyEvent(event)) return true;
                else return super.dispatchKeyEvent(event);
        } else {
            if (outlineFragment.isActive()) {
                if (outlineFragment.handleKey(event)) return true;
                    else return super.dispatchKeyEvent(event);
            } else return super.dispatchKeyEvent(event);
        }
    }

    public boolean isEditing() { return editFragment != null; }

    public void openEditFragment(Intent requestIntent) {
        // The outline is hidden rather than removed, so its state is kept for when editing ends.
        editFragment = new EditFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.hide(outlineFragment);
        ft.add(R.id.container, editFragment, "edit");
        ft.commit();
        // commit only schedules the transaction, so the request intent is set on the new fragment
        // before the transaction actually runs.
        editFragment.setRequestIntent(requestIntent);
    }

    public void onEditResult(int resultCode, Intent intent) {
        // Only RESULT_OK passes the intent back to the outline. Any other code just closes the
        // editor.
        if (resultCode == Activity.RESULT_OK) {
            outlineFragment.applyEditResult(intent);
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.show(outlineFragment);
        // Both checks must hold before removal: the editor is still registered under its tag and
        // the field still references it.
        if (fragmentManager.findFragmentByTag("edit") != null
                && editFragment != null) {
            ft.remove(editFragment);
        }
        ft.commit();
        // Runs the transaction now, so the editor is gone and the outline is shown before the
        // reference is cleared and the title is refreshed.
        fragmentManager.executePendingTransactions();
        editFragment = null;
        outlineFragment.updateTitle();
    }

    public void closeEditFragment() {
        // Works like onEditResult without applying a result. It expects editFragment to be
        // non-null, so it should only be called while isEditing() is true.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.show(outlineFragment);
        ft.remove(editFragment);
        ft.commit();
        fragmentManager.executePendingTransactions();
        editFragment = null;
        outlineFragment.updateTitle();
    }

    // ===== Pass messages to OutlineFragment
    public boolean hasUnsavedChanges() { return outlineFragment.superMode; }
    public void closeActivity() { finish(); }

    // ===== Pass messages from OutlineFragment
    public void shareToHalnaMind(String url) {
        // A value of 0 means the companion package is not installed, and a value below 21 means it
        // is too old. Only in those cases is a dialog shown, and onDialogResult turns an OK answer
        // into a store page visit.
        int version = getHalnaMindVersionCode();
        if (version == 0) {
            Resources res = getResources();
            OptionDialog dialog = OptionDialog.newInstance(
                    res.getString(R.string.main_dialogintroduce_title),
                    res.getString(R.string.main_dialogintroduce_message),
                    res.getString(R.string.main_dialogintroduce_check),
                    true, 0);
            dialog.show(getSupportFragmentManager(), "introduce");
        } else {
            if (version < 21) {
                showUpdatePrompt();
            } else {
                // Explicit intent to the companion package's main activity, carrying the shared
                // URL in the extra halna_share_uri.
                Intent intent = new Intent();
                intent.setClassName("jp.garbetia.halnablue.halnamind",
                        "jp.garbetia.halnablue.halnamind.MainActivity");
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("halna_share_uri", url);
                startActivity(intent);
            }
        }
    }

    public void openHalnaOutlinerStore() {
        if (StringUtils.getInstallerType(this) != 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="
                            + "jp.garbetia.halnablue.HalnaOutliner"));
            try { startActivity(intent); }
            catch (Exception e) { e.printStackTrace(); }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("amzn://apps/android?asin="
                            + "YOUR_AMAZON_ASIN"));
            try { startActivity(intent); }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    // ===== About Application Version Information
    public int getAppVersionCode() {
        // Returns 0 if the package lookup fails, which makes onCreate skip its update branch.
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) { /* Nothing to do in here */ }
        return info != null ? info.versionCode : 0;
    }

    public String getAppVersionName() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) { /* Nothing to do in here */ }
        // Falls back to "0.0.0" when the lookup fails.
        return info != null ? info.versionName : "0.0.0";
    }

    private int getHalnaMindVersionCode() {
        PackageManager manager = getPackageManager();
        int code = 0;

        // Scans every installed package instead of querying by name, so when the package is absent
        // the code simply stays 0.
        for (PackageInfo info : manager.getInstalledPackages(0)) {
            if ("jp.garbetia.halnablue.halnamind".equals(info.packageName)) {
                code = info.versionCode;
            }
        }
        return code;
    }

    // ===== Dialogs
    private void showUpdatePrompt() {
        Resources res = getResources();
        // The title is null, and the message gets the literal "1.7" substituted into its format
        // string.
        OptionDialog dialog = OptionDialog.newInstance(
                null,
                String.format(res.getString(R.string.main_dialog_promptupdate_message),
                        "1.7"),
                res.getString(R.string.main_dialogpromptupdate_check),
                true, 0);
        // This tag must match the one checked in onDialogResult.
        dialog.show(getSupportFragmentManager(), "promupt_update");
    }

    private void showReleaseNotes() {
    }

    private void showReleaseNoteDialog() {
        String html = StringUtils.readRawResource(this, R.raw.releasenote);
        // An empty release note resource means no dialog is shown.
        if (html.length() > 0) {
            ConfirmDialog dialog = ConfirmDialog.newInstance(
                    null, Html.fromHtml(html), 1);
            dialog.setCancelable(true);
            dialog.setDismissOnClick(false);
            dialog.show(getSupportFragmentManager(), "releasenote");
        }
    }

    // ----- Dialog Interface

    @Override
    public void onDialogAction(String tag) {
        if ("releasenote".equals(tag)) {
            showReleaseNotes();
        } else if ("information".equals(tag)) {
            // The information tag opens the store page of the package named by
            // packagename_csveditor. If no activity handles it, the exception is only logged.
            final String url = "market://details?id="
                    + getString(R.string.packagename_csveditor);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNoteDismissed(String tag) {
        // Nothing to do in here.
    }

    @Override
    public void onNoteCancelled(String tag) {
        // Nothing to do in here.
    }

    @Override
    public void onBackStackChanged() {
        // Nothing to do in here.
    }

    @Override
    public void onDialogResult(boolean ok, String tag) {
        // The install prompt and the update prompt lead to the same store page, and only when the
        // user confirmed. Other tags are ignored.
        if ("introduce".equals(tag) || "promupt_update".equals(tag)) {
            openHalnaMindStore(ok);
        }
    }

    private void openHalnaMindStore(boolean ok) {
        // A negative answer from either dialog ends here.
        if (!ok) return;

        int installer = StringUtils.getInstallerType(this);
        switch (installer) {
            case 2: {
                final String url = "amzn://apps/android?asin="
                        + getString(R.string.main_amazon_halnamind_asin);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }; break;
            case 1:
            default: {
                final String url = "market://details?id="
                        + "jp.garbetia.halnablue.halnamind";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDialogDismissed(String tag) { /* Nothing to do in here */ }
}
