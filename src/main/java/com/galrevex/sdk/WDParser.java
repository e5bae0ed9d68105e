/*
 * Reads all lines of a BufferedReader into a WebData, setting error 0 on success, or 17 with the
 * exception message on failure.
 */
package com.galrevex.sdk;

import java.io.BufferedReader;

class WDParser {

    private BufferedReader m_reader;

    public WDParser(BufferedReader reader) {
        m_reader = reader;
    }

    public WebData parse() {

        WebData wData = new WebData();
        try {
            String line = "";
            while ((line = m_reader.readLine()) != null) {
                wData.appendData(line);
                wData.appendData("\n");
            }

            wData.setError(0);
            wData.setMessage(null);
        } catch (Exception ex) {
            wData.setError(17);
            wData.setMessage(ex.getMessage());
        } finally {
            try {
                m_reader.close();
            } catch (Exception ex) {
            }
            // The reader is dropped after one pass, so a second parse returns error 17.
            m_reader = null;
        }
        return wData;
    }
}
