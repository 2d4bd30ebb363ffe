package com.velnenor.gagtmhelper;

/**
 * Stand-in for the analytics helper's log switch (analytics: nothing is sent).
 */
public class GaGtmLog {
    public static void enable(boolean enable) {
    }
}
