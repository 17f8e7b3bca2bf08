/*
 * Full-screen dialog over the game that holds DashboardWebFragment. The page asks to close it by
 * posting DismissDialogDashboardWebEvent on the default EventBus, from its script thread too, so
 * the event is taken on the main thread while the dialog is shown.
 */
package vn.prilerex.sdk.ui.dashboard_web;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vn.prilerex.sdk.R;
import vn.prilerex.sdk.eventbus.DismissDialogDashboardWebEvent;

public class DashboardWebContainerDialog extends DialogFragment {

    public static DashboardWebContainerDialog getInstance() {
        return new DashboardWebContainerDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setId(R.id.container);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, (Fragment) DashboardWebFragment.getInstance())
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDismissEvent(DismissDialogDashboardWebEvent event) {
        dismiss();
    }
}
