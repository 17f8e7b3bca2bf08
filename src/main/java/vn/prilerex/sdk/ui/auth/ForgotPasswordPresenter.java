/*
 * Sends a forgot-password request and relays its progress and reply to the view. The default
 * service parameters are extended with the username and email. The call runs on the io scheduler
 * and its result is handled on the main thread, where the server message is shown through
 * showError. A failed request shows its error message the same way.
 */
package vn.prilerex.sdk.ui.auth;

import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import vn.prilerex.sdk.data.model.BaseResponse;
import vn.prilerex.sdk.data.remote.ServiceUtils;
import vn.prilerex.sdk.data.remote.SgameService;
import vn.prilerex.sdk.ui.base.BasePresenter;
import vn.prilerex.sdk.ui.base.ViewAction;

public class ForgotPasswordPresenter extends BasePresenter<ForgotPasswordView> {

    /**
     * Each presenter instance creates its own service through ServiceUtils.
     */
    SgameService sgameService = ServiceUtils.createSgameService();

    public void requestForgotPassword(final String username, final String email) {
        // Default params plus username and email
        Map<String, String> params = ServiceUtils.getDefaultParams();
        params.put("username", username);
        params.put("email", email);
        sgameService.forgotPassword(params)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // These hooks sit above subscribeOn, so this one and the hideLoading hook
                        // run on the io thread; sendToView carries them to the view.
                        sendToView(new ViewAction<ForgotPasswordView>() {
                            @Override
                            public void call(ForgotPasswordView view) {
                                view.showLoading();
                            }
                        });
                    }
                })
                .doAfterTerminate(new Action0() {
                    @Override
                    public void call() {
                        // doAfterTerminate fires after both success and error, so the loading
                        // state always ends.
                        sendToView(new ViewAction<ForgotPasswordView>() {
                            @Override
                            public void call(ForgotPasswordView view) {
                                view.hideLoading();
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseResponse>() {
                    @Override
                    public void call(final BaseResponse response) {
                        // Every reply, successful or not, reaches the user through showError with
                        // the server's message text.
                        sendToView(new ViewAction<ForgotPasswordView>() {
                            @Override
                            public void call(ForgotPasswordView view) {
                                view.showError(response.getMessage());
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        throwable.printStackTrace();
                        sendToView(new ViewAction<ForgotPasswordView>() {
                            @Override
                            public void call(ForgotPasswordView view) {
                                view.showError(throwable.getMessage());
                            }
                        });
                    }
                });
    }
}
