package com.solviria.feature.valnetro.data;

public final class R {
  private R() {
  }
}
