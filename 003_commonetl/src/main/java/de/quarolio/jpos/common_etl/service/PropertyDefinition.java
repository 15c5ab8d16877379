package de.quarolio.jpos.common_etl.service;

/**
 * A property that smokeTest requires in the configuration entry, with the type its value must have.
 */
public class PropertyDefinition {
    private String propertyName;
    private Class clazz;

    public PropertyDefinition(String propertyName, Class clazz) {
        this.propertyName = propertyName;
        this.clazz = clazz;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class getClazz() {
        return clazz;
    }
}
