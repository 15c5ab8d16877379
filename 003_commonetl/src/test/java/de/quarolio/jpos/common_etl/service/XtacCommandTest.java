/*
 * Tests the reply checks and message building of XtacCommand without a daemon. A reply of "errorN"
 * throws a socket error whose message depends on N. Commands with a fixed reply return true only
 * for that reply, and a null reply counts as false.
 */
package de.quarolio.jpos.common_etl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import jpos.JposException;

import org.junit.Test;

public class XtacCommandTest {
    @Test
    public void errorRepliesThrowAndFixedRepliesMustMatch() throws JposException {
        JposException e = assertThrows(JposException.class, () -> XtacCommand.DEV.checkCommandResponse("error3"));
        assertEquals(CommonConst.JPOS_SOCKET_ERROR, e.getErrorCode());
        assertEquals("Problems with HW access", e.getMessage());
        assertThrows(JposException.class, () -> XtacCommand.OPEN_DRAWER.checkCommandResponse("error1"));

        assertTrue(XtacCommand.OPEN_DRAWER.checkCommandResponse("ok"));
        assertFalse(XtacCommand.OPEN_DRAWER.checkCommandResponse("close"));
        // GET_DRAWER_STATE accepts "close" as a valid reply where OPEN_DRAWER does not.
        assertTrue(XtacCommand.GET_DRAWER_STATE.checkCommandResponse("close"));
        assertFalse(XtacCommand.GET_DRAWER_STATE.checkCommandResponse(null));
        // Parameters are appended after the command text, separated by spaces.
        assertEquals("lamp 0 on 5 7", XtacCommand.LAMP_SWITCH_ON.toMessage("5", "7"));
    }
}
