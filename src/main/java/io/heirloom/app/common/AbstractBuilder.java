package io.heirloom.app.common;

/**
 * Base of the model builders. Each with* call runs init() first, which creates the instance on
 * first use; build() hands the instance over and clears it, so a reused builder starts a fresh
 * one on its next with* call.
 */
public abstract class AbstractBuilder<T> {

    protected T mBuilt = null;

    public abstract T createInstance();

    protected void init() {
        if (mBuilt == null) {
            mBuilt = createInstance();
        }
    }

    public T build() {
        T retVal = mBuilt;
        mBuilt = null;
        return retVal;
    }
}
