package com.lorlador.android.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

/**
 * Allows clients to stub out their own connections.
 */
public abstract class AbsConnectionFactory {

    /**
     * @param endPoint the endpoint for the connection
     * @return {@link HttpURLConnection} associated with the specified end point
     * @throws MalformedURLException
     * @throws IOException
     */
    public abstract HttpURLConnection createConnection(String endPoint) throws MalformedURLException, IOException;
}
