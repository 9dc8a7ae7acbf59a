/*
 * Two-outcome callback: success carries a result string, error carries nothing.
 */
package com.zaltanix.ship.interfaces;

public interface SimpleCallback {
    void success(String dispatchResult);

    void error();
}
