package n;

public final class MessageFormatter {
  private MessageFormatter() {}

  public static String append(int value, String prefix) {
    return prefix + value;
  }
}
