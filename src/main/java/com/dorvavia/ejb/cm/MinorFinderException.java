package com.dorvavia.ejb.cm;

import javax.ejb.FinderException;

/**
 * No content exists with the minor of a content id.
 */
public class MinorFinderException extends FinderException {

    public MinorFinderException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
