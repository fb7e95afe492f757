/*
 * Carries one JavaScript API call to a native plugin and reports the outcome through
 * IPluginCallback or a JSON string. A Builder collects the action, its JSON parameters, per-action
 * extra parameters, callback creators and permission interceptors, and build hands them to a
 * GmuJsBridge. exec resolves the plugin class from the action through ClassUtil and ClassManager,
 * creates an instance and injects a callback. It then picks a method named by the action's last
 * segment, merges the extra parameters, runs the interceptors and invokes the method. execSync
 * follows the same path without injecting a callback and returns the method's result as text, or a
 * failure JSON built by getSyncErrorResult. The custom interceptor list is set on the built
 * object, not through the Builder.
 */
package com.wellebex.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GmuJsBridge {

    private String action;
    private JSONObject apiJsonParams;
    /**
     * Maps an exact action name to a listener whose parameters are merged into apiJsonParams just
     * before that action's method is invoked.
     */
    private Map<String, ISpecialParamsListener> specialJsonParams;
    private String callbackId;
    /**
     * Each key is an array of action names sharing one callback creator; actions found in no array
     * get the callback from commonCallbackCreator.
     */
    private Map<String[], IPluginCallbackCreator>specialCallbackMap;
    private IPluginCallbackCreator commonCallbackCreator;
    /**
     * Permission checks: an interceptor returning true stops the call and answers 10005.
     */
    private ArrayList<JsBridgeInterceptor> interceptorArrayList;
    /**
     * Checked before interceptorArrayList; in exec a true result stops the call without any
     * callback, in execSync it returns a 10005 result.
     */
    private ArrayList<JsBridgeInterceptorManger.CustomJsBridgeInterceptor> customInterceptorArrayList;


    public GmuJsBridge(String action, JSONObject apiJsonParams,Map<String, ISpecialParamsListener> specialJsonParams, String callbackId, Map<String[], IPluginCallbackCreator>specialCallbackMap
            ,IPluginCallbackCreator commonCallbackCreator, ArrayList<JsBridgeInterceptor> interceptorArrayList) {
        this.action = action;
        this.apiJsonParams = apiJsonParams;
        this.specialJsonParams = specialJsonParams;
        this.callbackId = callbackId;
        this.specialCallbackMap = specialCallbackMap;
        this.commonCallbackCreator = commonCallbackCreator;
        this.interceptorArrayList = interceptorArrayList;
    }

    /**
     * Returns an empty string in place of null; the same holds for getCallbackId.
     */
    public String getAction() {
        return action == null?"":action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public JSONObject getApiJsonParams() {
        return apiJsonParams;
    }

    public void setApiJsonParams(JSONObject apiJsonParams) {
        this.apiJsonParams = apiJsonParams;
    }

    public String getCallbackId() {
        return callbackId == null?"":callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public Map<String[], IPluginCallbackCreator> getSpecialCallbackMap() {
        return specialCallbackMap;
    }

    public void setSpecialCallbackMap(Map<String[], IPluginCallbackCreator> specialCallbackMap) {
        this.specialCallbackMap = specialCallbackMap;
    }

    public IPluginCallbackCreator getCommonCallbackCreator() {
        return commonCallbackCreator;
    }

    public void setCommonCallbackCreator(IPluginCallbackCreator commonCallbackCreator) {
        this.commonCallbackCreator = commonCallbackCreator;
    }

    /**
     * Creates an empty list on first access when none was supplied, so callers can add
     * interceptors to it.
     */
    public ArrayList<JsBridgeInterceptor> getInterceptorArrayList() {
        if (interceptorArrayList == null) {
            interceptorArrayList = new ArrayList<>();
        }
        return interceptorArrayList;
    }

    public void setInterceptorArrayList(ArrayList<JsBridgeInterceptor> interceptorArrayList) {
        this.interceptorArrayList = interceptorArrayList;
    }

    public void setCustomJsBridgeInterceptorArrayList(ArrayList<JsBridgeInterceptorManger.CustomJsBridgeInterceptor> customInterceptorArrayList) {
        this.customInterceptorArrayList = customInterceptorArrayList;
    }

    public void exec() {
        exec(null);
    }

    /**
     * With a null context only (JSONObject) plugin methods are looked up, so a plugin offering
     * only (Context, JSONObject) is answered with 10000.
     */
    public void exec(Context context) {
        // The common callback is created before any check, so every failure below, even for a
        // special action, is reported through it.
        IPluginCallback callback = commonCallbackCreator.create();
        if(TextUtils.isEmpty(this.action)){
            callback.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:");
            return;
        }
        String className = ClassUtil.getClassFromName(action);
        if(className != null){
            Class cls = ClassManager.getClass(className);
            if(cls != null){
                String methodName = action.substring(action.lastIndexOf(".") + 1);
                Object o = ClassManager.newInstance(cls);
                boolean isSpecialAction = false;
                Object setPluginCallbackResult = null;
                // Stops at the first array holding an exact match for the action. HashMap
                // iteration order is unspecified, so an action listed in two arrays may get either
                // creator.
                for (Map.Entry<String[], IPluginCallbackCreator> callbackCreator : specialCallbackMap.entrySet()) {
                    String[] specialAction = callbackCreator.getKey();
                    if(specialAction !=null&&specialAction.length>0){
                        for (int i = 0; i < specialAction.length; i++) {
                            if(action.equals(specialAction[i])){
                                isSpecialAction = true;
                                // A new callback comes from the matched creator on each execution
                                // and is passed to the plugin's setPluginCallback.
                                setPluginCallbackResult = ClassManager.invoke(o,"setPluginCallback",new Object[]{callbackCreator.getValue().create()},new Class[]{IPluginCallback.class});
                                break;
                            }
                        }
                        if(isSpecialAction){
                            break;
                        }
                    }
                }

                if(!isSpecialAction){
                    setPluginCallbackResult = ClassManager.invoke(o,"setPluginCallback",new Object[]{callback},new Class[]{IPluginCallback.class});
                }
                // A null result from ClassManager.invoke is read as the plugin lacking
                // setPluginCallback and is reported with code 10000.
                if(setPluginCallbackResult == null){
                    callback.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:" + action + "未实现setPluginCallback方法!");
                }

                try {
                    if(o!=null){

                        Class cs = o.getClass();
                        boolean methodFound = false;
                        Method m = null;
                        // The two-parameter form is tried first only when a context is available,
                        // so it wins over a (JSONObject) overload of the same name.
                        if(context !=null){
                            try {
                                m = cs.getMethod(methodName,Context.class,JSONObject.class);
                                methodFound = true;
                            } catch (NoSuchMethodException e) {
                            }
                        }
                        if(!methodFound){
                            try {
                                m = cs.getMethod(methodName,JSONObject.class);
                                methodFound = true;
                            } catch (NoSuchMethodException e) {
                            }
                        }
                        if(!methodFound){
                            callback.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:" +( context!=null?("方法 "+methodName+" 不存在，需要实现 (Context, JSONObject) 或 (JSONObject) 参数的方法") : ("方法 "+methodName+" 不存在，需要实现 (JSONObject) 参数的方法")));
                            return;
                        }

                        // Special parameters overwrite keys of the same name, e.g. {"a":1} merged
                        // with {"a":2,"b":3} becomes {"a":2,"b":3}. The listener runs on every
                        // execution, so its values are fresh each time.
                        if(specialJsonParams!=null&&specialJsonParams.containsKey(action)){
                            ISpecialParamsListener specialParamsListener = specialJsonParams.get(action);
                            if(specialParamsListener !=null){
                                JSONObject specialParams = specialParamsListener.specialParamsCreate();
                                Iterator<String> keys = specialParams.keys();
                                String key = "";
                                while (keys.hasNext()) {
                                    key = keys.next();
                                    apiJsonParams.put(key,specialParams.opt(key));
                                }
                            }
                        }
                        // Custom interceptors run after the merge, so they see the final
                        // parameters; returning true ends the call with no message to JavaScript.
                        if(customInterceptorArrayList!=null&&!customInterceptorArrayList.isEmpty()){
                            for (JsBridgeInterceptorManger.CustomJsBridgeInterceptor interceptor : customInterceptorArrayList) {
                                if(interceptor.intercept(action,apiJsonParams)){
                                    return;
                                }
                            }
                        }
                        // A true from any permission interceptor answers 10005; the remaining
                        // interceptors are not consulted.
                        if(!interceptorArrayList.isEmpty()){
                            for (JsBridgeInterceptor interceptor : interceptorArrayList) {
                                if(interceptor.intercept(action,apiJsonParams)){
                                    callback.sendFailInfoJavascript(null,"10005", "无权限的API:[" + action + "]");
                                    return;
                                }
                            }
                        }

                        // The parameter count tells which signature was found above: two means
                        // (Context, JSONObject).
                        if(m.getParameterTypes().length == 2){
                            m.invoke(o,context,apiJsonParams);
                        }else{
                            m.invoke(o,apiJsonParams);
                        }

                    }else{
                        callback.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:" + action);
                    }

                } catch (Exception e) {
                    callback.sendFailInfoJavascript(null,"10004", "API内部错误:" + e.getMessage());
                }
            }else{
                callback.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:" + action);
            }
        }else{
            callback.sendFailInfoJavascript(null,"10000", "不支持或未集成的API:" + action);
        }
    }

    public String execSync() {
        return execSync(null);
    }

    /**
     * Unlike exec, the (Context, JSONObject) form is always tried first, so with a null context
     * such a method is invoked with null as its context.
     */
    public String execSync(Context context) {
        if(TextUtils.isEmpty(this.action)){
            // An empty action yields a 10004 failure JSON here, not the 10000 that exec sends.
            return getSyncErrorResult("10004", "API内部错误:" + action +"is not sync function");
        }else{
            String className = ClassUtil.getClassFromName(action);
            if(className != null){
                Class cls = ClassManager.getClass(className);
                if(cls != null){
                    String methodName = action.substring(action.lastIndexOf(".") + 1);
                    Object o = ClassManager.newInstance(cls);
                    Object ret = null;
                    try {
                        if(o!=null){

                            Class cs = o.getClass();
                            boolean methodFound = false;
                            Method m = null;
                            try {
                                m = cs.getMethod(methodName,Context.class,JSONObject.class);
                                methodFound = true;
                            } catch (NoSuchMethodException e) {
                            }
                            if(!methodFound){
                                try {
                                    m = cs.getMethod(methodName,JSONObject.class);
                                    methodFound = true;
                                } catch (NoSuchMethodException e) {
                                }
                            }
                            if(!methodFound){
                                return getSyncErrorResult("10000", "不支持或未集成的API:方法 "+methodName+" 不存在，需要实现 (Context, JSONObject) 或 (JSONObject) 参数的方法");
                            }
                            if(specialJsonParams!=null&&specialJsonParams.containsKey(action)){
                                ISpecialParamsListener specialParamsListener = specialJsonParams.get(action);
                                if(specialParamsListener !=null){
                                    JSONObject specialParams = specialParamsListener.specialParamsCreate();
                                    Iterator<String> keys = specialParams.keys();
                                    String key = "";
                                    while (keys.hasNext()) {
                                        key = keys.next();
                                        apiJsonParams.put(key,specialParams.opt(key));
                                    }
                                }
                            }
                            if(customInterceptorArrayList!=null&&!customInterceptorArrayList.isEmpty()){
                                for (JsBridgeInterceptorManger.CustomJsBridgeInterceptor interceptor : customInterceptorArrayList) {
                                    if(interceptor.intercept(action,apiJsonParams)){
                                        // Both interceptor lists give the same result here: a
                                        // 10005 failure JSON whose message is 10005 followed by
                                        // the action in brackets.
                                        return getSyncErrorResult("10005","10005["+action+"]");
                                    }
                                }
                            }
                            if(!interceptorArrayList.isEmpty()){
                                for (JsBridgeInterceptor interceptor : interceptorArrayList) {
                                    if(interceptor.intercept(action,apiJsonParams)){
                                        return getSyncErrorResult("10005","10005["+action+"]");
                                    }
                                }
                            }
                            if(m.getParameterTypes().length == 2){
                                ret = m.invoke(o,context,apiJsonParams);
                            }else{
                                ret = m.invoke(o,apiJsonParams);
                            }
                            // The method's return value is passed on via toString; a null or empty
                            // result is treated as a method that is not synchronous and gives
                            // 10004.
                            if(ret!=null && !TextUtils.isEmpty(ret.toString()))
                            {
                                return ret.toString();
                            }
                            else
                            {
                                return getSyncErrorResult("10004", "API内部错误:" + action +"is not sync function");
                            }
                        }else{
                             return getSyncErrorResult("10000", "不支持或未集成的API:" + action);
                        }

                    } catch (Exception e) {
                        return getSyncErrorResult("10004", "API内部错误:" + e.getMessage());
                    }
                }else{
                    return getSyncErrorResult("10000", "不支持或未集成的API:" + action);
                }
            }else{
                return getSyncErrorResult("10000", "不支持或未集成的API:" + action);
            }
        }
    }


    /**
     * Builds the failure object through HSJSSyncResult.generateFailInfo with a null first argument
     * and returns it as JSON text for execSync callers.
     */
    public String getSyncErrorResult(String errorCode,String errMsg){
        HSJSSyncResult result = new HSJSSyncResult();
        JSONObject errorJson = result.generateFailInfo(null, errorCode, errMsg);
        return errorJson.toString();
    }

    /**
     * Permission interceptor consulted by exec and execSync after the extra parameters are merged.
     */
    public interface JsBridgeInterceptor {
        /**
         * 判断是否拦截，返回true代表拦截，返回false代表不拦截
         */
        boolean intercept(String action, JSONObject params);
    }

    /**
     * Produces extra parameters for one action; the returned object must be non-null, since its
     * keys are read without a check.
     */
    public interface ISpecialParamsListener {
        JSONObject specialParamsCreate();
    }

    /**
     * exec calls create once for the common callback and once more when the action matches a
     * special entry.
     */
    public interface IPluginCallbackCreator {
        IPluginCallback create();
    }




    /**
     * Starts with empty maps and an empty interceptor list, so a built bridge never holds null for
     * these; the action, parameters and callback creator stay null until set.
     */
    public static class Builder {
        private String action;
        private JSONObject apiJsonParams;
        private Map<String, ISpecialParamsListener> specialJsonParams = new HashMap<>();
        private String callbackId;
        private Map<String[], IPluginCallbackCreator>specialCallback = new HashMap<>();
        private IPluginCallbackCreator commonCallbackCreator;
        private ArrayList<JsBridgeInterceptor> interceptorArrayList = new ArrayList<>();

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }
        /**
         * Empty input, null or undefined becomes {}; text that does not parse is logged and leaves
         * an empty object, so the parameters are never null after this call.
         */
        public Builder setApiJsonParams(String apiJsonParams) {
            if(TextUtils.isEmpty(apiJsonParams)||"null".equals(apiJsonParams)||"undefined".equals(apiJsonParams)){
                apiJsonParams = "{}";
            }
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams = new JSONObject(apiJsonParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.apiJsonParams = jsonParams;
            return this;
        }
        public Builder setCallbackId(String callbackId) {
            this.callbackId = callbackId;
            return this;
        }

        /**
         * The varargs array itself becomes the map key, and arrays compare by identity. Each call
         * therefore adds a new entry, even for action names already registered.
         */
        public Builder setSpecialCallback(IPluginCallbackCreator specialCallback,String... specialAction) {

            this.specialCallback.put(specialAction,specialCallback);

            return this;
        }

        public Builder setCommonCallbackCreator(IPluginCallbackCreator commonCallbackCreator) {
            this.commonCallbackCreator = commonCallbackCreator;
            return this;
        }

        /**
         * Writes into the object made by setApiJsonParams, so that call must come first; a put
         * that raises JSONException is only logged.
         */
        public Builder addParams(String key,Object value) {
            try {
                this.apiJsonParams.put(key,value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder addInterceptor(JsBridgeInterceptor interceptor) {
            this.interceptorArrayList.add(interceptor);
            return this;
        }
        public Builder addSpecialParams(String key, ISpecialParamsListener listener) {
            this.specialJsonParams.put(key,listener);
            return this;
        }

        /**
         * Passes the builder's own map and list objects, not copies, so later builder calls change
         * the built bridge too.
         */
        public GmuJsBridge build() {
            return new GmuJsBridge(this.action,this.apiJsonParams,this.specialJsonParams,this.callbackId,this.specialCallback,this.commonCallbackCreator,this.interceptorArrayList);
        }

    }
}
