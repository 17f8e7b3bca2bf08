/*
 * Fragment base for a screen with a presenter: providePresenter is called once in onCreate, and
 * the fragment is the presenter's view while it is started, so results arriving while it is
 * stopped wait in the presenter's queue.
 */
package vn.prilerex.sdk.ui.base;

import android.app.Fragment;
import android.os.Bundle;

public abstract class BaseFragment<P extends BasePresenter<V>, V extends BaseView> extends Fragment implements BaseView {
    private P presenter;
    private ScreenFeedback feedback = new ScreenFeedback();

    protected abstract P providePresenter();

    public P getPresenter() {
        return presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = providePresenter();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onStart() {
        super.onStart();
        presenter.attachView((V) this);
    }

    @Override
    public void onStop() {
        presenter.detachView();
        super.onStop();
    }

    @Override
    public void showLoading() {
        showLoading(false);
    }

    @Override
    public void showLoading(boolean enableCancel) {
        feedback.showLoading(getActivity(), enableCancel);
    }

    @Override
    public void hideLoading() {
        feedback.hideLoading(getActivity());
    }

    @Override
    public void showError(String msg) {
        feedback.showError(getActivity(), msg);
    }
}
