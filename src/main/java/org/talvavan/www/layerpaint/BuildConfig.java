package org.talvavan.www.layerpaint;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
