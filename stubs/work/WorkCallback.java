// Stand-in for a library work callback interface.
package work;

public interface WorkCallback {}
