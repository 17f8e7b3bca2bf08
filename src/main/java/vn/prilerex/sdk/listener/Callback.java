package vn.prilerex.sdk.listener;

/**
 * Generic single-method callback handing one value of type T to its receiver.
 */
public interface Callback<T> {
    void onCallback(T object);
}
