/*
 * Declares an empty class with no fields or methods, so only its type distinguishes it.
 */
package vn.prilerex.sdk.eventbus;

public class DismissDialogLoginEvent {
}
