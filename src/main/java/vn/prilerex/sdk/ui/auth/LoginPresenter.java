/*
 * Obtains a service access token, either from the play-now endpoint or by exchanging a Facebook
 * token, and hands it to LoginView. Both requests start from getDefaultParams, run on the io
 * scheduler and deliver their result on the main thread. There, ServiceUtils.isSuccess chooses
 * between onLoginSuccess and showError with the server message. Only play-now shows a loading
 * state and reports transport errors to the user; the Facebook path only prints them.
 */
package vn.prilerex.sdk.ui.auth;

import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import vn.prilerex.sdk.data.model.PlayNowResponse;
import vn.prilerex.sdk.data.remote.ServiceUtils;
import vn.prilerex.sdk.data.remote.SgameService;
import vn.prilerex.sdk.ui.base.BasePresenter;
import vn.prilerex.sdk.ui.base.ViewAction;

public class LoginPresenter extends BasePresenter<LoginView> {

    /**
     * Each presenter instance creates its own service through ServiceUtils.
     */
    private SgameService sgameService = ServiceUtils.createSgameService();

    public void getPlayNowAccessToken() {
        Map<String, String> params = ServiceUtils.getDefaultParams();
        sgameService.playNow(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // These hooks sit after observeOn, so this one runs on the thread that
                        // subscribes, and doAfterTerminate below runs on the main thread after the
                        // result or error is handled.
                        sendToView(new ViewAction<LoginView>() {
                            @Override
                            public void call(LoginView view) {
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
                        sendToView(new ViewAction<LoginView>() {
                            @Override
                            public void call(LoginView view) {
                                view.hideLoading();
                            }
                        });
                    }
                })
                .subscribe(new Action1<PlayNowResponse>() {
                    @Override
                    public void call(final PlayNowResponse response) {
                        sendToView(new ViewAction<LoginView>() {
                            @Override
                            public void call(LoginView view) {
                                // A reply can arrive without a transport error yet still fail
                                // isSuccess; in that case its message is shown instead of logging
                                // in.
                                if (ServiceUtils.isSuccess(response)) {
                                    view.onLoginSuccess(response.getAccessToken());
                                } else {
                                    view.showError(response.getMessage());
                                }
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        sendToView(new ViewAction<LoginView>() {
                            @Override
                            public void call(LoginView view) {
                                // Transport failures reach the user here as the exception's
                                // message.
                                view.showError(throwable.getMessage());
                            }
                        });
                    }
                });
    }

    public void loginFacebook(String fbAccessToken) {
        Map<String, String> params = ServiceUtils.getDefaultParams();
        // The Facebook token is sent under big4_access_token along with a fixed big4_type of "0",
        // on top of the defaults.
        params.put("big4_access_token", fbAccessToken);
        params.put("big4_type", "0");
        // This call has no loading hooks, so nothing is shown while the exchange runs.
        sgameService.loginFacebook(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PlayNowResponse>() {
                               @Override
                               public void call(final PlayNowResponse response) {
                                   sendToView(new ViewAction<LoginView>() {
                                       @Override
                                       public void call(LoginView view) {
                                           // Same success rule as play-now: the service token from
                                           // the reply, not the Facebook token, is passed to the
                                           // view.
                                           if (ServiceUtils.isSuccess(response)) {
                                               view.onLoginSuccess(response.getAccessToken());
                                           } else {
                                               view.showError(response.getMessage());
                                           }
                                       }
                                   });
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   // The error only goes to the stack trace; the view is not
                                   // notified.
                                   throwable.printStackTrace();
                               }
                           }
                );
    }
}
