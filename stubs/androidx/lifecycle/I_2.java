// Stand-in for androidx.lifecycle's ProcessLifecycleOwner under a shrunk name: X resumed count, q started count, Y pause sent, Z stop sent.
package androidx.lifecycle;

public class I_2 {
    public int X;
    public int q;
    public boolean Y = true;
    public boolean Z = true;
    public v_2 n0 = new v_2();
}
