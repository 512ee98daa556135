package com.ixdatix.Presentity.stubs;

import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

/**
 * Stand-in for the device's Google push registration (Google Play services and Firebase's servers can't be
 * had): FirebaseInstanceId hands out one registration token per installation, without a FirebaseApp.
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private static final String TOKEN = "stub-" + UUID.randomUUID();

    @Implementation
    protected static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = Shadow.newInstanceOf(FirebaseInstanceId.class);
        return instance;
    }

    @Implementation
    protected String getToken() {
        return TOKEN;
    }
}
