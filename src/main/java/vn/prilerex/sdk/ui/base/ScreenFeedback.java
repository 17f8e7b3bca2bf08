/*
 * The loading dialog and error message behind BaseActivity's and BaseFragment's BaseView methods.
 * Presenters call them from io threads too, so each one runs on the activity's UI thread.
 */
package vn.prilerex.sdk.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

class ScreenFeedback {
    private ProgressDialog progressDialog;

    void showLoading(final Activity activity, final boolean enableCancel) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                }
                progressDialog.setCancelable(enableCancel);
                progressDialog.show();
            }
        });
    }

    void hideLoading(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    void showError(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
