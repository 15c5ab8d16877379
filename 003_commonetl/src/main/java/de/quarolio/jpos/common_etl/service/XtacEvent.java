/*
 * Maps lines read from the xTAC event socket to named events, each carrying the state value 0 or 1
 * it reports.
 */
package de.quarolio.jpos.common_etl.service;

public enum XtacEvent {
    Ping("HB",0),
    DrawerHasBeenOpened("drawer open",1),
    DrawerHasBeenClosed("drawer close",0),
    LampSwitchOff("lamp off",0),
    LampSwitchOn("lamp on",1),
    NfcNoTag("nfcnotag", 0),
    NfcTag("nfctag", 1)
    ;

    private String expectedMessage;

    private int newState;

    private String Message;

    XtacEvent(String expectedMessage, int newState) {
        this.expectedMessage = expectedMessage;
        this.newState = newState;
    }

    public int getNewState() {
        return newState;
    }

    /**
     * Matches by prefix, so "drawer open" also matches "drawer opened". A match stores the line on
     * this shared constant, so getMessage returns the last line it matched, from any thread.
     */
    public boolean match(String message) {
        int ifound = message.indexOf(expectedMessage);
        if(ifound == 0) {
            this.Message = message;
            return true;
        }else {
            return false;
        }
    }

    public String getMessage(){
        return Message;
    }

    public String[] parseParams(String message) {
        return new String[0];
    }
}
