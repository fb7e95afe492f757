/*
 * Keeps, for each page URL, a table of IPluginCallback objects keyed by method name or callback
 * id, so native code can answer JavaScript long after the original call. The single instance and
 * the URL table are created together in getInstance. getJSCallback finds or creates entries,
 * storeJSCallback registers a given callback, and removeJSCallback drops it under either key.
 */
package com.wellebex.plugin;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.webview.IWebviewInterface;

import java.util.Hashtable;

public class HSJSCallbackManager {
    private static HSJSCallbackManager mInstance;
    private static Hashtable<String,JSCallbackProvider> mCallBackTable;

    /**
     * Per-URL store; empty names and null callbacks are ignored, and a repeated name replaces the
     * earlier callback.
     */
    public class JSCallbackProvider{
        private Hashtable<String, IPluginCallback> table;

        public JSCallbackProvider(){
            table = new Hashtable<String, IPluginCallback>();
        }

        public IPluginCallback getCallback(String methodName){
            return table.get(methodName);
        }

        public void addMethod(String methodName,IPluginCallback ipc){
            if(!TextUtils.isEmpty(methodName) && ipc!=null)
                table.put(methodName, ipc);
        }

        public void removeMethod(String methodName){
            if(!TextUtils.isEmpty(methodName))
                table.remove(methodName);
        }

    }

    /**
     * The URL table is created only here, together with the instance, so every other method
     * depends on getInstance having run first.
     */
    public static HSJSCallbackManager getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new HSJSCallbackManager();
            mCallBackTable = new Hashtable<String,JSCallbackProvider>();
        }

        return mInstance;
    }

    private HSJSCallbackManager(){}

    public IPluginCallback getJSCallback(String URL,String methodName){
        return getJSCallback(URL,methodName, null,null);
    }

    /**
     * For addEventListener with a callback id, a fresh provider replaces the URL's old one,
     * discarding its stored callbacks. Lookup tries the method name, then the callback id. Only
     * when both miss and a webview is given does it create a WellebexJSBridgeCallback and store it
     * under the method name.
     */
    public IPluginCallback getJSCallback(String URL,String methodName, String callbackId,IWebviewInterface iWebviewInterface){
        JSCallbackProvider provider;
        IPluginCallback callback = null;

        if("addEventListener".equals(methodName)){
            if(!TextUtils.isEmpty(callbackId))
            {
                provider = new JSCallbackProvider();
                mCallBackTable.put(URL, provider);
            }
            else
                provider = mCallBackTable.get(URL);

        }else{
            if(!mCallBackTable.containsKey(URL))
            {
                provider = new JSCallbackProvider();
                mCallBackTable.put(URL,provider);
            }
            else
                provider = mCallBackTable.get(URL);
        }
        if(!TextUtils.isEmpty(methodName)){
            callback = provider.getCallback(methodName);
        }
        if(callback== null && !TextUtils.isEmpty(callbackId)){
            callback = provider.getCallback(callbackId);
        }
        if(callback == null && !TextUtils.isEmpty(callbackId) && iWebviewInterface !=null){
            callback = new WellebexJSBridgeCallback(callbackId,iWebviewInterface);
            provider.addMethod(methodName, callback);
        }
        return callback;

    }


    /**
     * Stores under callbackId when present, otherwise under methodName; returns false for a null
     * callback or for a missing URL or method name without an id.
     */
    public boolean storeJSCallback(String URL,String methodName,String callbackId, IPluginCallback callback){
        if(callback == null)
            return false;
        JSCallbackProvider provider;
        if(!mCallBackTable.containsKey(URL))
        {
            provider = new JSCallbackProvider();
            mCallBackTable.put(URL,provider);
        }
        else
            provider = mCallBackTable.get(URL);

        if(TextUtils.isEmpty(callbackId))
        {
            if(TextUtils.isEmpty(URL) || TextUtils.isEmpty(methodName))
                return false;
            provider.addMethod(methodName, callback);
        }
        else
            provider.addMethod(callbackId, callback);

        return true;
    }

    /**
     * Removes whichever keys are given, so a callback stored under its id is dropped only when
     * callbackId is passed.
     */
    public void removeJSCallback(String URL, String methodName, String callbackId)
    {
        JSCallbackProvider provider;
        if(!mCallBackTable.containsKey(URL))
            return;
        provider = mCallBackTable.get(URL);

        if(!TextUtils.isEmpty(methodName))
        {
            provider.removeMethod(methodName);
        }

        if(!TextUtils.isEmpty(callbackId))
        {
            provider.removeMethod(callbackId);
        }

    }
}
