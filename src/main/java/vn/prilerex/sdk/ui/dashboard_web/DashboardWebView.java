/*
 * View callback telling the dashboard screen that Facebook connection finished.
 */
package vn.prilerex.sdk.ui.dashboard_web;

import vn.prilerex.sdk.ui.base.BaseView;

public interface DashboardWebView extends BaseView {
    void connectFacebookDone();
}
