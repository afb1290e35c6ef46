package com.tencent.tsf.serviceregistry;

/**
 * Stand-in for the platform's registration helper: turns an instance id into a DNS-safe label
 * (lower case letters, digits and '-', no '-' at either end, at most 63 characters).
 */
public class TsfRegistration {

    public static String normalizeForDns(String s) {
        String label = s.toLowerCase().replaceAll("[^a-z0-9-]", "-").replaceAll("^-+|-+$", "");
        return label.length() > 63 ? label.substring(0, 63).replaceAll("-+$", "") : label;
    }
}
