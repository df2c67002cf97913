/*
 * Adapts a java.util.function.UnaryOperator to the j$.util.function.UnaryOperator interface by
 * forwarding apply, andThen and compose to the held delegate, wrapping composed results with
 * Function$VivifiedWrapper.
 */
package j$.util.function;

public final class UnaryOperator$VivifiedWrapper implements UnaryOperator {
    final java.util.function.UnaryOperator delegate;

    /**
     * Private, so instances come only through convert.
     */
    private UnaryOperator$VivifiedWrapper(java.util.function.UnaryOperator function) {
        this.delegate = function;
    }

    public static UnaryOperator convert(java.util.function.UnaryOperator function) {
        // A null operator maps to null rather than to a wrapper around null.
        return function == null ? null : new UnaryOperator$VivifiedWrapper(function);
    }

    public final Function andThen_2(Function function) {
        return Function$VivifiedWrapper.convert(this.delegate.andThen(o.a(function)));
    }

    public final Object apply(Object t) {
        return this.delegate.apply(t);
    }

    public final Function compose(Function function) {
        return Function$VivifiedWrapper.convert(this.delegate.compose(o.a(function)));
    }
}
