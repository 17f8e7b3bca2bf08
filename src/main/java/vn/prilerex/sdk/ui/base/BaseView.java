/*
 * View contract for loading indicators and error messages shown by presenters.
 */
package vn.prilerex.sdk.ui.base;

public interface BaseView {
    void showLoading();
    void showLoading(boolean enableCancel);
    void hideLoading();
    void showError(String msg);
}
