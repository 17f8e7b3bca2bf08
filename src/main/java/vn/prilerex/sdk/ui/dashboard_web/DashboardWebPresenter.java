/*
 * Binds the player's Facebook account to the signed-in account through api/auth/connectbig4, with
 * the Facebook token sent the way LoginPresenter.loginFacebook sends it. Success tells the view
 * connectFacebookDone; a refusal or a transport error shows its message.
 */
package vn.prilerex.sdk.ui.dashboard_web;

import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import vn.prilerex.sdk.data.model.BaseResponse;
import vn.prilerex.sdk.data.remote.ServiceUtils;
import vn.prilerex.sdk.data.remote.SgameService;
import vn.prilerex.sdk.ui.base.BasePresenter;
import vn.prilerex.sdk.ui.base.ViewAction;

public class DashboardWebPresenter extends BasePresenter<DashboardWebView> {

    private SgameService sgameService = ServiceUtils.createSgameService();

    public void connectFacebook(String fbAccessToken) {
        Map<String, String> params = ServiceUtils.getDefaultParams();
        params.put("big4_access_token", fbAccessToken);
        params.put("big4_type", "0");
        sgameService.connectFacebook(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseResponse>() {
                    @Override
                    public void call(final BaseResponse response) {
                        sendToView(new ViewAction<DashboardWebView>() {
                            @Override
                            public void call(DashboardWebView view) {
                                if (ServiceUtils.isSuccess(response)) {
                                    view.connectFacebookDone();
                                } else {
                                    view.showError(response.getMessage());
                                }
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        sendToView(new ViewAction<DashboardWebView>() {
                            @Override
                            public void call(DashboardWebView view) {
                                view.showError(throwable.getMessage());
                            }
                        });
                    }
                });
    }
}
