/*
 * Shows the server's notice about the player's account and reports the player's choice to the
 * callback: 1 try again, 2 sign out, 3 open the details. Closed without a choice, it hands the
 * dismissal to its activity when that is a DialogInterface.OnDismissListener.
 */
package vn.prilerex.sdk.ui.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.listener.Callback;

public class NoticeDialog extends DialogFragment {
    private static final String KEY_MESSAGE = "message";

    private Callback<Integer> actionCallback;
    private boolean actionTaken;

    public static NoticeDialog getInstance(String message, Callback<Integer> actionCallback) {
        NoticeDialog dialog = new NoticeDialog();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        dialog.setArguments(args);
        dialog.actionCallback = actionCallback;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(R.string.notice_retry, action(1))
                .setNegativeButton(R.string.notice_logout, action(2))
                .setNeutralButton(R.string.notice_detail, action(3))
                .create();
    }

    private DialogInterface.OnClickListener action(final int actionId) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionTaken = true;
                actionCallback.onCallback(actionId);
            }
        };
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!actionTaken && getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
        }
    }
}
