/*
 * Holds the SDK's shared services as a lazy singleton. On first use it takes the options singleton
 * and builds a LogManager from it. It hands both to HTTPService's static setters before fetching
 * the HTTP service, and gives the log manager to ZaptUserInfo before fetching the user info. That
 * order matters because ZaptUserInfo.getInstance logs through its static log manager while
 * recovering the stored user.
 */
package tech.galvero.sdk.location;

import android.content.Context;

public class ZaptSDKContext {

    private Context context;
    private ZaptSDKOptions options;
    private LogManager logManager;
    private HTTPService httpService;
    private ZaptUserInfo userInfo;
    private static ZaptSDKContext INSTANCE;

    protected ZaptSDKContext(Context context) {
        this.context = context;
        this.options = ZaptSDKOptions.getInstance();
        this.logManager = new LogManager(options);
        HTTPService.setLogManager(logManager);
        HTTPService.setOptions(options);
        this.httpService = HTTPService.getInstance(context);
        ZaptUserInfo.setLogManager(logManager);
        this.userInfo = ZaptUserInfo.getInstance(context);
    }

    public static ZaptSDKContext getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ZaptSDKContext(context);
        }

        return INSTANCE;
    }

    public ZaptSDKOptions getOptions() {
        return options;
    }

    /**
     * Keeps the log manager and HTTPService in step with the new options. The options singleton
     * itself is not replaced, so ZaptSDKOptions.getInstance still returns the old object.
     */
    public void setOptions(ZaptSDKOptions options) {
        this.options = options;
        this.logManager.setOptions(options);
        HTTPService.setOptions(options);
    }

    public LogManager getLogManager() {
        return logManager;
    }

    /**
     * Also updates the static log manager of HTTPService and ZaptUserInfo; objects that already
     * copied the old one, such as ZaptSDK, keep it.
     */
    public void setLogManager(LogManager logManager) {
        this.logManager = logManager;
        HTTPService.setLogManager(logManager);
        ZaptUserInfo.setLogManager(logManager);
    }

    public HTTPService getHttpService() {
        return httpService;
    }

    /**
     * Only this reference changes; the static options and log manager in HTTPService are
     * untouched.
     */
    public void setHttpService(HTTPService httpService) {
        this.httpService = httpService;
    }

    public ZaptUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(ZaptUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
