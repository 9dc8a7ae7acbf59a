/*
 * Holds one mobile signal strength reading in dBm, which is 0 if none is set.
 */
package com.zaltanix.ship.model;

public class MobileSignalStatus {

    private int dbm;

    public MobileSignalStatus() {
    }

    public MobileSignalStatus(int dbm) {

        this.dbm = dbm;
    }

    public int getDbm() {
        return dbm;
    }

    public void setDbm(int dbm) {
        this.dbm = dbm;
    }
}
