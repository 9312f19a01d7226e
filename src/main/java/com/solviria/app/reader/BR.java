package com.solviria.app.reader;

/**
 * Data-binding variable ids of this module (generated in an app build): _all is 0, the variables
 * the binding classes and their callers use follow in name order.
 */
public class BR {
  public static final int _all = 0;
  public static final int chatState = 1;
  public static final int item = 2;
  public static final int loading = 3;
  public static final int model = 4;
  public static final int state = 5;
  public static final int uiState = 6;
  public static final int viewModel = 7;
}
