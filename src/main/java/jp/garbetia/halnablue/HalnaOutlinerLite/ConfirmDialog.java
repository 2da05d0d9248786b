/*
 * Builds a note dialog whose message scrolls and may hold clickable links, and reports what the
 * user did, keyed by the fragment's tag, to a listener. newInstance stores the title, message and
 * mode in the arguments, and onCreateDialog rebuilds the dialog from them alone. setListener and
 * setDismissOnClick only change fields that are read when a click or a cancel happens.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A note with an OK button (mode 1) or OK and Cancel. Links in the message can be clicked, and a
 * click on the message dismisses the note unless setDismissOnClick(false). The listener is the
 * host activity unless setListener was called.
 */
public class ConfirmDialog extends DialogFragment {

    public interface ConfirmDialogListener {
        void onDialogAction(String tag);

        void onNoteDismissed(String tag);

        void onNoteCancelled(String tag);
    }

    private ConfirmDialogListener listener;
    private boolean listenerSet = false;
    private boolean dismissOnClick = true;

    public static ConfirmDialog newInstance(String title, CharSequence message, int mode) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putCharSequence("message", message);
        args.putInt("mode", mode);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
        listenerSet = true;
    }

    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }

    private ConfirmDialogListener getListener() {
        // Once setListener has been called, even with null, the activity is never used as a
        // fallback, so setListener(null) silences all three callbacks.
        if (listenerSet) return listener;
        return getActivity() instanceof ConfirmDialogListener ? (ConfirmDialogListener) getActivity() : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        TextView messageView = new TextView(requireActivity());
        // Converts 16 dp to pixels for the padding; on a screen with density 2.0 this gives 32 px
        // on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setText(args.getCharSequence("message"));
        // LinkMovementMethod lets link spans in the message respond to taps without dismissing the
        // note.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When dismissOnClick is false, a tap on the message does nothing, but links still
                // work.
                if (!dismissOnClick) return;
                // dismiss() is not a cancel, so onCancel does not run here; a tap on the message
                // reports only onNoteDismissed.
                dismiss();
                ConfirmDialogListener current = getListener();
                if (current != null) current.onNoteDismissed(getTag());
            }
        });
        ScrollView scrollView = new ScrollView(requireActivity());
        scrollView.addView(messageView);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(args.getString("title"));
        builder.setView(scrollView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConfirmDialogListener current = getListener();
                if (current != null) current.onDialogAction(getTag());
            }
        });
        // Mode 1 shows OK alone. The Cancel button has no listener; an AlertDialog button
        // dismisses without cancelling, so Cancel reports nothing. Only the back key or a touch
        // outside reaches onCancel.
        if (args.getInt("mode") != 1) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ConfirmDialogListener current = getListener();
        if (current != null) current.onNoteCancelled(getTag());
    }
}
