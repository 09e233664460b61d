package io.heirloom.app.common;

/**
 * Picks the first usable option from a list ordered by preference.
 */
public abstract class FallbackUtils<T> {

    protected abstract boolean shouldUse(T fallbackOption);

    /**
     * Null options are skipped. Returns null when no option is usable.
     */
    public T findFallback(T[] fallbacks) {
        for (T fallbackOption : fallbacks) {
            if (fallbackOption != null && shouldUse(fallbackOption)) {
                return fallbackOption;
            }
        }
        return null;
    }
}
