/*
 * Outcome of handing one message to a link's writeData.
 */
package com.zaltanix.ship.communication.connection;

public enum  WriteDataStatus {
    FAILED,
    SUCCESS,
    FULL
}
