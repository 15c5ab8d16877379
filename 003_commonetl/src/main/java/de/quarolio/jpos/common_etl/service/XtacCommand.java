/*
 * Names the text commands sent over the xTAC command socket, builds each command line with
 * optional parameters, and judges the daemon's reply. Action commands must answer with an exact
 * expected text. Query commands accept any reply that is neither null nor one of the three error
 * codes.
 */
package de.quarolio.jpos.common_etl.service;

import java.util.HashMap;
import java.util.Map;

import jpos.JposException;

public enum XtacCommand {
    OPEN_DRAWER("drawer open",true,"ok"),
    LAMP_SWITCH_ON("lamp 0 on",true,"ok"),
    LAMP_SWITCH_OFF("lamp 0 off",true,"ok"),
    GET_LAMP_STATE("lamp",false,null) ,
    LED_NFC_ON("led nfc on",true,"ok"),
    LED_NFC_OFF("led nfc off",true,"ok"),
    LED_PWR_ON("led pwr on",true,"ok"),
    LED_PWR_OFF("led pwr off",true,"ok"),
    GET_DRAWER_STATE("drawer",false,null),
    SERNOXTAC("sernoxtac",false,null),
    SERNOCARR("sernocarrier",false,null),
    SERNODOCK("sernodock",false,null),
    SERNODOCKXT("sernodockxt",false,null),
    HOSTID("hostid",false,null),
    DEV("dev",false,null),
    SHOP("shop",false,null),
    SUB("sub",false,null),
    BL_VALUE("bl",false,null),
    BL_DEFAULT_VALUE("bldefault",false,null),
    BL_MAXIMUM_VALUE("blmax",false,null),
    VERSION("ver",false,null),

    ;

    private String command;
    private boolean isUniqueResponse;
    private String expectedResponse;

    private Map<String, String> resultConverter = new HashMap<>();

    XtacCommand(String command, boolean isUniqueResponse, String expectedResponse) {
        this.command = command;
        this.isUniqueResponse = isUniqueResponse;
        this.expectedResponse = expectedResponse;
    }

    public boolean checkCommandResponse(String response) throws JposException {
        // Rebuilt on each call. A reply equal to one of these keys throws a JposException with
        // JPOS_SOCKET_ERROR and the mapped text, rather than returning false.
        Map<String, String> errorMessageMap = new HashMap<>();
        errorMessageMap.put("error1", "No or invalid command");
        errorMessageMap.put("error2", "Invalid parameters");
        errorMessageMap.put("error3", "Problems with HW access");

        // A null reply counts as a failed check, not as an error.
        if(response == null) {
            return false;
        }
        if (errorMessageMap.containsKey(response)){
            throw new JposException(CommonConst.JPOS_SOCKET_ERROR,errorMessageMap.get(response));
        }

        // Queries such as VERSION answer with data, so any other text passes.
        if(!isUniqueResponse) {
            return true;
        }
        // For example, OPEN_DRAWER passes only on exactly ok. sendCommand trims the reply before
        // this check.
        return  response.equals(expectedResponse);
    }



    public String toMessage(String... params) {
        StringBuffer parametrizedCommand = new StringBuffer();
        parametrizedCommand.append(command);
        for (String param: params) {
            // Each parameter adds one space, so SUB.toMessage("x") gives "sub x" and
            // LAMP_SWITCH_ON.toMessage() gives "lamp 0 on". No line terminator is added.
            parametrizedCommand.append(" "+param);
        }
        return parametrizedCommand.toString();
    }

}
