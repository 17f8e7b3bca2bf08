/*
 * Drives the payment screen's server calls. It fetches the payment public key, the product list
 * and the product groups. After a store purchase, it obtains a server order id and then submits
 * the purchase receipt with that id. Every method builds its parameters from
 * ServiceUtils.getDefaultParams, runs the request on the io scheduler, moves the result to the
 * Android main thread and reports back only through sendToView with PaymentView callbacks. The
 * purchase flow needs an order first: getOrderId hands the TransactionDetails and order id to
 * doneGetOrderId, and processPaymentInApp takes that same pair.
 */
package vn.prilerex.sdk.ui.payment;

import android.util.Base64;

import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.Gson;

import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import vn.prilerex.sdk.SgameSDK;
import vn.prilerex.sdk.data.local.PreferenceUtils;
import vn.prilerex.sdk.data.model.BaseResponse;
import vn.prilerex.sdk.data.model.CreatePayResponse;
import vn.prilerex.sdk.data.model.GetAppInfoResponse;
import vn.prilerex.sdk.data.model.GetProductsResponse;
import vn.prilerex.sdk.data.model.Receipt;
import vn.prilerex.sdk.data.model.payment.ProductGroupResponse;
import vn.prilerex.sdk.data.remote.ServiceUtils;
import vn.prilerex.sdk.data.remote.SgameService;
import vn.prilerex.sdk.ui.base.BasePresenter;
import vn.prilerex.sdk.ui.base.ViewAction;

public class PaymentPresenter extends BasePresenter<PaymentView> {

    /**
     * One service instance per presenter, created when the presenter is constructed and reused by
     * every request below.
     */
    SgameService sgameService = ServiceUtils.createSgameService();
    PreferenceUtils pref = SgameSDK.getInstance().getPref();

