// Stand-in for androidx.core's Supplier.
package app.supply;

public interface ResultSupplier {
    Object get();
}
