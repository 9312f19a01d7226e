package com.solviria.feature.valnetro.impl;

/**
 * Data-binding variable ids of this module (generated in an app build): _all is 0, the variables
 * the binding classes and their callers use follow in name order.
 */
public class BR {
  public static final int _all = 0;
  public static final int a = 1;
  public static final int addAvatar = 2;
  public static final int bririVo = 3;
  public static final int c = 4;
  public static final int cloneFailedViewModel = 5;
  public static final int cloningViewModel = 6;
  public static final int customAvatar = 7;
  public static final int defaultAvatar = 8;
  public static final int item = 9;
  public static final int k = 10;
  public static final int m = 11;
  public static final int mediaFilePickViewModel = 12;
  public static final int o = 13;
  public static final int pickViewModel = 14;
  public static final int presenter = 15;
  public static final int previewViewModel = 16;
  public static final int saveViewModel = 17;
  public static final int uiState = 18;
  public static final int valneTroIntroViewModel = 19;
  public static final int viewModel = 20;
  public static final int voiceSampleViewModel = 21;
  public static final int voiceSelectItem = 22;
}
