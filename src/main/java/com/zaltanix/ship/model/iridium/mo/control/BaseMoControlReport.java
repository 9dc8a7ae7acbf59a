package com.zaltanix.ship.model.iridium.mo.control;

import com.zaltanix.ship.model.iridium.BaseIridiumReport;

abstract class BaseMoControlReport extends BaseIridiumReport{
    /**
     * Fills in the fixed header bytes shared by every control report.
     */
    BaseMoControlReport() {
        setMessageFlag1((byte) (0xEB));
        setMessageFlag2((byte) (0x90));
        setHeadIEI((byte) 0x86);
    }
}
