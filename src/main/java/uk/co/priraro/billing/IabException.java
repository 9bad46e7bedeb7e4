package uk.co.priraro.billing;

/**
 * Thrown when a billing call fails; carries the {@link IabResult}.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        super(r.getMessage());
        mResult = r;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() { return mResult; }
}
