/*
 * Sends one crash report to a fixed HTTP endpoint as a UTF-8 form post and reports whether the
 * server accepted it. submitBugReport blocks the calling thread for up to the connection and read
 * timeouts, so on Android it belongs off the main thread. Each argument becomes one form field
 * next to a fixed token field.
 */
package com.zalletia.remotedebug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class BugReportUploader
{
    /**
     * Returns true only for an HTTP 200 response. Other statuses and every caught exception give
     * false, and the exception is printed.
     */
    public static boolean submitBugReport(String APK_NAME, String VERSION_CODE,
            String MAIN_PACKAGE, String DEVICE_MSG, String STACK_TRACE)
    {

        BasicHttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 3000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

        DefaultHttpClient client = new DefaultHttpClient();
        // setParams replaces the client's parameters with these, so the timeouts above apply to
        // this request.
        client.setParams(httpParameters);
        HttpPost request = new HttpPost(
                "http://bugreport.example:8001/app/bugreport/interface.php");

        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        // Each field is URL-encoded into the body as name=value, joined by &, in the order added.
        postParameters.add(new BasicNameValuePair("security_token",
                "SECURITY_TOKEN_PLACEHOLDER"));
        postParameters.add(new BasicNameValuePair("apk_name", APK_NAME));
        postParameters.add(new BasicNameValuePair("version_code", VERSION_CODE));
        postParameters
                .add(new BasicNameValuePair("main_package", MAIN_PACKAGE));
        postParameters.add(new BasicNameValuePair("device_msg", DEVICE_MSG));
        postParameters.add(new BasicNameValuePair("stack_trace", STACK_TRACE));

        boolean bSuccess = false;
        try
        {
            request.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
            // execute blocks until the response arrives or a timeout fires. A timeout surfaces as
            // an IOException and yields false.
            HttpResponse response = client.execute(request);
            if (null != response)
            {
                StatusLine status = response.getStatusLine();
                // Only status 200 counts; redirects and other 2xx codes are failures.
                if (null != status
                        && status.getStatusCode() == HttpStatus.SC_OK)
                {
                    bSuccess = true;
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the client's connections, read or not.
            client.getConnectionManager().shutdown();
        }

        return bSuccess;
    }
}
