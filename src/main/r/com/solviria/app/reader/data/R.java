package com.solviria.app.reader.data;

public final class R {
  private R() {
  }
}
