package app.ralnonor.mobile.auth;

import android.content.Context;

import app.ralnonor.mobile.Api;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Asks the server whether it still recognises this device and whether
 * it should be wiped. Anything that cannot be determined (no device
 * credential, offline, odd response) reports UNKNOWN.
 */
public final class Device {

    public enum Status { SIGNED_IN, SIGNED_OUT, WIPE, UNKNOWN }

    private Device() {}

    /**
     * Returns UNKNOWN, without a request, when there is no device credential.
     */
    public static Status check(Context context) {
        String header = Session.deviceHeader(context);
        if (header == null) return Status.UNKNOWN;
        Api.Response response = Api.get(context, "/api/app/device-status",
            Collections.singletonMap("X-Ralnonor-Device", header));
        // Checked before ok(). These statuses are not-ok responses that still carry a definite
        // answer.
        if (response.status == 401 || response.status == 404) {
            // Our device is not a current one: signed out here.
            return Status.SIGNED_OUT;
        }
        if (!response.ok()) return Status.UNKNOWN;
        JSONObject json = response.json();
        if (json.optBoolean("wipe", false)) return Status.WIPE;
        // A missing signedIn field counts as signed in. wipe is tested first, so it wins even when
        // signedIn is true.
        if (json.optBoolean("signedIn", true)) return Status.SIGNED_IN;
        return Status.SIGNED_OUT;
    }
}
