package sample;

/**
 * Program debugged by the tests: two overloads of one method, the second longer than ten
 * instructions.
 */
public class Overloads {
  int sum;

  void add(int x) {
    sum += x;
  }

  /**
   * Starts with aload_1, unlike add(int), so a stop shows which overload it came in.
   */
  void add(String s) {
    int n = s.length();
    for (int i = 0; i < 2; i++)
      n++;
    sum += n;
  }

  public static void main(String[] args) {
    Overloads o = new Overloads();
    o.add(4);
    o.add("hello");
    // Prints 4 + ("hello".length() + 2) = 11.
    System.out.println(o.sum);
  }
}
