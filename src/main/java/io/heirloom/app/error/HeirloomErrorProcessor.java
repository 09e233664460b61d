/*
 * Dispatches an error to the first registered handler that claims it, trying exception-type
 * handlers before HTTP status-code handlers. Exceptions enter through processException with a
 * caller-supplied context, and Volley failures through onErrorResponse with the weakly held
 * context. Both are wrapped in a HeirloomError and passed to processError. Each mapping pairs a
 * handler with a match rule and returns false when the rule fails, so the loop moves on to the
 * next one. The two mapping lists are changed and copied only under this object's lock, and
 * handlers run on the copy outside it.
 */
package io.heirloom.app.error;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.authentication.UserNotAuthenticatedException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HeirloomErrorProcessor implements IHeirloomErrorProcessor, Response.ErrorListener {

    /**
     * Consulted after the exception mappings, in registration order; the first whose processError
     * returns true ends the search.
     */
    private ArrayList<IHeirloomErrorProcessor> mVolleyErrorMappings = new ArrayList<IHeirloomErrorProcessor>();

    private ArrayList<IHeirloomErrorProcessor> mExceptionMappings = new ArrayList<IHeirloomErrorProcessor>();

    /**
     * Held weakly so this processor does not keep the context alive; onErrorResponse has no
     * context argument and reads it from here.
     */
    private WeakReference<Context> mContextRef = null;

    public HeirloomErrorProcessor(Context context) {
        super();

        if(context == null) throw new IllegalArgumentException("context");
        mContextRef = new WeakReference<Context>(context);

        // Default mappings: a UserNotAuthenticatedException or any subclass is shown on the
        // activity as is. Any HTTP status from 400 to 499 inclusive shows a new
        // UserNotAuthenticatedException, so a 404 response, for instance, is reported that way
        // too.
        registerExceptionMapping(UserNotAuthenticatedException.class, new BaseActivityShowExceptionProcessor());
        registerStatusCodeMapping(400, 499, new UserNotAuthenticationProcessor());
    }

    /**
     * Uses the passed context, not the weak one, and discards whether any handler claimed the
     * error.
     */
    public void processException(Context context, Exception exception) {
        HeirloomError error = new HeirloomError.Builder().withException(exception).build();

        processError(context, error);
    }

    @Override
    public boolean processError(Context context, HeirloomError error) {
        // Exception mappings run first and the Volley path runs only when none claimed the error,
        // so an error carrying both fields reaches a status-code handler only if no exception
        // mapping matched.
        boolean result = processErrorException(context, error);
        if(!result) {
            result = processErrorVolley(context, error);
        }

        return result;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if(volleyError == null) throw new IllegalArgumentException("volleyError");

        Context context = getContext();
        // Once the weakly held context has been collected, the Volley error is dropped without any
        // handler running.
        if(context != null) {
            HeirloomError error = new HeirloomError.Builder().withVolleyError(volleyError).build();

            processError(context, error);
        }
    }

    private boolean processErrorVolley(Context context, HeirloomError error) {
        boolean result = false;

        if(error.mVolleyError == null) {
            // Intentionally no-op
        }
        else {
            // Iterates a copy so that registrations on another thread during dispatch cannot alter
            // the list being looped over.
            ArrayList<IHeirloomErrorProcessor> mappings =  cloneMappings(mVolleyErrorMappings);
            result = processErrorMappings(context, error, mappings);
        }

        return result;
    }

    private boolean processErrorException(Context context, HeirloomError error) {
        boolean result = false;


        if(error.mException == null) {
            // Intentionally no-op
        }
        else {
            ArrayList<IHeirloomErrorProcessor> mappings =  cloneMappings(mExceptionMappings);
            result = processErrorMappings(context, error, mappings);
        }

        return result;
    }

    private boolean processErrorMappings(Context context, HeirloomError error, ArrayList<IHeirloomErrorProcessor> mappings) {
        boolean result = false;

        // Stops at the first mapping that returns true; an empty list yields false, meaning the
        // error went unhandled.
        for(IHeirloomErrorProcessor mapping : mappings) {
            if(mapping.processError(context, error)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Synchronized with the register and unregister methods so the copy reflects a consistent
     * list; the clone is shallow, so the mapping objects themselves are shared.
     */
    private synchronized ArrayList<IHeirloomErrorProcessor> cloneMappings(ArrayList<IHeirloomErrorProcessor> mappings) {
        ArrayList<IHeirloomErrorProcessor> result = (ArrayList<IHeirloomErrorProcessor>)mappings.clone();
        return result;
    }

    private void registerStatusCodeMapping(int startStatusCode, int endStatusCode, IHeirloomErrorProcessor processor) {
        VolleyErrorMapping mapping = new VolleyErrorMapping(startStatusCode, endStatusCode, processor);
        registerStatusCodeMapping(mapping);
    }

    private  synchronized void registerStatusCodeMapping(VolleyErrorMapping mapping) {
        mVolleyErrorMappings.add(mapping);
    }

    private synchronized void unregisterStatusCodeMapping(VolleyErrorMapping mapping) {
        mVolleyErrorMappings.remove(mapping);
    }

    private  void registerExceptionMapping(Class<? extends Throwable> exceptionClass, IHeirloomErrorProcessor processor) {
        ExceptionMapping mapping = new ExceptionMapping(exceptionClass, processor);

        registerExceptionMapping(mapping);
    }

    private synchronized void registerExceptionMapping(ExceptionMapping mapping) {
        mExceptionMappings.add(mapping);
    }

    private synchronized void unregisterExceptionMapping(ExceptionMapping mapping) {
        mExceptionMappings.remove(mapping);
    }

    private Context getContext() {
        return mContextRef.get();
    }

    /**
     * Delegates only for a Volley error that has a network response whose status code falls in the
     * range; an error without a response never matches.
     */
    private static class VolleyErrorMapping implements IHeirloomErrorProcessor {

        public int mStartStatusCode = 0;

        public int mEndStatusCode = 0;

        public IHeirloomErrorProcessor mProcessor;


        public VolleyErrorMapping(int startStatusCode, int endStatusCode, IHeirloomErrorProcessor processor) {
            super();

            mStartStatusCode = startStatusCode;
            mEndStatusCode = endStatusCode;
            mProcessor = processor;
        }

        @Override
        public boolean processError(Context context, HeirloomError error) {
            boolean result = false;

            if(error.mVolleyError != null
                    && error.mVolleyError.networkResponse != null)
            {
                if(isForStatusCode(error.mVolleyError.networkResponse.statusCode)) {
                    result = mProcessor.processError(context, error);
                }
            }

            return result;
        }

        private boolean isForStatusCode(int statusCode) {
            // Both bounds are inclusive: with 400 and 499, statuses 400 and 499 match and 500 does
            // not.
            return (statusCode >= mStartStatusCode && statusCode <= mEndStatusCode);
        }
    }

    private static class ExceptionMapping implements IHeirloomErrorProcessor {

        public Class<? extends Throwable> mExceptionClass;

        public IHeirloomErrorProcessor mProcessor;


        public ExceptionMapping(Class<? extends Throwable> exceptionClass, IHeirloomErrorProcessor processor) {
            super();

            this.mExceptionClass = exceptionClass;
            mProcessor = processor;
        }

        @Override
        public boolean processError(Context context, HeirloomError error) {
            boolean result = false;

            if(isForException(error)) {
                result = mProcessor.processError(context, error);
            }

            return result;
        }

        private boolean isForException(HeirloomError error) {
            boolean result = false;

            if(error.mException != null) {
                // Tests the runtime class, so a subclass of the registered type matches, while an
                // instance of a superclass of it does not.
                result = mExceptionClass.isAssignableFrom(error.mException.getClass());
            }

            return result;
        }
    }

    /**
     * Always claims the error and shows its exception on the BaseActivity obtained from the
     * context. It throws when the error has no exception, a case its ExceptionMapping's type check
     * already excludes.
     */
    private static class BaseActivityShowExceptionProcessor implements IHeirloomErrorProcessor {

        @Override
        public boolean processError(Context context, HeirloomError error) {
            if(context == null) throw new IllegalArgumentException("context");
            if(error == null) throw new IllegalArgumentException("error");
            if(error.mException == null) throw new IllegalArgumentException("error.mException");

            BaseActivity baseActivity = BaseActivity.from(context);
            baseActivity.showException(error.mException);

            return true;
        }
    }

    /**
     * Ignores the error's details and always shows a fresh UserNotAuthenticatedException,
     * returning true so no later mapping runs.
     */
    private static class UserNotAuthenticationProcessor implements IHeirloomErrorProcessor {

        @Override
        public boolean processError(Context context, HeirloomError error) {
            if(context == null) throw new IllegalArgumentException("context");
            if(error == null) throw new IllegalArgumentException("error");

            BaseActivity baseActivity = BaseActivity.from(context);
            baseActivity.showException(new UserNotAuthenticatedException());

            return true;
        }
    }
}
