/*
 * Holds a view that may be detached and queues view actions sent while none is attached.
 * attachView replays the queued actions in arrival order, so results that arrive between detach
 * and reattach still reach the view.
 */
package vn.prilerex.sdk.ui.base;

import java.util.LinkedList;
import java.util.Queue;

public class BasePresenter<V extends BaseView> {
    private V view;
    private Queue<ViewAction<V>> pendingActions = new LinkedList<>();

    public void attachView(V view) {
        this.view = view;

        while (pendingActions.size() > 0) {
            ViewAction<V> action = pendingActions.poll();
            action.call(view);
        }
    }

    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }

    public void sendToView(ViewAction<V> action) {
        if (this.view == null) {
            pendingActions.add(action);
        } else {
            action.call(view);
        }
    }
}
