// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which is not served
// here: the listener of real-time updates.
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListener {
    void onUpdate(ConfigUpdate configUpdate);

    void onError(FirebaseRemoteConfigException error);
}
