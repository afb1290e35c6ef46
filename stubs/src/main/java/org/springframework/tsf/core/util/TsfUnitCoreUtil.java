package org.springframework.tsf.core.util;

/**
 * Stand-in for the platform's unit routing helper. This stand-in has no unit routing, so no call
 * is ever sent to another namespace.
 */
public class TsfUnitCoreUtil {

    public static boolean isTransToOtherNamespace() {
        return false;
    }
}
