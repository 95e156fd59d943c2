package quabedex.base.datatransfer.requests.okhttp;

/**
 * helper interface used for ProgressBar updates in response to a GET-Request.
 */
public interface IResponseListener
{
    /**
     * bytesRead is the running count out of contentLength, and done marks that the response has
     * been read to its end.
     */
    void update(long bytesRead, long contentLength, boolean done);
}
