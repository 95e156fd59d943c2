package quabedex.base.datatransfer.requests.okhttp;

/*
 * helper interface used for progress bar updates when uploading a file
 */
public interface IRequestListener
{
    /**
     * totalWritten is the count of bytes sent so far out of contentLength; RequestProgressListener
     * turns the pair into a percent.
     */
    void onRequestProgress(final long totalWritten, final long contentLength);
}
