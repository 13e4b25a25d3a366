package sample;

/**
 * Program debugged by the tests: a loop in main that calls a method starting with getstatic.
 */
public class Loop {
  /**
   * Starts with getstatic, which a breakpoint without an offset must show.
   */
  static void greet(int i) {
    System.out.println("hi " + i);
  }

  public static void main(String[] args) {
    for (int i = 0; i < 3; i++)
      greet(i);
    System.out.println("done");
  }
}
