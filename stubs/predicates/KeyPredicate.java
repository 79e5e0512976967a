// Stand-in for Fresco's cache-key Predicate.
package predicates;

public interface KeyPredicate {
    boolean test(Object key);
}
