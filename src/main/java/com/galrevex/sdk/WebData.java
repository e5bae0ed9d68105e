/*
 * Carries a response body together with an error code and message, filled in by WDParser and
 * WebDataDownload.
 */
package com.galrevex.sdk;

import android.content.Context;

class WebData {
    private String m_Data;
    private String m_Message;
    private int m_ErrorCode;

    /**
     * The body starts as null and each call appends to it, so getData stays null until text
     * arrives.
     */
    public void appendData(String text) {
        if (m_Data == null) {
            m_Data = text;
        } else {
            m_Data = m_Data.concat(text);
        }
    }

    public String getData() {
        return m_Data;
    }

    public void setData(String data) {
        m_Data = data;
    }

    public String getMessage() {
        return m_Message;
    }

    public void setMessage(String message) {
        m_Message = message;
    }

    public int getError() {
        return m_ErrorCode;
    }

    public void setError(int code) {
        m_ErrorCode = code;
    }

    public String getExtendedMessage(Context context) {
        return "";
    }
}
