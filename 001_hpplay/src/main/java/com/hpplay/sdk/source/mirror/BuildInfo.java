/*
 * Compile-time constants describing the build of this module: build type, debug flag, flavor,
 * source revision, package name and version identifiers.
 */
package com.hpplay.sdk.source.mirror;

public final class BuildInfo {
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG =  false ;
  public static final String FLAVOR = "";
  public static final String GIT_HASH = "d1e8a81";
  public static final String PACKAGE_NAME = "com.hpplay.sdk.source.mirror";
  public static final int VERSION_CODE = 31855;
  public static final String VERSION_NAME = "3.18.55-2020-02-28-15-59";
}
