/* Replacement for the maker's parameter map: named values handed between forms and services. */
package kd.tmc.fbp.common.param;

import java.util.HashMap;

public class ParamMap extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
