/*
 * Wraps Ksoap2Utils' asynchronous SOAP call behind a string-only parameter map and a single
 * success callback. It always targets the server address stored in preferences.
 */
package com.crystal.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls a web service method at the stored server address on a worker thread.
 */
public class HttpUtil {

    public interface CallBack {
        void onRequestComplete(String result);
    }

    /** The callback gets the method's JSON answer, on the worker thread; a failed request does not call it. */
    public static void doPostAsyn(String methodName, Map<String, String> params, final CallBack callBack) {
        // The map is copied into a HashMap<String, Object> because doRequestAsync takes Object
        // values. A null params map throws here, on the caller's thread.
        Ksoap2Utils.doRequestAsync(Ksoap2Utils.serviceUrl(), methodName, new HashMap<String, Object>(params),
                new Ksoap2Utils.ResponseHandlerInterface() {
                    @Override
                    public void onSuccess(String responseString) {
                        // Runs on the request thread, so a callback that touches views has to post
                        // to the main thread itself.
                        callBack.onRequestComplete(responseString);
                    }

                    @Override
                    public void onFailure(String responseString) {
                        // doRequestAsync has already printed the error.
                    }
                });
    }
}
