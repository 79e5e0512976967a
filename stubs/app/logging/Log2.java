// Stand-in for CameraX's Logger (the same class as logging.Log2, whose statics it serves).
package app.logging;

public final class Log2 extends logging.Log2 {
    private Log2() {}
}
