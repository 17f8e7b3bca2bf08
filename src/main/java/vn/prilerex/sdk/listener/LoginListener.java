package vn.prilerex.sdk.listener;

/**
 * Single-method listener that receives an access token when a login path succeeds.
 */
public interface LoginListener {
    void onSuccess(String accessToken);
}
