package expo.modules.tomugiformats;

public final class R {
  private R() {}
}
