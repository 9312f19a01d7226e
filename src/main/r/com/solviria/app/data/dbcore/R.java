package com.solviria.app.data.dbcore;

public final class R {
  private R() {
  }
}
