/*
 * Checks the three outcomes of ErrorConstant.convertErrorCode. A known code returns the shared
 * constant whatever message comes with it. An unknown code with a non-empty message gets a fresh
 * ErrorCode of -1 carrying that message. An empty or null message falls back to ERROR_UNKNOWN,
 * including for code -1.
 */
package net.zenretia.communication.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ErrorConstantTest {

    @Test
    public void knownCodesGiveTheSharedInstanceAndOthersTheirMessageOrUnknown() {
        assertSame(ErrorConstant.ERROR_SERIAL_PORT_TIMEOUT, ErrorConstant.convertErrorCode(-6, "ignored"));
        assertSame(ErrorConstant.ERROR_ORDER_NUMBER, ErrorConstant.convertErrorCode(4, null));

        ErrorCode other = ErrorConstant.convertErrorCode(12345, "柜门故障");
        assertEquals(-1, other.getErrorCode());
        assertEquals("柜门故障", other.getErrorMessage());

        assertSame(ErrorConstant.ERROR_UNKNOWN, ErrorConstant.convertErrorCode(12345, ""));
        assertSame(ErrorConstant.ERROR_UNKNOWN, ErrorConstant.convertErrorCode(-1, null));
    }
}
