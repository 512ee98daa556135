/*
 * Empty subclass of Firebase's instance-ID service that adds no behavior of its own.
 */
package com.ixdatix.Presentity.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public final class FirebaseIdService extends FirebaseInstanceIdService {
}
