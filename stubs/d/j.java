// Stand-in for ComponentActivity's ActivityResultRegistry under its shrunk name.
package d;

public class j extends f.h_2 {}
