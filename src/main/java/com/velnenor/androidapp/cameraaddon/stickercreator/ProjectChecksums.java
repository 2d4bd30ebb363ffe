/*
 * Exposes two public static string constants, both holding the same value, for other code to read.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

public final class ProjectChecksums {
  public static final String sticker_creator_checksum = "be07a343c45ed23c4ada5507c03ccddf4fc75915:work:L-MR1-KITAKAMI2-DOCOMO-150608-1807";
  public static final String GooglePlayServicesRev19_checksum = "be07a343c45ed23c4ada5507c03ccddf4fc75915:work:L-MR1-KITAKAMI2-DOCOMO-150608-1807";
}
