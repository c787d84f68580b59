/*
 * Binds the blocking stream channel to a socket, recording its addresses and read timeout and
 * mapping half-close calls onto it. Plain sockets are half-closed directly, and the socket closes
 * fully once both directions are shut. SSL sockets cannot be half-closed, so the inherited
 * inputClosed and outputClosed flags track each side instead, and a stream is closed only once
 * both flags are set.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import logging.Log;
import logging.Logger;

/** A {@link StreamChannel} over the streams of a {@link Socket}. */
public class SocketChannel extends StreamChannel
{
    public static final Logger LOG = Log.getLogger(SocketChannel.class.getName());

    public final Socket socket;
    public final InetSocketAddress localAddress;
    public final InetSocketAddress remoteAddress;

    /**
     * Adopts the socket's current read timeout as the channel's idle time without changing it.
     */
    public SocketChannel(Socket socket) throws IOException
    {
        super(socket.getInputStream(),socket.getOutputStream());

        this.socket = socket;
        localAddress = (InetSocketAddress)socket.getLocalSocketAddress();
        remoteAddress = (InetSocketAddress)socket.getRemoteSocketAddress();

        this.timeout = socket.getSoTimeout();
    }

    /**
     * A timeout of zero or below is set on the socket as 0, meaning no read timeout, while the
     * field keeps the value given, e.g. -1.
     */
    public SocketChannel(Socket socket,int timeOut) throws IOException
    {
        super(socket.getInputStream(),socket.getOutputStream());

        this.socket = socket;
        localAddress = (InetSocketAddress)socket.getLocalSocketAddress();
        remoteAddress = (InetSocketAddress)socket.getRemoteSocketAddress();

        socket.setSoTimeout(timeOut>0?timeOut:0);

        this.timeout = timeOut;
    }

    @Override
    public void close() throws IOException
    {
        socket.close();
        // Clearing the streams makes isOpen false and makes fill and flush return 0 afterwards.
        input=null;
        output=null;
    }

    @Override
    public final boolean isOpen()
    {
        return input!=null && socket!=null && !socket.isClosed();
    }

    @Override
    public final boolean isOutputShutdown()
    {
        // For SSL sockets the flag set by shutdownOutput stands for the socket state, because the
        // socket itself is never half-closed here.
        if (socket instanceof SSLSocket)
            return outputClosed;
        return socket.isClosed() || socket.isOutputShutdown();
    }

    @Override
    public final boolean isInputShutdown()
    {
        if (socket instanceof SSLSocket)
            return inputClosed;
        return socket.isClosed() || socket.isInputShutdown();
    }

    @Override
    public final void shutdownInput() throws IOException
    {
        // An SSLSocket cannot be half-closed: track the state and close the stream once both sides are done
        if (socket instanceof SSLSocket)
        {
            inputClosed=true;
            if (outputClosed && input!=null)
                input.close();
        }
        else if (!socket.isClosed())
        {
            if (!socket.isInputShutdown())
                socket.shutdownInput();
            // With both directions shut the socket is closed, so a later shutdownOutput finds it
            // closed and does nothing.
            if (socket.isOutputShutdown())
                socket.close();
        }
    }

    @Override
    public final void shutdownOutput() throws IOException
    {
        if (socket instanceof SSLSocket)
        {
            outputClosed=true;
            if (inputClosed && output!=null)
                output.close();
        }
        else if (!socket.isClosed())
        {
            if (!socket.isOutputShutdown())
                socket.shutdownOutput();
            if (socket.isInputShutdown())
                socket.close();
        }
    }

    @Override
    public final void setMaxIdleTime(int timeMs) throws IOException
    {
        // The socket is only touched when the value changes; as in the constructor, non-positive
        // values turn the read timeout off.
        if (timeMs!=timeout)
            socket.setSoTimeout(timeMs>0?timeMs:0);
        timeout=timeMs;
    }

    @Override
    public final int getLocalPort()
    {
        if (localAddress==null)
            return -1;
        return localAddress.getPort();
    }

    @Override
    public final String getRemoteAddr()
    {
        if (remoteAddress==null)
            return null;
        InetAddress addr = remoteAddress.getAddress();
        return addr==null?null:addr.getHostAddress();
    }

    @Override
    public final String getLocalAddr()
    {
        if (localAddress==null || localAddress.getAddress() == null || localAddress.getAddress().isAnyLocalAddress())
            return "0.0.0.0";
        return localAddress.getAddress().getHostAddress();
    }

    @Override
    public final String toString()
    {
        final StringBuilder sb=new StringBuilder();
        sb.append(localAddress).append(" <--> ").append(remoteAddress);
        return sb.toString();
    }
}
