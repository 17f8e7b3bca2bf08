/*
 * Obtains a service access token, from the play-now endpoint, an email login, a sign-up or by
 * exchanging a Facebook token, and hands it to LoginView. Every request starts from
 * getDefaultParams, runs on the io scheduler and delivers its result on the main thread. There,
 * ServiceUtils.isSuccess chooses between onLoginSuccess and showError with the server message.
 * Only the Facebook path shows no loading state; every path reports transport errors to the
 * user.
 */
package vn.prilerex.sdk.ui.auth;

import java.util.Map;

import rx.Observable;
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
        requestAccessToken(sgameService.playNow(params));
    }

    /**
     * Signs in with an email (or username) and password, through api/auth/login.
     */
    public void login(String email, String password) {
        Map<String, String> params = ServiceUtils.getDefaultParams();
        params.put("email", email);
        params.put("password", password);
        requestAccessToken(sgameService.login(params));
    }

    /**
     * Creates an account and signs in to it, through api/auth/register.
     */
    public void register(String username, String email, String password) {
        Map<String, String> params = ServiceUtils.getDefaultParams();
        params.put("username", username);
        params.put("email", email);
        params.put("password", password);
        requestAccessToken(sgameService.register(params));
    }

    /**
     * Play-now, email login and sign-up share this: a loading state, then the token or the
     * server's message.
     */
    private void requestAccessToken(Observable<PlayNowResponse> request) {
        request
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
                               public void call(final Throwable throwable) {
                                   throwable.printStackTrace();
                                   sendToView(new ViewAction<LoginView>() {
                                       @Override
                                       public void call(LoginView view) {
                                           view.showError(throwable.getMessage());
                                       }
                                   });
                               }
                           }
                );
    }
}
