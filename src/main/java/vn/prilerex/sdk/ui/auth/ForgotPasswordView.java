/*
 * View contract for the forgot-password screen that adds nothing to BaseView.
 */
package vn.prilerex.sdk.ui.auth;

import vn.prilerex.sdk.ui.base.BaseView;

public interface ForgotPasswordView extends BaseView {

}
