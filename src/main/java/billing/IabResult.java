/*
 * Pairs a billing response code with a message and treats only code 0 as success.
 */
package billing;

public class IabResult {
    int response;
    String message;

    public IabResult(int r, String msg) {
        response = r;
        // A blank message is replaced by the code's description; otherwise the description is
        // appended in the form "msg (response: description)".
        if (msg == null || msg.trim().length() == 0) {
            message = IabHelper.getResponseDesc(r);
        } else {
            message = msg + " (response: " + IabHelper.getResponseDesc(r) + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
