// Stand-in for the older in-app billing helper's IabResult (the store's billing service answer):
// a response code and its message. Members as TrialHasExpiredActivity calls them:
// a() the response code, c() success, d() failure.
package com.bravetro.android.billing;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message == null || message.trim().isEmpty()
                ? IabHelper.b(response)
                : message + " (response: " + IabHelper.b(response) + ")";
    }

    public int a() {
        return response;
    }

    public boolean c() {
        return response == IabHelper.RESULT_OK;
    }

    public boolean d() {
        return !c();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
