/*
 * Wraps an OkHttp request body so that writing it reports upload progress. writeTo routes the
 * delegate's bytes through a counting sink, which forwards each chunk and then passes the running
 * total and the full length to the listener.
 */
package quabedex.base.datatransfer.requests.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps a request body and tells the listener how many bytes of it have been written so far
 * (progress of an upload).
 */
public class CountingRequestBody extends RequestBody
{
    private final RequestBody delegate;
    private final IRequestListener listener;

    public CountingRequestBody(final RequestBody delegate, final IRequestListener listener)
    {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType()
    {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException
    {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(final BufferedSink sink) throws IOException
    {
        // The length is read once per write, and the delegate writes into a buffer over the
        // counting sink.
        final BufferedSink countingSink = Okio.buffer(new CountingSink(sink, contentLength()));
        delegate.writeTo(countingSink);
        // Flushing pushes the last buffered bytes through the counting sink, so the final progress
        // call arrives before writeTo returns.
        countingSink.flush();
    }

    private final class CountingSink extends ForwardingSink
    {
        private final long contentLength;
        private long bytesWritten = 0;

        CountingSink(final Sink delegate, final long contentLength)
        {
            super(delegate);
            this.contentLength = contentLength;
        }

        @Override
        public void write(final Buffer source, final long byteCount) throws IOException
        {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // Bytes are counted after they are forwarded. A 1000-byte body written as 600 then 400
            // reports 600/1000, then 1000/1000. An unknown length (-1) or zero reports nothing.
            if (listener != null && contentLength > 0)
                listener.onRequestProgress(bytesWritten, contentLength);
        }
    }
}
