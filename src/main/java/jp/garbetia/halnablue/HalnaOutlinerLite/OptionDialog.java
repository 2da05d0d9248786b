/*
 * Shows a message with a positive button and, optionally, a Cancel button, and sends the answer by
 * tag through getListener. newInstance puts every option into the arguments so that onCreateDialog
 * can rebuild the dialog from them alone. A button reports onDialogResult; closing without an
 * answer reports onDialogDismissed.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with a positive button and, optionally, a negative one. The answer goes, by tag, to
 * the target fragment when one is set, otherwise to the host activity.
 */
public class OptionDialog extends DialogFragment {

    public interface OptionDialogListener {
        void onDialogResult(boolean positive, String tag);

        void onDialogDismissed(String tag);

        /**
         * Empty default, so implementers that never show a choice need not override it.
         */
        default void onDialogChoice(boolean checked, String tag) {
        }
    }

    /**
     * @param positiveLabel null gives "OK"
     */
    public static OptionDialog newInstance(String title, CharSequence message, String positiveLabel,
                                           boolean withNegative, int mode) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putCharSequence("message", message);
        args.putString("positive", positiveLabel);
        args.putBoolean("negative", withNegative);
        args.putInt("mode", mode);
        OptionDialog dialog = new OptionDialog();
        dialog.setArguments(args);
        return dialog;
    }

    private OptionDialogListener getListener() {
        // The target fragment wins over the activity. A target that does not implement the
        // interface falls through to the activity, and the answer is dropped when neither
        // implements it.
        if (getTargetFragment() instanceof OptionDialogListener) {
            return (OptionDialogListener) getTargetFragment();
        }
        return getActivity() instanceof OptionDialogListener ? (OptionDialogListener) getActivity() : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String positive = args.getString("positive");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getCharSequence("message"));
        // A null label falls back to the R.string.ok resource.
        builder.setPositiveButton(positive != null ? positive : getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OptionDialogListener listener = getListener();
                        if (listener != null) listener.onDialogResult(true, getTag());
                    }
                });
        // Without the negative flag only the positive button shows, but the dialog can still be
        // cancelled with back or a touch outside.
        if (args.getBoolean("negative")) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OptionDialogListener listener = getListener();
                    if (listener != null) listener.onDialogResult(false, getTag());
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // onCancel runs for back or a touch outside, not for the buttons, which dismiss.
        // onDialogDismissed therefore means the dialog closed without an answer.
        super.onCancel(dialog);
        OptionDialogListener listener = getListener();
        if (listener != null) listener.onDialogDismissed(getTag());
    }
}