    /**
     * Loads the app info and passes only its payment public key to the view. A response that is
     * not a success, or any thrown error, ends in onGetProductFailed. That is the same callback
     * the product requests use, so the view cannot tell from that call alone which request failed.
     */
    public void getPaymentPublicKey() {
        sgameService.getAppInfo(ServiceUtils.getDefaultParams())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.showLoading();
                            }
                        });
                    }
                })
                .doAfterTerminate(new Action0() {
                    // doAfterTerminate is also upstream of observeOn, so hideLoading is dispatched
                    // on the io thread as soon as the source ends. That can happen before the
                    // result callback below has run on the main thread.
                    @Override
                    public void call() {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.hideLoading();
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GetAppInfoResponse>() {
                    @Override
                    public void call(final GetAppInfoResponse response) {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                // A response that parsed can still be a failure;
                                // ServiceUtils.isSuccess decides, and getAppInfo is read only
                                // after it passes.
                                if (ServiceUtils.isSuccess(response)) {
                                    view.doneGetPaymentPublicToken(response.getAppInfo().getPaymentPublicKey());
                                }
                                else{
                                    view.onGetProductFailed();
                                }
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Network or parsing errors never reach the success check; the trace is
                        // printed and the view gets the same failure callback as a refused
                        // response.
                        throwable.printStackTrace();
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.onGetProductFailed();
                            }
                        });
                    }
                });
    }

    /**
     * Same request pattern as getPaymentPublicKey: the product list goes to doneGetProducts on
     * success, and onGetProductFailed is called on a refused response or an error.
     */
    public void getProducts() {
        sgameService.getProducts(ServiceUtils.getDefaultParams())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.showLoading();
                            }
                        });
                    }
                })
                .doAfterTerminate(new Action0() {
                    @Override
                    public void call() {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.hideLoading();
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GetProductsResponse>() {
                    @Override
                    public void call(final GetProductsResponse response) {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                if (ServiceUtils.isSuccess(response)) {
                                    view.doneGetProducts(response.getProducts());
                                } else {
                                    view.onGetProductFailed();
                                }
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.onGetProductFailed();
                            }
                        });
                    }
                });
    }

    /**
     * Requests the products arranged in groups. The request carries every default parameter plus
     * group set to "1", and on success the response's package group list goes to
     * doneGetProductGroups.
     */
    public void getProductGroup() {
        Map<String, String> params = ServiceUtils.getDefaultParams();
        // Added after the defaults, so if the default map already held a group entry, Map.put
        // replaces it with this value.
        params.put("group", "1");
        sgameService.getProductGroups(params)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.showLoading();
                            }
                        });
                    }
                })
                .doAfterTerminate(new Action0() {
                    @Override
                    public void call() {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.hideLoading();
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ProductGroupResponse>() {
                    @Override
                    public void call(final ProductGroupResponse response) {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                if (ServiceUtils.isSuccess(response)) {
                                    view.doneGetProductGroups(response.getPackageGroup());
                                } else {
                                    view.onGetProductFailed();
                                }
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.onGetProductFailed();
                            }
                        });
                    }
                });
    }

    /**
     * Asks the server for an order id for a completed store purchase, keyed by the purchased
     * product id. details is final because the success callback captures it and passes it back
     * unchanged with the order id through doneGetOrderId. The view then holds both values that
     * processPaymentInApp needs.
     */
    public void getOrderId(final TransactionDetails details) {
        Map<String, String> params = ServiceUtils.getDefaultParams();
        // package_id carries the store product id from the purchase data. If purchaseInfo or
        // purchaseData is null, this line throws before any request is made or any loading
        // indicator is shown.
        params.put("package_id", details.purchaseInfo.purchaseData.productId);
        sgameService.getOrderId(params)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.showLoading();
                            }
                        });
                    }
                })
                .doAfterTerminate(new Action0() {
                    @Override
                    public void call() {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.hideLoading();
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CreatePayResponse>() {
                    @Override
                    public void call(final CreatePayResponse response) {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                if (ServiceUtils.isSuccess(response)) {
                                    view.doneGetOrderId(details, response.getOrderId());
                                } else {
                                    // Unlike the lookups above, a refused order shows the server's
                                    // message through showError instead of a failure callback, and
                                    // doneGetOrderId is not called.
                                    view.showError(response.getMessage());
                                }
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        throwable.printStackTrace();
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(final PaymentView view) {
                                view.showError(throwable.getMessage());
                            }
                        });
                    }
                });
    }


    /**
     * Reports a completed store purchase to the server. The purchase data is rebuilt as a Receipt,
     * serialized to JSON with Gson, Base64-encoded and sent as receipt, together with the order id
     * obtained from getOrderId. On success the view gets processPaymentSuccess. Otherwise it gets
     * showError with the server's or the error's message and then processPaymentFailed, both with
     * the original transactionDetails.
     */
    public void processPaymentInApp(final TransactionDetails transactionDetails, String orderId) {
        PurchaseData purchaseData = transactionDetails.purchaseInfo.purchaseData;
        // Receipt fields are copied from the store purchase data. purchaseTime is turned from a
        // Date into epoch milliseconds with getTime, for example a Date at one second past the
        // epoch becomes 1000, and purchaseState is always written as 0.
        Receipt receipt = new Receipt()
                .withOrderId(purchaseData.orderId)
                .withPackageName(purchaseData.packageName)
                .withProductId(purchaseData.productId)
                .withPurchaseTime(purchaseData.purchaseTime.getTime())
                .withPurchaseState(0)
                .withDeveloperPayload(purchaseData.developerPayload)
                .withPurchaseToken(purchaseData.purchaseToken);

        // The JSON keys come from how Gson maps the Receipt class, so renaming Receipt fields
        // changes what the server receives.
        String receiptString = new Gson().toJson(receipt);
        Map<String, String> params = ServiceUtils.getDefaultParams();
        // getBytes uses the platform default charset, which is UTF-8 on Android. Base64.DEFAULT
        // pads the output and wraps it with newline characters, including a trailing one, so the
        // sent value contains line breaks.
        params.put("receipt", Base64.encodeToString(receiptString.getBytes(), Base64.DEFAULT));
        // This is the server order id from getOrderId, not purchaseData.orderId, which already
        // went into the receipt.
        params.put("order_id", orderId);
        sgameService.processPaymentInApp(params)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.showLoading();
                            }
                        });
                    }
                })
                .doAfterTerminate(new Action0() {
                    @Override
                    public void call() {
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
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
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                if (ServiceUtils.isSuccess(response)) {
                                    view.processPaymentSuccess(transactionDetails);
                                } else {
                                    // showError is called before processPaymentFailed within the
                                    // same view action.
                                    view.showError(response.getMessage());
                                    view.processPaymentFailed(transactionDetails);
                                }
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        throwable.printStackTrace();
                        sendToView(new ViewAction<PaymentView>() {
                            @Override
                            public void call(PaymentView view) {
                                view.showError(throwable.getMessage());
                                view.processPaymentFailed(transactionDetails);
                            }
                        });
                    }
                });
    }

}
