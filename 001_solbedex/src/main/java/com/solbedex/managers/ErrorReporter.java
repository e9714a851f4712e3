/*
 * Builds an error report from an exception's message, its stack trace rendered as strings and a
 * map of extra parameters turned into key/value pairs. The report is tagged with the stored
 * install ID and a fixed version string and posted asynchronously through Retrofit to a fixed
 * path. Nothing is sent when the network is unavailable or no Retrofit object is given. The
 * server's response and any failure are ignored.
 */
package com.solbedex.managers;

import android.content.Context;

import com.solbedex.api.ErrorInfo;
import com.solbedex.api.ErrorReport;
import com.solbedex.api.SolbedexApi;
import com.solbedex.api.KeyValuePair;
import com.solbedex.utils.UtilFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Sends error info to server
 */
public final class ErrorReporter {

    /**
     * Reports errors to server
     *
     * @param context - application context
     * @param retrofit - retrofit object
     * @param throwable - occurred exception
     * @param params - additional params that could help to recreate the failing situation
     */
    public static void reportError(Context context, final Retrofit retrofit, Exception throwable, Map<String, String> params) {
        // When either check fails the report is dropped without any error. `params` must not be
        // null, since its entrySet is read.
        if (UtilFunctions.isNetworkAvailable(context) && retrofit != null) {
            String msg = throwable.getMessage();
            List<String> traceList = new ArrayList<>();
            for (StackTraceElement traceElement : throwable.getStackTrace())
                traceList.add(traceElement.toString());
            String[] trace = traceList.toArray(new String[traceList.size()]);

            List<KeyValuePair> paramList = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                KeyValuePair param = new KeyValuePair(entry.getKey(), entry.getValue());
                paramList.add(param);
            }
            KeyValuePair[] paramsArray = paramList.toArray(new KeyValuePair[paramList.size()]);

            ErrorInfo data = new ErrorInfo(msg, trace, paramsArray);
            // getInstallId returns -1 when no install ID has been stored, so such reports carry
            // -1.
            ErrorReport report = new ErrorReport(SolbedexPreferences.getInstance(context).getInstallId(), data, "2.6.08.31");
            SolbedexApi api = retrofit.create(SolbedexApi.class);
            // Enqueued on Retrofit's background executor; both callbacks are empty, so delivery is
            // not confirmed or retried.
            api.sendException("/install/error", report).enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                }
            });
        }
    }
}
