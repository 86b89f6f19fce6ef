/*
 * A string-to-string map holding one parsed record's attributes and properties; the copy
 * constructor lets a record start from its list's defaults.
 */
package com.dalmevik.framework.android.xml.generic;

import java.util.HashMap;
import java.util.Map;

public class GenericItem extends HashMap<String, String> {

    private static final long serialVersionUID = 8029120940291701450L;

    public GenericItem() {
    }

    public GenericItem(Map<String, String> map) {
        super(map);
    }

}
