package com.solviria.mid.commonbiz;

public final class R {
  private R() {}
  public static final class attr {
    private attr() {}
    public static final int redDotColor = 0x7f030581;
    public static final int redDotSize = 0x7f030582;
  }
  public static final class styleable {
    private styleable() {}
    public static final int[] RedDotView = { 0x7f030581, 0x7f030582 };
    public static final int RedDotView_redDotColor = 0;
    public static final int RedDotView_redDotSize = 1;
  }
}
