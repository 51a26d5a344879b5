/*
 * Listener handed a list of results on success, or signalled on failure.
 */
package com.soltetor.litez.runtime;

import java.util.List;

public interface Callback<T> {
    void success(List<T> res);
    void failure();
}
