/*
 * Subclasses FirebaseInstanceIdService without overriding anything, so the inherited behaviour
 * applies unchanged.
 */
package vn.prilerex.sdk.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
