package com.melvitix.bpf.exceptions;

/**
 * Unchecked error that carries a key, such as a status code of the CodeTable.
 */
public class SystemException extends RuntimeException implements KeyedErr {

    private static final long serialVersionUID = 1L;

    private final String errKey;

    public SystemException(String errKey, String message) {
        super(message);
        this.errKey = errKey;
    }

    public String getErrKey() {
        return errKey;
    }
}
