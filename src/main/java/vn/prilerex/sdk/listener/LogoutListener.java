package vn.prilerex.sdk.listener;

/**
 * Single-method listener called with no arguments when a logout succeeds.
 */
public interface LogoutListener {
    void onSuccess();
}
