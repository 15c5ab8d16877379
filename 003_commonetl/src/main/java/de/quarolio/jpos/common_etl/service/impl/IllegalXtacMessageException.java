/*
 * A JposException with code 3, thrown for event lines that match no XtacEvent.
 */
package de.quarolio.jpos.common_etl.service.impl;

import jpos.JposException;

public class IllegalXtacMessageException extends JposException {
    public IllegalXtacMessageException(String str) {
        super(3, str);
    }
}
