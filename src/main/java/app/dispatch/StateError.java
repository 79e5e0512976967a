/*
 * Value type pairing an integer code with an optional cause; two instances are equal when their
 * codes match and their causes are both null or equal by equals.
 */
package app.dispatch;

public final class StateError extends AbstractStateError {
    public final int code;
    public final Throwable cause;

    public StateError(int code, Throwable cause) {
        this.code = code;
        this.cause = cause;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof StateError) {
            StateError that = (StateError) obj;
            return this.code == that.code &&
                    (this.cause == null ? that.cause == null : this.cause.equals(that.cause));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Multiplies by 1000003 and XORs in each field in turn, using the same fields as equals; a
        // null cause contributes 0.
        hash *= 1000003;
        hash ^= code;
        hash *= 1000003;
        hash ^= (cause == null) ? 0 : cause.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return "StateError{code=" + code + ", cause=" + cause + "}";
    }

}
