package com.solviria.mid.elk;

public final class R {
  private R() {}
}
