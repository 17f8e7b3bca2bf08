/*
 * Deferred operation on a view, queued or run by BasePresenter.
 */
package vn.prilerex.sdk.ui.base;

public interface ViewAction<V extends BaseView> {
    void call(V view);
}
