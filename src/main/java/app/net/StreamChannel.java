/*
 * Supplies the blocking read and write side of an endpoint from a pair of streams, leaving socket
 * state and half-close handling to subclasses. fill reads into a buffer and turns end of stream or
 * a read timeout into shutdownInput; the flush methods write whole buffers and report the bytes
 * written, or -1 once output is closed.
 */
package app.net;

import io.AbstractBuffer;
import io.Buffer;
import io.EndPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/** Wraps an input and an output stream as a blocking {@link EndPoint}. */
public abstract class StreamChannel implements EndPoint
{
    public InputStream input;
    public OutputStream output;
    public int timeout;
    public boolean inputClosed;
    public boolean outputClosed;

    public StreamChannel(InputStream in, OutputStream out)
    {
        input=in;
        output=out;
    }

    @Override
    public final boolean isBlocking()
    {
        return true;
    }

    @Override
    public final boolean blockReadable(long time)
    {
        return true;
    }

    @Override
    public final boolean blockWritable(long time)
    {
        return true;
    }

    @Override
    public final int getMaxIdleTime()
    {
        return timeout;
    }

    @Override
    public final void flush() throws IOException
    {
        if (output!=null)
            output.flush();
    }

    @Override
    public int fill(Buffer buffer) throws IOException
    {
        if (inputClosed)
            return -1;
        
        if (input==null)
            return 0;
        
        int length=buffer.space();
        // A full buffer that still holds content yields 0 so the caller can drain it; a buffer
        // with neither space nor content can never be filled, so it throws.
        if (length<=0)
        {
            if (!((AbstractBuffer)buffer).hasContent())
                throw new IOException("FULL");
            return 0;
        }

        try
        {
            int filled=buffer.readFrom(length,input);
            // End of stream shuts down the input side and the negative count is passed on to the
            // caller.
            if (filled<0)
                shutdownInput();
            return filled;
        }
        catch (SocketTimeoutException e)
        {
            // A read timeout shuts down the input side
            SocketChannel channel=(SocketChannel)this;
            // The cast assumes the concrete class is SocketChannel; if the shutdown itself fails,
            // the socket is closed outright.
            try
            {
                if (!channel.isInputShutdown())
                    channel.shutdownInput();
            }
            catch (IOException e2)
            {
                SocketChannel.LOG.ignore(e2);
                channel.socket.close();
            }
        }
            
        // Reached only after a timeout, so a timed-out read reports end of input.
        return -1;
    }

    @Override
    public final int flush(Buffer buffer) throws IOException
    {
        if (outputClosed)
            return -1;
        if (output==null)
            return 0;

        int len = ((AbstractBuffer)buffer).length();
        if (len>0)
            ((AbstractBuffer)buffer).writeTo(output);

        // The whole length is reported as written, and the buffer is emptied unless it is
        // immutable.
        if (!((AbstractBuffer)buffer).isImmutable())
            ((AbstractBuffer)buffer).clear();
        
        return len;
    }

    @Override
    public final int flush(Buffer header,Buffer buffer) throws IOException
    {
        int length=0;
        if (header!=null)
        {
            int headerLength=((AbstractBuffer)header).length();
            if (headerLength>0)
            {
                length=flush(header);
                // A short header write returns before the body so the body is not sent ahead of
                // the rest of the header.
                if (length<headerLength)
                    return length;
            }
        }
            
        if (buffer!=null && ((AbstractBuffer)buffer).length()>0)
        {
            int len=flush(buffer);
            // Example: a 10-byte header then a body flush returning -1 gives 10; with no header
            // bytes written the -1 passes through; a 20-byte body after it gives 30.
            if (len<0)
                return length<=0?len:length;
            length+=len;
        }
        return length;
    }
}
