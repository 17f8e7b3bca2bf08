/*
 * Declares an empty class with no fields or methods, so only its type carries meaning.
 */
package vn.prilerex.sdk.eventbus;

public class DismissDialogDashboardEvent {
}
