package com.velnenor.gagtmhelper;

import android.content.Context;

/**
 * Stand-in for the analytics helper's exception reporting (analytics: nothing is sent, so no
 * exception is reported).
 */
public class GaGtmExceptionParser {

    public static void enableExceptionParsing(Context context) {
    }
}
