// Stand-in for androidx Observer under its shrunk name.
package androidx.lifecycle;

public interface E_2 {}
