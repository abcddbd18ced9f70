// Stand-in for the Jira host API (see README).
package com.atlassian.fugue;
import com.google.common.base.Function;
import java.util.Collections;
import java.util.Iterator;
public abstract class Option<A> implements Iterable<A> {
    private static final Option<Object> NONE = new None<Object>();
    private Option() {
    }
    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }
    public static <A> Option<A> option(A value) {
        return value == null ? Option.<A>none() : new Some<A>(value);
    }
    public abstract boolean isDefined();
    public boolean isEmpty() {
        return !isDefined();
    }
    public abstract A get();
    public A getOrNull() {
        return isDefined() ? get() : null;
    }
    public A getOrElse(A other) {
        return isDefined() ? get() : other;
    }
    public <B> Option<B> map(Function<? super A, ? extends B> f) {
        return isDefined() ? Option.<B>option(f.apply(get())) : Option.<B>none();
    }
    @Override
    public Iterator<A> iterator() {
        return isDefined() ? Collections.singletonList(get()).iterator() : Collections.<A>emptyList().iterator();
    }
    /**
     * Some does not override equals or hashCode here, so two Some values holding equal contents
     * compare unequal, unlike fugue, whose Option compares by the value it holds.
     */
    private static final class Some<A> extends Option<A> {
        private final A value;
        Some(A value) {
            this.value = value;
        }
        @Override
        public boolean isDefined() {
            return true;
        }
        @Override
        public A get() {
            return value;
        }
        @Override
        public String toString() {
            return "some(" + value + ")";
        }
    }
    private static final class None<A> extends Option<A> {
        @Override
        public boolean isDefined() {
            return false;
        }
        @Override
        public A get() {
            throw new java.util.NoSuchElementException("Option is empty");
        }
        @Override
        public String toString() {
            return "none()";
        }
    }
}
