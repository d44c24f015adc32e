package expo.modules.tomugishare;

public final class R {
  private R() {}
}
