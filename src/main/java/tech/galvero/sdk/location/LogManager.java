/*
 * Passes messages to Android's Log at the matching level only when the current options report
 * debug enabled, so nothing is logged otherwise. Null messages are logged as the text "null".
 */
package tech.galvero.sdk.location;

import android.util.Log;

public class LogManager{

    private ZaptSDKOptions options;

    protected LogManager(ZaptSDKOptions options){
        this.options = options;
    }

    public void v(String tag, String msg){
        if(this.options.getDebug()){
            Log.v(tag,msg == null ?  "null" : msg);
        }
    }

    public void d(String tag, String msg){
        if(this.options.getDebug()){
            Log.d(tag, msg == null ?  "null" : msg);
        }
    }

    public void i(String tag, String msg){
        if(this.options.getDebug()){
            Log.i(tag,msg == null ?  "null" : msg);
        }
    }

    public void w(String tag, String msg){
        if(this.options.getDebug()){
            Log.w(tag,msg == null ?  "null" : msg);
        }
    }

    public void e(String tag, String msg){
        if(this.options.getDebug()){
            Log.e(tag,msg == null ?  "null" : msg);
        }
    }

    public void e(String tag, String msg, Throwable e){
        if(this.options.getDebug()){
            Log.e(tag,msg == null ?  "null" : msg,e);
        }
    }
    /**
     * Replacing the options takes effect on the next log call, since each method reads the debug
     * flag at call time.
     */
    protected void setOptions(ZaptSDKOptions options) {
        this.options = options;
    }
}
