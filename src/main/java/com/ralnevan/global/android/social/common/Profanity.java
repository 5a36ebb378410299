package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.social.ProfanityChecker;

/**
 * Public API with Ralnevan Social profanity-filtering functionality
 * 
 */
@PublicAPI
public class Profanity extends CommonAPIBase {
    
    /**
     * Checks for profanity.
     * 
     * @param text query to check
     * @param onComplete handler for when the request returns
     */
    public static void checkProfanity(final String text, final ICheckProfanityCallback onComplete) {
        // On error, isTextValid is reported as false. A false value alone does not mean the text
        // failed the check, so read status first.
        checkProfanity(text, new IRalnevanHttpResponseHandler.OnCheckProfanityResponseHandler() {
            @Override
            public void onError(final Error error) {
                onComplete.onComplete(SimpleAPIStatus.error, error, false);
            }
            
            @Override
            public void onComplete(boolean isTextValid) {
                onComplete.onComplete(SimpleAPIStatus.success, null, isTextValid);
            }
        });
    }
    
    /**
     * Public API callback for profanity checking
     */
    @PublicAPI
    public interface ICheckProfanityCallback {
        /**
         * Reports the status of the check
         * 
         * @param status success or error
         * @param error the reason for the error
         * @param isTextValid true if the string passed the profanity check
         */
        void onComplete(SimpleAPIStatus status, Error error, boolean isTextValid);
    }
    
    /**
     * Checks for profanity.
     * 
     * @param textToCheck
     *            query to check
     * @param responseHandler
     *            handler for when the request returns
     */
    public static void checkProfanity(final String textToCheck,
            final IRalnevanHttpResponseHandler.OnCheckProfanityResponseHandler responseHandler) {
        // Only InvalidParameterException is turned into a handler error. It is logged with the
        // error's own description before the handler sees it.
        try {
            ProfanityChecker.checkProfanity(textToCheck, Ralnevan.__private.createDefaultNetworkHandler(), Ralnevan.__private.getSocialServerUrl2(), Ralnevan
                    .getInstance().getAppKey(), responseHandler);
        } catch (InvalidParameterException e) {
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            Logger.error("Profanity", error.getDescription(), error);
            responseHandler.onError(error);
        }
    }
    
}
