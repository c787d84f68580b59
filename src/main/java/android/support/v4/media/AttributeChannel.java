/*
 * Wraps a Connection held in delegate. Opening, starting, closing, state queries, frame reads and
 * listener registration all pass straight through to it. Outgoing data becomes a byte array, is
 * passed to the Encoder with a type code and is written through the Writer; write(ByteBuffer) and
 * handlePacket reach this through writeBytes, and writeText makes the same call itself. The
 * Context constructor fills the fields from calendar style attributes. With the no-argument
 * constructor every field starts null, so delegate, writer and encoder must be set before any
 * delegating or writing call.
 */
package android.support.v4.media;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;

import app.weltalor.pro.R;

import attrs.Styleables;

import com.google.android.material.datepicker.MaterialCalendar;

import colors.ColorUtils;

import theme.AttrResolver;

import app.crash.report.ResourceUtils;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import transport.Connection;
import transport.Frame;
import transport.PacketQueue;
import transport.Packet;
import transport.Writer;

import callbacks.Callback;
import callbacks.Handler2;
import callbacks.Listener;

import framing.Encoder;

public final class AttributeChannel implements Connection {
    /**
     * These fields are declared as Object and cast at each use, so an object of the wrong type
     * fails with ClassCastException only when a method first casts it.
     */
    public Object listenerHandler;
    public Object writer;
    public Object encoder;
    public Object listener;

    public AttributeChannel() {

    }

    @Override
    public final Frame nextFrame() {
        // Frames are read only from the delegate; this class holds no frame state of its own.
        return ((Connection) delegate).nextFrame();
    }

    @Override
    public final void write(ByteBuffer byteBuffer) {
        // Copies only the bytes between position and limit. Position and limit are then both set
        // to 0, leaving the caller's buffer with nothing remaining.
        byte[] arr = new byte[byteBuffer.remaining()];
        byteBuffer.get(arr);
        ((Buffer) byteBuffer).position(0);
        ((Buffer) byteBuffer).limit(0);
        writeBytes(arr);
    }

    @Override
    public final void registerListener(Listener listener) {
        ((Connection) delegate).registerListener(listener);
    }

    @Override
    public final void close() {
        ((Connection) delegate).close();
    }

    // Resolves the calendar style and loads the styles and fill color it references.
    public AttributeChannel(Context context) {
        // Reads the calendar styleable against the style resource id that AttrResolver returns in
        // its data field.
        TypedArray a = context.obtainStyledAttributes(AttrResolver.resolve(R.attr.materialCalendarStyle, context, MaterialCalendar.class.getCanonicalName()).data, Styleables.calendar);
        // Indices are read out of order. An unset index yields resource id 0, which is passed to
        // ResourceUtils.create unchanged.
        this.headerStyle = ResourceUtils.create(context, a.getResourceId(4, 0));
        this.listenerHandler = ResourceUtils.create(context, a.getResourceId(2, 0));
        // delegate is later cast to Connection, writer to Writer and encoder to Encoder, so the
        // objects created here must implement those types for the delegating and writing methods
        // to work.
        this.delegate = ResourceUtils.create(context, a.getResourceId(3, 0));
        this.writer = ResourceUtils.create(context, a.getResourceId(5, 0));
        ColorStateList colorStateList = ColorUtils.getColorStateList(context, a, 7);
        this.encoder = ResourceUtils.create(context, a.getResourceId(9, 0));
        this.listener = ResourceUtils.create(context, a.getResourceId(8, 0));
        this.dayStyle = ResourceUtils.create(context, a.getResourceId(10, 0));
        // Only the state-independent default color of the list is applied to the paint.
        this.paint = new Paint();
        ((Paint) this.paint).setColor(colorStateList.getDefaultColor());
        // recycle hands the TypedArray back to the framework, so it has to come after the last
        // read from it.
        a.recycle();
    }

    /**
     * Type code 2 marks raw bytes. The encoded array is wrapped without copying and handed to the
     * writer in one call.
     */
    public final void writeBytes(byte[] bytes) {
        ((Writer) this.writer).write(ByteBuffer.wrap(((Encoder) this.encoder).encode(2, bytes)));
    }

    @Override
    public final void setHandler(Handler2 handler) {
        // Replaces whatever the Context constructor stored in the same field.
        this.listenerHandler = handler;
    }

    public Object headerStyle;

    public Object dayStyle;

    public Object paint;
    public Object delegate;

    public final void writeText(String text) {
        Writer writer = (Writer) this.writer;
        Encoder encoder = (Encoder) this.encoder;
        byte[] bytes;
        // Encoding by charset name can throw only UnsupportedEncodingException, which is rethrown
        // unchecked; UTF-8 is a charset every Java platform must support.
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Text is encoded with type 1; raw bytes in writeBytes use type 2.
        writer.write(ByteBuffer.wrap(encoder.encode(1, bytes)));
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final Handler2 getHandler() {
        return (Handler2) listenerHandler;
    }

    @Override
    public final Listener getListener() {
        return (Listener) listener;
    }

    @Override
    public final void open() {
        ((Connection) delegate).open();
    }

    @Override
    public final boolean isOpen() {
        return ((Connection) delegate).isOpen();
    }

    @Override
    public final void start() {
        ((Connection) delegate).start();
    }

    @Override
    public final void handlePacket(Packet packet) {
        PacketQueue byteBufferQueue = packet.queue;
        ByteBuffer buffer;
        byte[] arr;
        // A single array-backed buffer spanning the whole packet is taken over instead of copied.
        if (byteBufferQueue.size() == 1 && (buffer = (ByteBuffer) byteBufferQueue.peek()).capacity() == packet.length && buffer.hasArray()) {
            // Setting length to 0 marks the packet as drained, because its only buffer now belongs
            // to arr. For example, one buffer of capacity 512 with length 512 is reused as is,
            // while two 256-byte buffers are copied by readInto into a new 512-byte array.
            packet.length = 0;
            arr = ((ByteBuffer) byteBufferQueue.removeFirst()).array();
        } else {
            arr = new byte[packet.length];
            packet.readInto(arr);
        }
        writeBytes(arr);
    }

    @Override
    public final boolean isReady() {
        return ((Connection) delegate).isReady();
    }

    /**
     * The callback is stored on the writer, not on the delegate.
     */
    @Override
    public final void setCallback(Callback callback) {
        ((Writer) this.writer).callback = callback;
    }

    @Override
    public final String getName() {
        // No name is reported; callers always get null.
        return null;
    }
}
