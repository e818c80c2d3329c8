// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: BuyClient talks to an in-process shop (ShopServer) whose products come
// from stubs/data/shopify-shop.json.
package com.shopify.buy.dataprovider;

/**
 * A request the shop refused. The error body is the shop's JSON answer, e.g.
 * {"errors":{"customer":{"email":[{"code":"taken","message":"..."}]}}}.
 */
public class BuyClientError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int mStatus;
    private final String mErrorBody;
    private String mRequest = "";

    BuyClientError(int status, String errorBody) {
        super("HTTP " + status + " " + reason(status));
        mStatus = status;
        mErrorBody = errorBody;
    }

    /** The JSON body of the refusal. */
    public String getRetrofitErrorBody() {
        return mErrorBody;
    }

    /** A one-line description of the HTTP response. */
    public String getRetrofitResponse() {
        return "Response{code=" + mStatus + ", message=" + reason(mStatus) + ", request=" + mRequest + "}";
    }

    BuyClientError forRequest(String request) {
        mRequest = request;
        return this;
    }

    private static String reason(int status) {
        switch (status) {
            case 401:
                return "Unauthorized";
            case 404:
                return "Not Found";
            case 422:
                return "Unprocessable Entity";
            default:
                return "Error";
        }
    }
}
