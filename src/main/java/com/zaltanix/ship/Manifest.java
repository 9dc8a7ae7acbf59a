/*
 * Exposes the app's custom permission name as a string constant.
 */
package com.zaltanix.ship;

public final class Manifest {

  public static final class permission { 
    public static final String MIPUSH_RECEIVE = "com.zaltanix.ship.permission.MIPUSH_RECEIVE";
  }
}
