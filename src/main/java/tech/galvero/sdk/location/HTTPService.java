/*
 * Builds JSON POST requests with Volley for a fixed set of endpoints, enqueues each one
 * immediately on a shared request queue and hands it back to the caller. Each public create method
 * logs, picks an endpoint and passes a body to createRequest, which picks an array or an object
 * request depending on which body is non-null. The logger and options are static and set through
 * setLogManager and setOptions. Both must be set before any create call, because logging and the
 * retry policy read them.
 */
package tech.galvero.sdk.location;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPService {
    /**
     * Created lazily by getInstance; every later call returns this object whatever context it
     * passes.
     */
    private static HTTPService instance;
    private static LogManager logManager;
    private RequestQueue queue;
    private Context context;
    /**
     * Supplies the timeout and retry count applied to every request built here.
     */
    private static ZaptSDKOptions options;


    protected HTTPService(Context context){
        this.context = context;
        // The queue is built from the first context, so all requests share it for the life of the
        // singleton.
        this.queue = Volley.newRequestQueue(context);
    }

    public JsonRequest createInitializeSDKRequest(JSONArray requestBody)
    {
        logManager.d("tech.galvero.sdk.HTTPService","Sending initializeSDKRequest");
        String url = "https://analytics.location-api.example/initializeSDK";
        // The array goes first with a null object, so createRequest takes its array branch.
        return createRequest(url, requestBody, null);
    }

    public JsonRequest createRangingRequest(JSONObject requestBody){
        logManager.d("tech.galvero.sdk.HTTPService","Sending rangingRequest ");
        String url = "https://backend.location-api.example/publish";
        // The array argument is null, so the object branch is used; a null requestBody yields an
        // object request with no body.
        return createRequest(url, null, requestBody);
    }

    public JsonRequest createRangingRequest(JSONArray requestBody){
        logManager.d("tech.galvero.sdk.HTTPService","Sending rangingRequest ");
        String url = "https://backend.location-api.example/publish";
        return createRequest(url, requestBody, null);
    }

    public JsonRequest createExitRegionRequest(JSONObject requestBody)
    {
        logManager.d("tech.galvero.sdk.HTTPService","Sending ExitRegionRequest ");
        String url = "https://analytics.location-api.example/visitExit";
        return createRequest(url, null, requestBody);
    }

    /**
     * The array wins when both bodies are non-null; the object body is used only when the array is
     * null.
     */
    private JsonRequest createRequest(final String url, JSONArray requestBodyArray, JSONObject requestBodyObject) {

        Response.ErrorListener errors = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The url is captured from the enclosing call, so each failure log names the
                // endpoint that failed.
                HTTPService.logManager.e("tech.galvero.sdk.HTTPService","Error when sending HTTP request " + url,error);
                HTTPService.logManager.e("tech.galvero.sdk.HTTPService","Error message: " + error.toString());
                error.printStackTrace(System.err);
            }

        };

        JsonRequest request;
        if(requestBodyArray != null){

            Response.Listener<JSONArray> success = new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    HTTPService.logManager.d("tech.galvero.sdk.HTTPService","Success sending request: " + url);

                }
            };
            request = new JsonArrayRequest(Request.Method.POST, url, requestBodyArray, success, errors);
        }else{

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    HTTPService.logManager.d("tech.galvero.sdk.HTTPService","Success sending request: " + url);
                }
            };
            request = new JsonObjectRequest(Request.Method.POST, url, requestBodyObject, success, errors);
        }

        // With a retry count of 2, Volley makes up to 3 attempts, each limited by the timeout from
        // the options.
        request.setRetryPolicy(new DefaultRetryPolicy(
                options.getHttpTimeout(),
                options.getHttpRetries(),
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Enqueuing here means the request is already in flight when the caller gets it; the
        // returned reference is only useful for inspection or cancellation.
        queue.add(request);

        return request;
    }

    public static HTTPService getInstance(Context context){
        if (HTTPService.instance == null){
            HTTPService.instance =
                    new HTTPService(context);
        }
        return HTTPService.instance;
    }

    protected static void setOptions(ZaptSDKOptions options) {
        HTTPService.options = options;
    }

    protected static void setLogManager(LogManager logManager) {
        HTTPService.logManager = logManager;
    }
}
