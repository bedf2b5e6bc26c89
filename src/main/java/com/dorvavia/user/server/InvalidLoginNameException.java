package com.dorvavia.user.server;

/**
 * A login name was rejected as invalid (null, too short or otherwise not allowed).
 */
public class InvalidLoginNameException extends Exception {
    public InvalidLoginNameException(String message) {
        super(message);
    }
}
