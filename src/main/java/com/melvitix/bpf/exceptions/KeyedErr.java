/*
 * Declares one method, getErrKey, which returns an error's string key.
 */
package com.melvitix.bpf.exceptions;

public interface KeyedErr{
    public String getErrKey();
}
