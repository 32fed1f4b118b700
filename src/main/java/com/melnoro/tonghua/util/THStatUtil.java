/*
 * Sends analytics events as JSON POST bodies. onEvent wraps an event name and a timestamp in
 * seconds into an "es" entry. stat then adds the fixed "a" field and the device id, converts the
 * map to a JSONObject and passes it to AQuery as the request entity; the response is ignored.
 */
package com.melnoro.tonghua.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class THStatUtil {

	private THStatUtil(){};
	private static THStatUtil instance;
	private static AQuery aq;
	private static Context context;
	private static TelephonyManager tm ;
	
	/**
	 * Only the first call's context builds the shared AQuery and TelephonyManager; contexts passed
	 * later are ignored.
	 */
	public static THStatUtil getInstance(Context context){
		if(instance == null){
			instance = new THStatUtil();
			aq = new AQuery(context);
			tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		}
		return instance;
	}
	
	private void stat(HashMap<String,Object> data,String url){
		data.put("a", "th");
		data.put("u", tm.getDeviceId());
		JSONObject object = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			object = putData(object, data);
			// If UTF-8 encoding fails, params stays empty and the request is still sent, without a
			// body.
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			// AQuery treats the "%entity" key as the raw request body.
			params.put("%entity", entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
			
		});
	}
	
    /**
     * Entries that JSONObject rejects are skipped; the passed object is filled in and returned.
     */
    private JSONObject putData(JSONObject obj,HashMap<String, Object> data){
        Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();
        while (iter.hasNext()) {
                Map.Entry<String,Object> entry = iter.next();
                try
                {
                        obj.put(entry.getKey(), entry.getValue());
                } catch (JSONException e)
                {
                        e.printStackTrace();
                }
        }
        return obj;
    }
    
    private JSONArray prepareEventParams(String eventName){
		JSONObject obj = new JSONObject();
		try {
			obj.put("e", eventName);
			// Integer division gives whole seconds, e.g. 12345678 ms becomes 12345.
			obj.put("t", System.currentTimeMillis()/1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return JSONUtil.createJsonArray(obj);
	}
    
    public void onEvent(String eventName,String url){
		HashMap<String, Object> data=new HashMap<String, Object>();
		data.put("es", prepareEventParams(eventName));
		stat(data, url);
	}
}
