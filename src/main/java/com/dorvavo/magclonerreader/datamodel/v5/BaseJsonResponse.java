package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * The plain server answer: whether the call worked and, when it did not, a message for the user.
 */
public class BaseJsonResponse {

    public boolean success;
    public String message;
}
