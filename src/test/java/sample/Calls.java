package sample;

/**
 * Program debugged by the tests: a loop over the arguments, a static call with a branch to its
 * return, and a call through an interface.
 */
public class Calls {
  interface Shape {
    int area();
  }

  static class Square implements Shape {
    int side;

    Square(int side) {
      this.side = side;
    }

    public int area() {
      return side * side;
    }
  }

  static void show(int x) {
    if (x > 10)
      System.out.println("big " + x);
  }

  public static void main(String[] args) {
    int total = 0;
    for (String a : args)
      total += a.length();
    // With the test's arguments total is 10, so show takes its branch straight to return.
    show(total);
    Shape s = new Square(total);
    System.out.println("area " + s.area());
  }
}
