/*
 * Serves as the base for JavaPOS device services. Most BaseService calls are no-ops or return
 * fixed answers; the shared logic reads typed properties from the stored JposEntry and validates
 * them. setJposEntry must come before any property read, driverInfo, getDeviceServiceVersion or
 * smokeTest, because each of these dereferences the stored entry. Subclasses supply the connection
 * checks.
 */
package de.quarolio.jpos.common_etl.service.impl;

import de.quarolio.jpos.common_etl.service.CommonConst;
import de.quarolio.jpos.common_etl.service.PropertyDefinition;
import de.quarolio.jpos.common_etl.service.Syslog;

import java.util.List;
import java.util.Map;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

public abstract class CommonServiceImpl implements BaseService , JposServiceInstance {
    /**
     * Syslog's methods are static, so this instance only gives access to them.
     */
    private Syslog logger = new Syslog();
    protected String serviceName;
    private JposEntry jposEntry;
    /**
     * Set through setDeviceEnabled, and reset to false by close.
     */
    private boolean deviceEnabled;

    /**
     * Returns the exception rather than throwing it, so callers write throw
     * createJposException(...). A null cause selects the two-argument constructor.
     */
    protected JposException createJposException(int jposErrorCode, String errorMessage, Exception cause) throws JposException {
        if(cause==null){
            return new JposException(jposErrorCode, errorMessage);
        }
        return new JposException(jposErrorCode, errorMessage, cause);


    }

    protected abstract void checkConnection() throws JposException;

    public abstract boolean isConnected() throws JposException;

    public void checkHealth(int level) throws JposException {

    }

    public void claim(int timeout) throws JposException {

    }

    public void close() throws JposException {
        // Going through setDeviceEnabled lets a subclass override run its own disable logic on
        // close. The stored entry and service name stay set.
        setDeviceEnabled(false);
        System.gc();
        Runtime.getRuntime().gc();
    }

    public void deleteInstance() throws JposException {

    }

    public void directIO(int command, int[] data, Object object) throws JposException {

    }

    /**
     * Clears the caller's list and refills it with a three-line header, then one "name : value"
     * line for each property of the entry. For example, a property host with value x adds "host :
     * x\n".
     */
    public List<String> driverInfo(List<String> list, String jposPropertyCodeNamesStartWith, Class clazz) throws JposException {
        list.clear();
        list.add("\n");
        list.add("Dynamic properties :\n");
        list.add("--------------------\n");

        getJposEntry().getProps().forEachRemaining(p -> {
            // Assumes the entry's props iterator yields SimpleEntry.Prop objects; any other kind
            // throws ClassCastException.
            SimpleEntry.Prop prop = (SimpleEntry.Prop) p;
            list.add(prop.getName()+" : "+prop.getValue()+"\n");
        });

        return list;
    }

    public String getCheckHealthText() throws JposException {
        return "Not used method";
    }

    public boolean getClaimed() throws JposException {
        return false;
    }

    public boolean getDeviceEnabled() throws JposException {
        return deviceEnabled;
    }

    public String getDeviceServiceDescription() throws JposException {
        return "deviceServiceDescription : Not used property";
    }

    public int getDeviceServiceVersion() throws JposException {
        // The property must hold a numeric String. For example, "1014000" parses to 1014000, while
        // a non-numeric value throws NumberFormatException.
        return Integer.parseInt((String)parsePropValue("jposVersion"));
    }

    public boolean getFreezeEvents() throws JposException {
        return false;
    }

    public JposEntry getJposEntry() {
        return jposEntry;
    }

    public String getPhysicalDeviceDescription() throws JposException {
        return "physicalDeviceDescription : Not used method";
    }

    public String getPhysicalDeviceName() throws JposException {
        return "physicalDeviceName : Not used method";
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getState() throws JposException {
        return 0;
    }

    public void open(String logicalName, EventCallbacks cb) throws JposException {

    }

    /**
     * The returned value is typed by the caller's assignment or cast. A NullPointerException
     * during the lookup, as when no entry is set or no property of that name comes back, becomes
     * JPOS_PROPERTY_NOT_FOUND with the property name in the message.
     */
    protected <T> T parsePropValue(String propName) throws JposException {
        Object value=null;
        try {
            value = jposEntry.getProp(propName).getValue();
            return (T) value;
        } catch (NullPointerException ne ) {
            throw createJposException(CommonConst.JPOS_PROPERTY_NOT_FOUND,propName+ " property not found",ne);
        } catch (ClassCastException cce) {
            throw createJposException(CommonConst.JPOS_PROPERTY_NOT_FOUND,propName+ " invalid property type: "+value,cce);
        }

    }

    public void release() throws JposException {

    }

    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        this.deviceEnabled = deviceEnabled;
    }

    public void setFreezeEvents(boolean freezeEvents) throws JposException {

    }

    public void setJposEntry(JposEntry jposEntry) {
        this.jposEntry = jposEntry;
    }

    /**
     * Each checkList property must exist with its declared type. Only Integer, Boolean and String
     * are allowed; any other type throws IllegalArgumentException. Each defaultProperties entry
     * must exist and, unless its value is null, hold that value. Ends with versionCheck.
     */
    protected void smokeTest(List<PropertyDefinition> checkList, Map<String, String> defaultProperties) throws JposException {

        // The unboxing calls only force the cast to the declared type, and their results are
        // discarded. A wrong type therefore fails here, before any default values are compared.
        for(PropertyDefinition p : checkList){
            switch (p.getClazz().getName()){
                case "java.lang.Integer":
                    ((Integer) parsePropValue(p.getPropertyName())).intValue();
                    break;
                case "java.lang.Boolean":
                    ((Boolean) parsePropValue(p.getPropertyName())).booleanValue();
                    break;
                case "java.lang.String":
                    String value = (String) parsePropValue(p.getPropertyName());
                    break;
                default:
                    // IllegalArgumentException is unchecked and is not wrapped, so it reaches the
                    // caller as is.
                    throw  new IllegalArgumentException(p.getClazz().getName()+" not supported property type");
            }
        }

        for(Map.Entry<String,String> entry : defaultProperties.entrySet()) {
            try {
                // A null expected value only requires the property to exist.
                if (entry.getValue() == null) {
                    parsePropValue(entry.getKey());
                } else if (!parsePropValue(entry.getKey()).equals(entry.getValue())) {
                    throw new IllegalArgumentException(entry.getKey()+" is not "+entry.getValue());
                }
            }catch (Exception e){
                // Both a missing property and a mismatch end here as JPOS_PROPERTY_NOT_FOUND with
                // a null message; the cause carries the detail.
                throw createJposException(CommonConst.JPOS_PROPERTY_NOT_FOUND,null,e);

            }

        }
        // Runs only after every property check has passed.
        versionCheck();




    }



    protected void versionCheck() throws JposException {
        // For example, jposVersion "1013000" throws JPOS_ILLEGAL_VERSION_COMBINATION. The property
        // is parsed again when the message is built.
        if(getDeviceServiceVersion()!= CommonConst.deviceVersion114) {
            throw createJposException(CommonConst.JPOS_ILLEGAL_VERSION_COMBINATION,"Configuration version :" + getDeviceServiceVersion() + " not equal with service version : " + CommonConst.deviceVersion114,null);
        }
    }
}
