// Stand-in for org.mozilla.geckoview.GeckoResult (GeckoView, Mozilla; not served by Maven Central):
// the result of an engine call, here always completed when it is returned.
package org.mozilla.geckoview;

public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    private final T mValue;
    private final Throwable mException;

    private GeckoResult(T value, Throwable exception) {
        mValue = value;
        mException = exception;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        return new GeckoResult<>(value, null);
    }

    public static <U> GeckoResult<U> fromException(Throwable exception) {
        return new GeckoResult<>(null, exception);
    }

    public void accept(Consumer<T> valueConsumer) {
        accept(valueConsumer, null);
    }

    public void accept(Consumer<T> valueConsumer, Consumer<Throwable> exceptionConsumer) {
        if (mException == null) {
            if (valueConsumer != null) {
                valueConsumer.accept(mValue);
            }
        } else if (exceptionConsumer != null) {
            exceptionConsumer.accept(mException);
        }
    }

    T value() {
        return mValue;
    }
}
