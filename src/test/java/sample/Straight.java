package sample;

/**
 * Program debugged by the tests: prints a value computed from its arguments.
 */
public class Straight {
  public static void main(String[] args) {
    int n = args.length;
    // With two arguments this is 2 * 2 + 3 = 7, the value the start test expects.
    int value = n * n + 3;
    System.out.println("value " + value);
  }
}
