/*
 * Predicate whose kind picks the test: kind 0 accepts exactly String instances, and any other kind
 * returns false for null and throws for anything else.
 */
package com.gardalor.WebRTCModule;

import java.util.function.Predicate;

public final class StringOrNullPredicate implements Predicate {
  public final int kind;

  public StringOrNullPredicate(int kind) {
    this.kind = kind;
  }

  @Override
  public final boolean test(Object obj) {
    switch (this.kind) {
      case 0:
        return obj instanceof String;
      default:
        // Any non-null value fails the type check.
        if (obj != null) {
          throw new ClassCastException();
        }
        return false;
    }
  }
}
