/*
 * View contract that receives the outcome of validating an access token together with the user
 * info returned.
 */
package vn.prilerex.sdk.ui.auth;

import vn.prilerex.sdk.data.model.UserInfo;
import vn.prilerex.sdk.ui.base.BaseView;

public interface LoginActivityView extends BaseView {
    void onTokenValidateResult(boolean isValid, String accessToken, UserInfo userInfo);
}
