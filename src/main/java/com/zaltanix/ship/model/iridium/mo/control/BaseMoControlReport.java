/*
 * Package-private base that stamps each control report with the standard flag bytes and the
 * control header IEI. Because it runs before any subclass constructor body, subclasses can build
 * on these header values.
 */
package com.zaltanix.ship.model.iridium.mo.control;

import com.zaltanix.ship.constant.IridiumConstant;
import com.zaltanix.ship.model.iridium.BaseIridiumReport;

abstract class BaseMoControlReport extends BaseIridiumReport{
    BaseMoControlReport() {
        setMessageFlag1(IridiumConstant.MessageFlag.IEI1);
        setMessageFlag2(IridiumConstant.MessageFlag.IEI2);
        setHeadIEI(IridiumConstant.MessageMoIEI.CONTROL);
    }
}
