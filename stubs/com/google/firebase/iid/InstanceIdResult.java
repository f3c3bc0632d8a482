// Stand-in for Firebase's InstanceIdResult: the answer to a registration token request.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
