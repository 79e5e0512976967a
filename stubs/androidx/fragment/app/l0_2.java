// Stand-in for androidx FragmentManager under its shrunk name.
package androidx.fragment.app;

public class l0_2 {}
