package com.solviria.app;

/**
 * Data-binding variable ids of this module (generated in an app build): _all is 0, the variables
 * the binding classes and their callers use follow in name order.
 */
public class BR {
  public static final int _all = 0;
  public static final int viewDictionary = 1;
}
