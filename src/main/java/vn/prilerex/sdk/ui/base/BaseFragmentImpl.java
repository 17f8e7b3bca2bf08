/*
 * Concrete fragment base using a plain BasePresenter, for screens needing no custom presenter.
 */
package vn.prilerex.sdk.ui.base;

public class BaseFragmentImpl extends BaseFragment<BasePresenter<BaseView>, BaseView> implements BaseView {
    @Override
    protected BasePresenter providePresenter() {
        return new BasePresenter<>();
    }
}
