package org.springframework.tsf.core;

/**
 * Stand-in for the platform's TsfContext: the token sent to the event master, read from the
 * tsf_token setting (system property, then environment); empty when unset.
 */
public class TsfContext {

    public static String getToken() {
        String token = System.getProperty("tsf_token", System.getenv("tsf_token"));
        return token == null ? "" : token;
    }
}
