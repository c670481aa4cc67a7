/*
 * Reports exceptions. Each one is printed locally, and when bootstrap data is set and carries the
 * errfb feature bit, its stack-trace string is sent through the API manager, up to the bootstrap's
 * maximum count.
 */
package com.valsalor.dvsdk.managers;

import android.util.Log;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.GZipUtil;

import java.io.IOException;

public class ErrorManagerImpl implements ErrorManager {
    private BootstrapData bootstrapData;
    private final APIManager apiManager;
    private final GZipUtil gZipUtil;
    /**
     * Static, so the count covers reports from every instance in the process; nothing shown resets
     * it.
     */
    private static int errorReportsRetryCount = 0;

    public ErrorManagerImpl(APIManager apiManager, GZipUtil gZipUtil){
        this.apiManager = apiManager;
        this.gZipUtil = gZipUtil;
    }


    public BootstrapData getBootstrapData() {
        return bootstrapData;
    }

    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
    }

    /**
     * Synchronized so two concurrent callers cannot both take the last slot. With max 3, the first
     * three calls see 0, 1 and 2 and return true; the fourth returns false.
     */
    private static synchronized boolean tryReserveReport(int max) {
        if (errorReportsRetryCount < max) {
            errorReportsRetryCount++;
            return true;
        }
        return false;
    }

    @Override
    public void handleError(final Exception e) {
        e.printStackTrace();
        final String errorMessage = Log.getStackTraceString(e);

        if(bootstrapData != null && bootstrapData.containsFeatureBit("errfb")) {

            if(tryReserveReport(bootstrapData.getMaxErrorReporting())) {
                try {
                    final byte[] compressed = gZipUtil.compress(errorMessage);
                    apiManager.executeErrorRequest(errorMessage);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }

        }

    }
}
