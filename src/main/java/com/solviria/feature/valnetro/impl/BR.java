package com.solviria.feature.valnetro.impl;

/**
 * Data-binding variable ids of this module (generated in an app build): _all is 0, the variables
 * the binding classes and their callers use follow in name order; a caller's name for a binding's
 * variable takes the binding's id.
 */
public class BR {
  public static final int _all = 0;
  public static final int a = 1;
  public static final int addAvatar = 1;
  public static final int bririVo = 13;
  public static final int c = 4;
  public static final int cloneFailedViewModel = 15;
  public static final int cloningViewModel = 6;
  public static final int customAvatar = 4;
  public static final int defaultAvatar = 10;
  public static final int item = 9;
  public static final int k = 10;
  public static final int m = 11;
  public static final int mediaFilePickViewModel = 14;
  public static final int o = 13;
  public static final int pickViewModel = 14;
  public static final int presenter = 15;
  public static final int previewViewModel = 16;
  public static final int saveViewModel = 17;
  public static final int uiState = 18;
  public static final int valneTroIntroViewModel = 22;
  public static final int viewModel = 20;
  public static final int voiceSampleViewModel = 21;
  public static final int voiceSelectItem = 22;
}
