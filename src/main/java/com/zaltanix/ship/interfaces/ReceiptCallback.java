/*
 * Callback contract that hands a received raw byte payload to an implementer.
 */
package com.zaltanix.ship.interfaces;

public interface ReceiptCallback {
    void receivedMessage(byte[] data);
}
