/*
 * Chooses which of four injected Protocol instances applies to a given HardwareVersion by
 * comparing the argument with == against fixed constants. V4.0 and V3.0 hardware each get their
 * own protocol, and V2.0 and V1.5 share the legacy one. Every other value, null included, gets the
 * fallback.
 */
package com.fendador.scribesdk.model.protocol;

import com.fendador.scribesdk.model.HardwareVersion;

public class MinProtocolKeeper {
    private Protocol fallbackProtocol;
    private Protocol legacyProtocol;
    private Protocol protocolV3;
    private Protocol protocolV4;

    public MinProtocolKeeper(
            Protocol fallbackProtocol,
            Protocol legacyProtocol,
            Protocol protocolV3,
            Protocol protocolV4
    ) {
        this.fallbackProtocol = fallbackProtocol;
        this.legacyProtocol = legacyProtocol;
        this.protocolV3 = protocolV3;
        this.protocolV4 = protocolV4;
    }

    /**
     * Example: SCRIBE_HW_V1_5 fails the V4.0 and V3.0 tests, matches the third branch, and so
     * returns legacyProtocol.
     */
    public Protocol protocolFor(final HardwareVersion hardwareVersion) {
        if (hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            return this.protocolV4;
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            return this.protocolV3;
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0
                || hardwareVersion == HardwareVersion.SCRIBE_HW_V1_5) {
            return this.legacyProtocol;
        }
        return this.fallbackProtocol;
    }
}
