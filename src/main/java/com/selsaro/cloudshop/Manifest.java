/*
 * Holds the fully qualified names of two custom permissions owned by this application package, as
 * string constants.
 */
package com.selsaro.cloudshop;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.selsaro.cloudshop.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE="com.selsaro.cloudshop.permission.MIPUSH_RECEIVE";
  }
}
