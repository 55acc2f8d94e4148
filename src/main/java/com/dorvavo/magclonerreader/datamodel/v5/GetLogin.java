package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * The answer to an email and password login; on success value holds the signed-in user.
 */
public class GetLogin extends BaseJsonResponse {

    public GetLoginValue value;

    public static class GetLoginValue {
        public String UserGuid;
        public String UserToken;
    }
}
