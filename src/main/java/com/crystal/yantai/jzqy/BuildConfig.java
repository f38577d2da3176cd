package com.crystal.yantai.jzqy;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
