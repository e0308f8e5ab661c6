/*
 * Runs HTTP requests for script on a background AsyncTask and reports each outcome through the
 * framework's async-return mechanism, using the success or error callback id given by script. send
 * pulls the url, type, headers and data out of the request JSON and starts a new HttpSend. The
 * task either form-encodes the data into a POST body or appends it to a GET query string. Nested
 * objects tagged with __class__ are resolved through the runtime's object registry, so stored
 * items or export files can be streamed into the request. Every path ends in exactly one
 * sendSuccess or sendFailure call.
 */
package oz.toto.framework.js;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import oz.toto.framework.OZTotoObject;
import oz.toto.framework.OZTotoWebView;
import oz.toto.framework.util.Base64OutputStream;
import oz.toto.framework.util.WebResourceUtil;

public class OZTotoHttpClient extends OZTotoObject {

    /**
     * Only url is logged when missing. An absent type, headers or data is skipped without a
     * message and keeps its default.
     */
    public void send(JSONObject params, String successCallback, String errorCallback) {
        String url = "";
        String method = "get";
        JSONObject headers = null;
        JSONObject body = null;

        try {
            // If url is missing it stays "", and new URL("") in the task then throws, so script
            // receives the error callback rather than an exception here.
            url = params.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            method = params.getString("type");
        } catch (JSONException e) {
        }
        try {
            headers = params.getJSONObject("headers");
        } catch (JSONException e) {
        }
        try {
            body = params.getJSONObject("data");
        } catch (JSONException e) {
        }

        if(OZTotoWebView.getDebugMode()) {
            System.out.println("OZHttp Send URL=" + url);
        }
        // AsyncTask instances run only once, so each request gets a fresh HttpSend. The url and
        // method travel as the varargs that doInBackground reads as param[0] and param[1].
        HttpSend http_send = new HttpSend(headers, body, successCallback, errorCallback);
        http_send.execute(new String[]{url, method});
    }

    /**
     * Holds the request's headers, body and callback ids for a single execution. The callback
     * strings are passed as the unique ids to applyAsyncReturn.
     */
    class HttpSend extends AsyncTask<String, Integer, Void> {
        JSONObject headers;
        JSONObject body;
        String successCallback;
        String errorCallback;
        HttpSend(JSONObject headers, JSONObject body, String successCallback, String errorCallback) {
            this.headers = headers;
            this.body = body;
            this.successCallback = successCallback;
            this.errorCallback = errorCallback;
        }

