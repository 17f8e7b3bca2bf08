/*
 * Validates an access token by fetching user info and reports the outcome to LoginActivityView.
 * The request runs on the io scheduler, with a loading state shown around it. On the main thread,
 * ServiceUtils.isSuccess picks the true or false branch of onTokenValidateResult, and the token
 * and the full response are passed along either way. Transport errors are shown to the user.
 */
package vn.prilerex.sdk.ui.auth;

import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import vn.prilerex.sdk.data.model.UserInfo;
import vn.prilerex.sdk.data.remote.ServiceUtils;
import vn.prilerex.sdk.data.remote.SgameService;
import vn.prilerex.sdk.ui.base.BasePresenter;
import vn.prilerex.sdk.ui.base.ViewAction;

public class LoginActivityPresenter extends BasePresenter<LoginActivityView> {

    /**
     * Each presenter instance creates its own service through ServiceUtils.
     */
    SgameService sgameService = ServiceUtils.createSgameService();

    public void checkAccessToken(final String accessToken) {
        // accessToken is not added to these parameters; it is captured only so the view gets it
        // back with the result.
        Map<String, String> params = ServiceUtils.getDefaultParams();

        sgameService.getUserInfo(params)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // These hooks sit above subscribeOn, so this one and the hideLoading hook
                        // run on the io thread.
                        sendToView(new ViewAction<LoginActivityView>() {
                            @Override
                            public void call(LoginActivityView view) {
                                view.showLoading();
                            }
                        });
                    }
                })
                .doAfterTerminate(new Action0() {
                    @Override
                    public void call() {
                        sendToView(new ViewAction<LoginActivityView>() {
                            @Override
                            public void call(LoginActivityView view) {
                                view.hideLoading();
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<UserInfo>() {
                    @Override
                    public void call(final UserInfo userInfo) {
                        sendToView(new ViewAction<LoginActivityView>() {
                            @Override
                            public void call(LoginActivityView view) {
                                // Both branches hand over the full UserInfo, because on failure
                                // the activity reads its status, message and detail link.
                                if (ServiceUtils.isSuccess(userInfo)) {
                                    view.onTokenValidateResult(true, accessToken, userInfo);
                                } else {
                                    view.onTokenValidateResult(false, accessToken, userInfo);
                                }
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        // The activity keeps its current screen and shows the error.
                        throwable.printStackTrace();
                        sendToView(new ViewAction<LoginActivityView>() {
                            @Override
                            public void call(LoginActivityView view) {
                                view.showError(throwable.getMessage());
                            }
                        });
                    }
                });
    }
}
