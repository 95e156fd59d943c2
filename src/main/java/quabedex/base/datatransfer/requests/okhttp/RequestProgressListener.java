package quabedex.base.datatransfer.requests.okhttp;

import quabedex.base.Resources;
import quabedex.base.json.model.Progress;

/*
 * implementation of the IRequestListener interface as helper for
 * progress bar updates
 */
public class RequestProgressListener implements IRequestListener
{
    private final Progress progress;

    /**
     * ctor
     * @param progress optional, may be null
     */
    public RequestProgressListener(final Progress progress)
    {
        this.progress = progress;
    }
    @Override
    public void onRequestProgress(final long totalWritten, final long contentLength)
    {
        if (progress == null)
            return; // nothing to do

        // The multiplication happens in long before the cast to int, e.g. 512 of 2048 bytes gives
        // 51200 / 2048 = 25.
        int progress_value = (int) (totalWritten * 100 / contentLength);
        // Only a value of exactly 100, with every byte written, switches the message to waiting
        // for the server.
        String resource = progress_value < 100 ? "MSG_UPLOADING_FILE" :
                "SERVER_WAIT"; // upload complete
        progress.setMessage(Resources.getResourceString(resource));
        progress.setPercent(progress_value);
    }
}
