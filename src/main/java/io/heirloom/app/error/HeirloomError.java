/*
 * Carries either a Volley network error or a general exception, so an error processor can choose
 * handlers by whichever field is set; each builder method sets one field on the instance it is
 * building.
 */
package io.heirloom.app.error;

import com.android.volley.VolleyError;

import io.heirloom.app.common.AbstractBuilder;

/**
 * Maintains error information for display purposes.
 */
public class HeirloomError {

    public VolleyError mVolleyError;

    public Exception mException;


    public HeirloomError() {
        super();
    }

    public static class Builder extends AbstractBuilder<HeirloomError> {

        public Builder withException(Exception exception) {
            init();

            mBuilt.mException = exception;

            return this;
        }

        public Builder withVolleyError(VolleyError volleyError) {
            init();

            mBuilt.mVolleyError = volleyError;

            return this;
        }

        @Override
        public HeirloomError createInstance() {
            return new HeirloomError();
        }
    }
}
