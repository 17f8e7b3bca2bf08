/*
 * Checks that BasePresenter queues each sendToView action while no view is attached and replays
 * them in order on attachView, runs them at once while a view is attached, and queues again after
 * detachView.
 */
package vn.prilerex.sdk.ui.base;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BasePresenterTest {

    /**
     * Records each call as a string; showLoading(boolean) records nothing, as this test never
     * sends it.
     */
    private static class RecordingView implements BaseView {
        final List<String> calls = new ArrayList<>();

        @Override
        public void showLoading() {
            calls.add("loading");
        }

        @Override
        public void showLoading(boolean enableCancel) {
        }

        @Override
        public void hideLoading() {
            calls.add("hide");
        }

        @Override
        public void showError(String msg) {
            calls.add(msg);
        }
    }

    @Test
    public void actionsWaitWhileDetachedAndReplayInOrder() {
        BasePresenter<BaseView> presenter = new BasePresenter<>();
        RecordingView view = new RecordingView();
        presenter.sendToView(BaseView::showLoading);
        presenter.sendToView(v -> v.showError("refused"));
        assertEquals(0, view.calls.size());

        presenter.attachView(view);
        assertEquals(Arrays.asList("loading", "refused"), view.calls);
        // While attached, the action runs at once and lands third.
        presenter.sendToView(BaseView::hideLoading);
        assertEquals("hide", view.calls.get(2));

        presenter.detachView();
        // After detaching, the action waits and only reaches the view when it is attached again.
        presenter.sendToView(v -> v.showError("later"));
        assertEquals(3, view.calls.size());
        presenter.attachView(view);
        assertEquals("later", view.calls.get(3));
    }
}
