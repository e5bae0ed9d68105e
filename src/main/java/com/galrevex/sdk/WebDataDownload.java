/*
 * Posts JSON parameters to a URL on a background thread and hands the parsed reply back through a
 * Handler. Call setParams and setTimeout before Start, since doInBackground reads them. The worker
 * sends the request with WebResponseManager and reads the body with WDParser. onPostExecute stores
 * the result and sends an empty Message so the handler can call getData.
 */
package com.galrevex.sdk;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.util.Date;

import org.json.JSONObject;

class WebDataDownload extends AsyncTask<String, Integer, WebData> {
    private WebData m_WebData = new WebData();
    private Handler m_Handler;
    private JSONObject m_jsonParams;
    private long m_startTime;
    private String MSG_TIMEOUT = "Timeout occured";
    private int m_timeout = 0;

    public boolean isCompleted = false;

    /**
     * An AsyncTask runs only once, so each download needs a new instance.
     */
    public void Start(String url, Handler handler) {

        m_Handler = handler;

        this.execute(url);
    }

    public long getStartTime() {

        return m_startTime;
    }

    public WebData getData() {

        return m_WebData;
    }

    public void setTimeout(int timeout) {

        m_timeout = timeout;
    }

    public void setParams(JSONObject params) {

        m_jsonParams = params;
    }

    @Override
    protected void onPostExecute(WebData result) {
        m_WebData = result;
        isCompleted = true;
        try {
            m_Handler.sendMessage(new Message());
        } catch (Exception ex) {
        }
    }

    public int getTimeout() {

        return m_timeout;
    }

    /**
     * Marks the current data with error 18, cancels the task so onPostExecute does not run, and
     * notifies the handler itself.
     */
    public void Timedout() {

        isCompleted = true;
        m_WebData.setError(18);
        m_WebData.setMessage(MSG_TIMEOUT);
        this.cancel(true);
        try {
            m_Handler.sendMessage(new Message());
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCancelled() {

        isCompleted = true;
        this.cancel(true);
        super.onCancelled();
    }

    @Override
    protected WebData doInBackground(String... param) {
        m_WebData = new WebData();
        m_startTime = (new Date()).getTime();
        try {
            // A timeout of zero becomes 30 before it is passed to postResponse.
            if (m_timeout == 0) m_timeout = 30;
            WebResponseManager rm = new WebResponseManager(param[0], m_jsonParams);
            BufferedReader br = rm.postResponse(m_timeout);
            WDParser wdp = new WDParser(br);
            m_WebData = wdp.parse();

        } catch (Exception ex) {
            m_WebData.setError(17);
            m_WebData.setMessage(ex.toString());
        }
        isCompleted = true;
        return m_WebData;
    }

}
