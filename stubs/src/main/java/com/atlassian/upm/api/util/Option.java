// Stand-in for the Jira host API (see README).
package com.atlassian.upm.api.util;
import com.google.common.base.Function;
import java.util.NoSuchElementException;
/**
 * Optional value: some() rejects null, none() shares one cast singleton, get() on empty throws
 * NoSuchElementException, and map or flatMap turn a null function result into none().
 */
public abstract class Option<A> {
    private static final Option<Object> NONE = new None<Object>();
    private Option() {
    }
    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new NullPointerException("some() needs a value");
        }
        return new Some<A>(value);
    }
    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }
    public abstract boolean isDefined();
    public abstract A get();
    public A getOrElse(A other) {
        return isDefined() ? get() : other;
    }
    public <B> Option<B> map(Function<? super A, ? extends B> f) {
        if (!isDefined()) {
            return none();
        }
        B result = f.apply(get());
        return result == null ? Option.<B>none() : some(result);
    }
    public <B> Option<B> flatMap(Function<? super A, ? extends Option<B>> f) {
        if (!isDefined()) {
            return none();
        }
        Option<B> result = f.apply(get());
        return result == null ? Option.<B>none() : result;
    }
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
            throw new NoSuchElementException("Option is empty");
        }
        @Override
        public String toString() {
            return "none()";
        }
    }
}