        @Override
        protected Void doInBackground(String... param) {
            HttpURLConnection conn = null;
            try {
                String url = param[0];
                String method = param[1];

                // An empty type falls back to get. Any method other than a case-insensitive
                // "post", for example "PUT", takes the GET branch below.
                if(WebResourceUtil.isEmpty(method)) {
                    method = "get";
                }

                if(method.equalsIgnoreCase("post")) {
                    URL _url = new URL(url);
                    conn = (HttpURLConnection) _url.openConnection();
                    // setDoOutput must come before getOutputStream. Headers are applied next
                    // because they cannot be set once the body stream is open.
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");


                    // Request Headers
                    if(headers != null && headers.length() > 0) {
                        Iterator<String> keys = headers.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            conn.setRequestProperty(key, headers.getString(key));
                        }
                    }

                    // Request Body (Not for Multipart)
                    if(body != null && body.length() > 0) {
                        // The raw stream is kept in os because export data is Base64-written
                        // straight to it, bypassing the UTF-8 writer.
                        OutputStream os = conn.getOutputStream();
                        OutputStreamWriter out = new OutputStreamWriter(os, "UTF-8");
                        Iterator<String> keys = body.keys();
                        int idx = 0;
                        while(keys.hasNext()) {
                            String key = keys.next();
                            Object o = body.get(key);
                            // Every field after the first gets a leading "&", so the pairs join as
                            // a=1&b=2. idx counts fields already written and is also used by the
                            // nested-object branch.
                            if(idx > 0) key = "&" + key;

                            idx++;
                            if(o instanceof JSONObject) {
                                String class_name = null;
                                try {
                                    class_name = ((JSONObject) o).getString("__class__");
                                } catch (Exception e) {
                                    class_name = null;
                                }
                                // The name is written before the object is resolved. If the
                                // registry lookup returns null, the field goes out with an empty
                                // value.
                                if("TotoStorageData".equals(class_name)) {
                                    out.write(key + "=");

                                    String category = ((JSONObject) o).getString("category");
                                    String item_key = ((JSONObject) o).getString("key");
                                    OZTotoStorageData std = (OZTotoStorageData) resolveObject((JSONObject) o);
                                    if(std != null) {
                                        FileReader is = null;
                                        try {
                                            is = std.getFileReader(category, item_key);
                                            BufferedReader ro = new BufferedReader(is);
                                            int len = 0;
                                            char[] buffer = new char[4096];
                                            // Each chunk of up to 4096 characters is URL-encoded
                                            // on its own and written as part of the value. If
                                            // getFileReader returns null, constructing the
                                            // BufferedReader throws, and the catch reports it as a
                                            // failure.
                                            while((len = ro.read(buffer)) >= 0){
                                                out.write(URLEncoder.encode(new String(buffer, 0, len), "UTF-8"));
                                            }
                                            ro.close();
                                        }
                                        catch (Throwable e) {
                                            // a failed read ends the request with the error callback
                                            sendFailure(e);
                                            // Returning here still runs the finally blocks, so the
                                            // reader is closed and the connection is disconnected.
                                            return null;
                                        }
                                        finally {
                                            try {
                                                if(is != null) is.close();
                                            }
                                            catch (Exception ignore) {}
                                        }
                                    }

                                }
                                else if("OZExportData".equals(class_name)) {
                                    out.write(key + "=");

                                    String filename = ((JSONObject) o).getString("filename");
                                    OZExportData od = (OZExportData) resolveObject((JSONObject) o);
                                    if(od != null) {
                                        InputStream is = null;
                                        try {
                                            // Flushes the writer so the buffered "key=" reaches os
                                            // before the Base64 bytes, which go to os directly.
                                            // Without this step the name would land after the
                                            // encoded data.
                                            out.flush();
                                            is = od.getInputStream(filename);
                                            BufferedInputStream bio = new BufferedInputStream(is);
                                            int len = 0;
                                            byte[] buffer = new byte[4096];
                                            Base64OutputStream bos = new Base64OutputStream(os, 48);
                                            while((len = bio.read(buffer)) >= 0){
                                                bos.write(buffer, 0, len);
                                            }
                                            bos.close();
                                            is.close();
                                        }
                                        catch (Throwable e) {
                                            // a failed export ends the request with the error callback
                                            sendFailure(e);
                                            return null;
                                        }
                                        finally {
                                            try {
                                                if(is != null) is.close();
                                            }
                                            catch (Exception ignore) {}
                                        }
                                    }

                                }
                                else {
                                    // A plain nested object is flattened: its own pairs are
                                    // written with encoded keys and the outer key is dropped. For
                                    // example, as the first body entry {a:"1",b:"2"}, idx is
                                    // already 1, so it writes "a=1" and then "&b=2".
                                    JSONObject _body_value = (JSONObject) o;
                                    if(_body_value != null && _body_value.length() > 0) {
                                        Iterator<String> body_keys = _body_value.keys();
                                        while(body_keys.hasNext()) {
                                            String _key = body_keys.next();
                                            String _value = _body_value.getString(_key);
                                            out.write((idx > 1 ? "&" : "") + URLEncoder.encode(_key, "UTF-8") + "=" + URLEncoder.encode(_value, "UTF-8"));
                                            idx++;
                                        }
                                    }
                                }

                            }
                            else {
                                // Scalars are written as key=value with the value URL-encoded from
                                // its toString form.
                                out.write(key + "=" + URLEncoder.encode(o.toString(), "UTF-8"));
                            }
                        }
                        // Flushes the writer so the whole body reaches the connection before the
                        // response is requested.
                        out.flush();
                    }

                }
                else {
                    // GET
                    List<NameValuePair> list = new ArrayList<NameValuePair>(3);

                    // Request Body (Not for Multipart)
                    if(body != null && body.length() > 0) {
                        // Only TotoStorageData is resolved on the GET path. Any other nested
                        // object, whatever its __class__, is flattened into plain pairs.
                        Iterator<String> keys = body.keys();

                        while(keys.hasNext()) {
                            String key = keys.next();
                            Object o = body.get(key);
                            if(o instanceof JSONObject) {

                                String class_name = null;
                                try {
                                    class_name = ((JSONObject) o).getString("__class__");
                                } catch (Exception e) {
                                    class_name = null;
                                }
                                if("TotoStorageData".equals(class_name)) {
                                    String category = ((JSONObject) o).getString("category");
                                    String item_key = ((JSONObject) o).getString("key");
                                    OZTotoStorageData std = (OZTotoStorageData) resolveObject((JSONObject) o);
                                    if(std != null) {
                                        // Reads the whole stored item into memory as the parameter
                                        // value. A null registry result leaves the parameter out.
                                        list.add(new BasicNameValuePair(key, std.get(category, item_key)));
                                    }
                                }
                                else {
                                    JSONObject _body_value = (JSONObject) o;
                                    if (_body_value != null && _body_value.length() > 0) {
                                        Iterator<String> body_keys = _body_value.keys();
                                        while (body_keys.hasNext()) {
                                            String _key = body_keys.next();
                                            String _value = _body_value.getString(_key);
                                            list.add(new BasicNameValuePair(_key, _value));
                                        }
                                    }
                                }
                            }
                            else {
                                list.add(new BasicNameValuePair(key, o.toString()));
                            }
                        }
                    }

                    if(list.size() > 0) {
                        String param_data = URLEncodedUtils.format(list, "UTF-8");
                        url += (url.contains("?") ? "&" : "?") + param_data;
                    }

                    URL _url = new URL(url);
                    conn = (HttpURLConnection) _url.openConnection();
                    conn.setRequestMethod("GET");
                }

                // Response
                InputStream inst =  conn.getInputStream();
                // The status is read after getInputStream. HttpURLConnection's getInputStream
                // throws for error statuses such as 404, so those usually reach sendFailure
                // through the outer catch with the exception's message.
                int statusCode = conn.getResponseCode();

                // Only 2xx counts as success. The whole response body is read into memory before
                // the callback.
                if(statusCode >= 200 && statusCode < 300) {
                    byte[] buf = WebResourceUtil.readAllBytes(inst);
                    sendSuccess(buf, statusCode);
                }
                else {
                    conn.getErrorStream();
                    byte[] buf = WebResourceUtil.readAllBytes(inst);
                    sendFailure(new Exception("statusCode="+statusCode+", msg="+new String(buf, "UTF-8")));
                }

            } catch (Throwable e) {
                sendFailure(e);
            } finally {
                // disconnect runs on every path, including the early returns inside the body loop.
                if (conn != null){
                    conn.disconnect();
                }
            }
            return null;
        }

        /**
         * Looks up the native object registered under the JSON's __id__. A missing or non-integer
         * id prints the error and returns null, and callers treat that as "skip this value".
         */
        private OZTotoObject resolveObject(JSONObject body_value) {
            OZTotoObject obj = null;
            try {
                int sobj_id = body_value.getInt("__id__");
                obj = __runtime__().getObject(sobj_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        private void sendSuccess(byte[] buf, int statusCode) {
            try {
                JSONObject result = new JSONObject();
                // The response bytes are decoded as UTF-8 whatever charset the server declares.
                // Script receives {responseText, statusCode}.
                result.put("responseText", new String(buf, "utf-8"));
                result.put("statusCode", statusCode);

                __runtime__().getFramework().applyAsyncReturn(successCallback, result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void sendFailure(Throwable e) {
            e.printStackTrace();
            try {
                JSONObject result = new JSONObject();
                // Script receives {msg} carrying only the exception's localized message, which may
                // be null, with no status code.
                result.put("msg", e.getLocalizedMessage());

                __runtime__().getFramework().applyAsyncReturn(errorCallback, result);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    };
}
