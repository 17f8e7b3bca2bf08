/*
 * Activity base for a screen with a presenter: providePresenter is called once in onCreate, and
 * the screen is the presenter's view while it is started, so results arriving while it is stopped
 * wait in the presenter's queue.
 */
package vn.prilerex.sdk.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public abstract class BaseActivity<P extends BasePresenter<V>, V extends BaseView> extends Activity implements BaseView {
    private P presenter;
    private ScreenFeedback feedback = new ScreenFeedback();

    protected abstract P providePresenter();

    public P getPresenter() {
        return presenter;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = providePresenter();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onStart() {
        super.onStart();
        presenter.attachView((V) this);
    }

    @Override
    protected void onStop() {
        presenter.detachView();
        super.onStop();
    }

    @Override
    public void showLoading() {
        showLoading(false);
    }

    @Override
    public void showLoading(boolean enableCancel) {
        feedback.showLoading(this, enableCancel);
    }

    @Override
    public void hideLoading() {
        feedback.hideLoading(this);
    }

    @Override
    public void showError(String msg) {
        feedback.showError(this, msg);
    }
}
