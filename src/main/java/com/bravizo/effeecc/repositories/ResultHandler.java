/*
 * Callback pair: onSuccess gets the result, onFailure the error.
 */
package com.bravizo.effeecc.repositories;

public interface ResultHandler<T> {
    void onSuccess(T success);
    void onFailure(java.lang.Exception e);
}
