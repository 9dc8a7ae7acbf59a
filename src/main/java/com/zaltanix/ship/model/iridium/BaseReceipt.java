/*
 * Abstract receipt handler that receives raw bytes and reports which message type it handles.
 */
package com.zaltanix.ship.model.iridium;

import com.zaltanix.ship.interfaces.ReceiptCallback;

public abstract class BaseReceipt implements ReceiptCallback {
    public abstract byte getMessageType();
}
