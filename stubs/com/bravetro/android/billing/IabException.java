// Stand-in for the older in-app billing helper's IabException: a failed billing call and its
// result.
package com.bravetro.android.billing;

public class IabException extends Exception {
    private final IabResult result;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result) {
        super(result.toString());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
