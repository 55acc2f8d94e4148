// Stand-in for Amazon in-app purchasing's user id answer.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
    private final String userId;

    GetUserIdResponse(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
