/*
 * Holds an int tag and an Object value, and one instance stands in for many callback and helper
 * interfaces: each method casts value to the type that its tag, or its caller, implies. The
 * constructors pick the tag and, for a few tags, create the value. Callback methods such as
 * onFailure and onComplete switch on tag to choose a branch. The methods then hand the event to
 * the held object's fields and callbacks. Static helpers pack a limb field element into bytes,
 * read little-endian unsigned integers, and merge annotation maps. pushRope uses a held Stack to
 * build balanced ropes.
 */
package app.tagged;

import android.support.v4.media.b_2;
import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.protobuf.ByteString;
import com.google.protobuf.RopeByteString;

import accessibility.ViewCommand;

import annotations.AnnotationSet;

import app.crash.report.ReportDispatcher;
import app.crash.report.TaggedTask;

import app.remote.RemoteClient;
import app.remote.RemoteExecutor;
import app.remote.RemoteSession;
import app.remote.ServiceInfo;
import app.remote.ServiceListener;
import app.remote.ServiceLostListener;
import app.remote.ServiceRegistry;
import app.remote.ServiceWatcher;

import async.Channel;
import async.Connection;
import async.DataCallback;
import async.Emitter;
import async.Endpoint;
import async.Packet;
import async.Writer;

import body.BodyReader;
import body.ChecksumBody;

import cache.RequestCacheControl;
import cache.ResponseCacheControl;

import callback.Callback;
import callback.ConnectCallback;
import callback.Listener;

import consumer.ValueConsumer;

import curve.FieldElement;

import dates.DateFormats;

import dismiss.DismissListener;

import field.LimbFieldElement;

import future.ResultCallback;
import future.ResultFuture;

import http.HttpExchange;
import http.HttpRequestState;

import recorder.RecorderSettings;

import source.SourceHandle;

import threads.UiThread;

import viewsupport.ViewSupport;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLException;

public final class TaggedHolder implements AnnotationSet, ViewCommand, ValueConsumer, Listener, Callback, ResultCallback, DataCallback, ServiceListener, ServiceLostListener {
   /**
    * Selects how value is cast: in onFailure, 9 means a ReportDispatcher, 12 an Emitter, 14 an
    * Endpoint and 16 an HttpExchange; tag 0 marks an annotation map for toString.
    */
   public int tag;
   public Object value;

   /**
    * Only tags 8, 11, 22 and 29 create a value: an empty Stack, a Semaphore with zero permits, a
    * Hashtable, or a SimpleDateFormat array sized to DateFormats.patterns with all slots null. Any
    * other tag leaves value null.
    */
   public TaggedHolder(int initTag) {
      this.tag = initTag;
      if(initTag != 8) {
         if(initTag != 11) {
            if(initTag != 22) {
               if(initTag != 29) {
                  return;
               }

               this.value = new SimpleDateFormat[DateFormats.patterns.length];
               return;
            }

            this.value = new Hashtable();
            return;
         }

         this.value = new Semaphore(0);
         return;
      }

      this.value = new Stack();
   }

   public TaggedHolder(int initTag, Object initValue) {
      this.tag = initTag;
      this.value = initValue;
   }

   /**
    * The owner argument is ignored; delegating to tag 29 gives value the empty SimpleDateFormat
    * array.
    */
   public TaggedHolder(Object owner) {
      this(29);
   }

   public TaggedHolder(SourceHandle initValue) {
      this(26, initValue);
   }

   /**
    * Tag 8 yields an empty Stack, which pushRope needs as its value.
    */
   public TaggedHolder() {
      this(8);
   }

   public TaggedHolder(MaterialButtonToggleGroup initValue) {
      this(2, initValue);
   }

   /**
    * Leaves value null and only configures the behavior; the clamping keeps g and h within 0 to 1,
    * so 0.1 and 0.6 pass through unchanged. The getClass call throws NullPointerException when the
    * argument is null.
    */
   public TaggedHolder(SwipeDismissBehavior initValue) {
      this.tag = 7;
      initValue.getClass();
      initValue.g = Math.min(Math.max(0.0F, 0.1F), 1.0F);
      initValue.h = Math.min(Math.max(0.0F, 0.6F), 1.0F);
      initValue.e = 0;
   }

   // Carries the ten 25/26-bit limbs, reduces modulo 2^255 - 19 and packs them little-endian into 32 bytes.
   public static byte[] packFieldElement(FieldElement element) {
      int[] limbs = ((LimbFieldElement)element).limbs;
      int h0 = limbs[0];
      int h1 = limbs[1];
      int h2 = limbs[2];
      int h3 = limbs[3];
      int h4 = limbs[4];
      int h5 = limbs[5];
      int h6 = limbs[6];
      int h7 = limbs[7];
      int h8 = limbs[8];
      int h9 = limbs[9];
      // Computes q, which is 1 exactly when the value is at least 2^255 - 19, by rippling carries
      // from 19*h9 + 2^24 through every limb, then adds 19*q to h0. With the value equal to 2^255
      // - 19, adding 19 makes 2^255. The carries below then push that into bit 255, which is
      // dropped, giving zero.
      int folded = ((h9 + ((h8 + ((h7 + ((h6 + ((h5 + ((h4 + ((h3 + ((h2 + ((h1 + (((h9 * 19 + 16777216) >> 25) + h0 >> 26)) >> 25)) >> 26)) >> 25)) >> 26)) >> 25)) >> 26)) >> 25)) >> 26)) >> 25) * 19 + h0;
      // Arithmetic shifts let negative limbs borrow from the next limb. After the chain,
      // even-indexed limbs lie in [0, 2^26) and odd-indexed limbs in [0, 2^25).
      int carry = folded >> 26;
      h1 += carry;
      h0 = folded - (carry << 26);
      carry = h1 >> 25;
      h2 += carry;
      h1 -= carry << 25;
      carry = h2 >> 26;
      h3 += carry;
      h2 -= carry << 26;
      carry = h3 >> 25;
      h4 += carry;
      h3 -= carry << 25;
      carry = h4 >> 26;
      h5 += carry;
      h4 -= carry << 26;
      carry = h5 >> 25;
      h6 += carry;
      h5 -= carry << 25;
      carry = h6 >> 26;
      h7 += carry;
      h6 -= carry << 26;
      carry = h7 >> 25;
      h8 += carry;
      h7 -= carry << 25;
      carry = h8 >> 26;
      h9 += carry;
      h8 -= carry << 26;
      carry = h9 >> 25;
      // Dropping the final carry removes bit 255; together with the 19*q added earlier, this
      // subtracts the modulus once when q is 1.
      h9 -= carry << 25;
      // The limbs start at bits 0, 26, 51, 77, 102, 128, 153, 179, 204 and 230. Byte 3 is h1 << 2
      // | h0 >> 24 because h0's top 2 bits share a byte with the start of h1.
      return new byte[]{(byte)h0, (byte)(h0 >> 8), (byte)(h0 >> 16), (byte)(h1 << 2 | h0 >> 24), (byte)(h1 >> 6), (byte)(h1 >> 14), (byte)(h2 << 3 | h1 >> 22), (byte)(h2 >> 5), (byte)(h2 >> 13), (byte)(h3 << 5 | h2 >> 21), (byte)(h3 >> 3), (byte)(h3 >> 11), (byte)(h4 << 6 | h3 >> 19), (byte)(h4 >> 2), (byte)(h4 >> 10), (byte)(h4 >> 18), (byte)h5, (byte)(h5 >> 8), (byte)(h5 >> 16), (byte)(h6 << 1 | h5 >> 24), (byte)(h6 >> 7), (byte)(h6 >> 15), (byte)(h7 << 3 | h6 >> 23), (byte)(h7 >> 5), (byte)(h7 >> 13), (byte)(h8 << 4 | h7 >> 21), (byte)(h8 >> 4), (byte)(h8 >> 12), (byte)(h9 << 6 | h8 >> 20), (byte)(h9 >> 2), (byte)(h9 >> 10), (byte)(h9 >> 18)};
   }

   /**
    * Little-endian: bytes 0x01, 0x02, 0x03 give 0x030201, which is 197121. Masking with 0xFF stops
    * negative bytes from sign-extending.
    */
   public static int readUnsigned24(int offset, byte[] bytes) {
      int low = bytes[offset] & 0xFF;
      int value = (bytes[offset + 1] & 0xFF) << 8 | low;
      return (bytes[offset + 2] & 0xFF) << 16 | value;
   }

   /**
    * The top byte is shifted without a mask, so the int may be negative; the long mask restores
    * it. For example, bytes 0, 0, 0, 0x80 give int 0x80000000, which becomes 2147483648.
    */
   public static long readUnsigned32(int offset, byte[] bytes) {
      int value = bytes[offset] & 0xFF;
      value |= (bytes[offset + 1] & 0xFF) << 8;
      value |= (bytes[offset + 2] & 0xFF) << 16;
      return ((long)(value | bytes[offset + 3] << 24) & 0xFFFFFFFFL);
   }

   /**
    * Returns secondary when primary is null or empty, even if secondary is also null. It returns
    * primary when only secondary is null or empty. Otherwise it builds a new tag-0 map keyed by
    * annotationType(): secondary's entries go in first and primary's overwrite them, so primary
    * wins on a shared type. Neither input map is modified.
    */
   public static TaggedHolder mergeAnnotations(TaggedHolder primary, TaggedHolder secondary) {
      if (primary != null && primary.value != null && !((HashMap)primary.value).isEmpty()) {
         if (secondary != null && secondary.value != null && !((HashMap)secondary.value).isEmpty()) {
            HashMap merged = new HashMap();
            Iterator iterator = ((HashMap)secondary.value).values().iterator();

            while(iterator.hasNext()) {
               Annotation annotation = (Annotation)iterator.next();
               merged.put(annotation.annotationType(), annotation);
            }

            iterator = ((HashMap)primary.value).values().iterator();

            while(iterator.hasNext()) {
               Annotation annotation = (Annotation)iterator.next();
               merged.put(annotation.annotationType(), annotation);
            }

            return new TaggedHolder(0, merged);
         } else {
            return primary;
         }
      } else {
         return secondary;
      }
   }

   @Override
   public final Annotation getAnnotation(Class type) {
      return (Annotation)(this.value == null ? null : ((HashMap)this.value).get(type));
   }

   /**
    * Each tag hands the failure to its own object; a tag not listed in the switch treats value as
    * a RemoteSession.
    */
   @Override
   public final void onFailure(Exception error) {
      switch (this.tag) {
         case 9 :
            ((ReportDispatcher)this.value).forwardError(new SSLException(error), (Object)null);
            break;
         case 12 :
            Emitter emitter = (Emitter)this.value;
            // Records the end and its cause first. The end listener is told only when no buffered
            // bytes remain.
            emitter.ended = true;
            emitter.endException = error;
            if(emitter.buffered.remaining == 0) {
               Listener endListener = emitter.endListener;
               if(endListener != null) {
                  endListener.onFailure(error);
               }
            }
            break;
         case 14 :
            ((Endpoint)this.value).handleError(error);
            break;
         case 16 :
            ((HttpExchange)this.value).socket.release();
            break;
         case 17 :
            // When the connection is closed and no error was given, an IOException is substituted
            // so the connect callback gets a cause. When the connection is open, the error is
            // passed on as is, even if null.
            Exception cause = error;
            if(!((Connection)((ReportDispatcher)this.value).first).isOpen()) {
               cause = error;
               if(error == null) {
                  cause = new IOException("socket closed before proxy connect response");
               }
            }

            ReportDispatcher dispatcher = (ReportDispatcher)this.value;
            ((ConnectCallback)((HttpRequestState)dispatcher.second).callback).onConnectCompleted(cause, (Connection)dispatcher.first);
            break;
         case 18 :
            b_2.v(this.value);
            throw null;
         default:
            // Tears down the session: shuts down the executor service and nulls it so that a
            // repeat call does not shut it down again. It then clears the running flag, the
            // request, the connected flag and state's fields, and resets retrying.
            RemoteClient client = (RemoteSession)this.value;
            RemoteExecutor executor = client.executor;
            if(executor.service != null) {
               executor.service.shutdown();
               executor.service = null;
            }

            executor.running = false;
            client.request = null;
            client.connected = false;
            androidx.fragment.app.f_2 state = client.state;
            state.k = null;
            ((Map)state.j).clear();
            if(client.retrying) {
               client.retrying = false;
            }
      }

   }

   @Override
   public final void onError(Exception error, Object result) {
      ((ResultFuture)this.value).complete(error, result);
   }

   @Override
   public final boolean onSwipeView(View view) {
      // Nothing moves unless the behavior's check on the view returns true; the return value
      // reports whether the view was dismissed.
      boolean canDismiss = ((SwipeDismissBehavior)this.value).a(view);
      boolean rtl = false;
      if(canDismiss) {
         WeakHashMap views = ViewSupport.viewMap;
         if(view.getLayoutDirection() == 1) {
            rtl = true;
         }

         int direction = ((SwipeDismissBehavior)this.value).e;
         // Direction 0 under right-to-left, or direction 1 under left-to-right, slides the view
         // left by its width; any other case slides it right. For example, with a width of 300,
         // left-to-right layout and e set to 0, the offset is +300.
         view.offsetLeftAndRight(direction == 0 && rtl || direction == 1 && !rtl ? -view.getWidth() : view.getWidth());
         view.setAlpha(0.0F);
         DismissListener listener = ((SwipeDismissBehavior)this.value).b;
         if(listener != null) {
            listener.onDismiss(view);
         }

         return true;
      }

      return false;
   }

   @Override
   public final void onServiceRemoved(ServiceInfo info) {
      ServiceRegistry registry = (ServiceRegistry)this.value;
      if(info != null) {
         boolean removed;
         synchronized(registry.listeners) {
            removed = registry.listeners.remove(info);
         }

         if(removed && registry.removeListener != null) {
            UiThread.run(new TaggedTask(registry, 18, info));
         }
      }

      for(ServiceWatcher watcher : (ArrayList<ServiceWatcher>)registry.pending) {
         if(info == null) {
            watcher.getClass();
            continue;
         }

         synchronized(watcher.services) {
            watcher.services.remove(info);
         }
      }
   }

   @Override
   public final boolean hasAnyAnnotation(Class[] types) {
      if(this.value != null) {
         int index = 0;

         for(int count = types.length; index < count; ++index) {
            if(((HashMap)this.value).containsKey(types[index])) {
               return true;
            }
         }
      }

      return false;
   }

   @Override
   public final void onServiceAdded(ServiceInfo info) {
      ServiceRegistry registry = (ServiceRegistry)this.value;
      if(info == null) {
         registry.getClass();
      } else {
         synchronized(registry.listeners) {
            if(registry.listeners.contains(info)) {
               return;
            }

            registry.listeners.add(info);
         }

         if(((ServiceRegistry)this.value).addListener != null) {
            UiThread.run(new TaggedTask(this, 16, info));
         }
      }

   }

   @Override
   public final void onComplete() {
      switch (this.tag) {
         case 10 :
            Callback channelCallback = ((Channel)this.value).writableCallback;
            if(channelCallback != null) {
               channelCallback.onComplete();
            }
            break;
         default:
            Writer writer = (Writer)this.value;
            Packet pending = writer.pending;
            if(pending.hasRemaining()) {
               writer.sink.write(pending);
               if(pending.remaining == 0 && writer.endPending) {
                  writer.sink.end();
               }
            }

            if(!pending.hasRemaining()) {
               Callback writerCallback = writer.writableCallback;
               if(writerCallback != null) {
                  writerCallback.onComplete();
               }
            }
      }

   }

   @Override
   public final void onResponse(Object data) {
      byte[] bytes = (byte[])data;
      HttpRequestState state = ((BodyReader)this.value).state;
      if(state.checksumEnabled) {
         ((ChecksumBody)state.body).checksum.update(bytes, 0, bytes.length);
      }

      ((BodyReader)this.value).state.resume();
   }

   // Keeps a stack of rope pieces whose lengths follow the minimum length for each depth, merging small ones.
   public final void pushRope(ByteString piece) {
      // When piece.g() is true, the piece is placed by size. Otherwise it must be a rope, which is
      // split and pushed recursively.
      if(piece.g()) {
         int size = piece.size();
         int[] lengths = RopeByteString.p;
         int found = Arrays.binarySearch(lengths, size);
         int depth;
         // Turns a miss into the index of the largest entry not above size. For a table 1, 2, 3,
         // 5, 8 and size 4, binarySearch returns -4, depth becomes 2 (entry 3) and limit becomes
         // 5.
         if(found < 0) {
            depth = found + 1;
            depth = -depth - 1;
         } else {
            depth = found;
         }

         int limit = lengths[depth + 1];
         // When the top is shorter than the next table entry, smaller pieces are popped and joined
         // first, each popped piece going on the left. This keeps byte order, since earlier pushes
         // hold earlier bytes.
         if(!((Stack)this.value).isEmpty() && ((ByteString)((Stack)this.value).peek()).size() < limit) {
            depth = lengths[depth];
            ByteString merged = (ByteString)((Stack)this.value).pop();

            while(!((Stack)this.value).isEmpty() && ((ByteString)((Stack)this.value).peek()).size() < depth) {
               merged = new RopeByteString((ByteString)((Stack)this.value).pop(), merged);
            }

            RopeByteString rope = new RopeByteString(merged, piece);

            // Keeps absorbing stack entries shorter than the limit for the rope's current length,
            // rope.j; it stops at the first entry at least that long.
            while(!((Stack)this.value).isEmpty()) {
               lengths = RopeByteString.p;
               found = Arrays.binarySearch(lengths, rope.j);
               if(found < 0) {
                  depth = found + 1;
                  depth = -depth - 1;
               } else {
                  depth = found;
               }

               depth = lengths[depth + 1];
               if(((ByteString)((Stack)this.value).peek()).size() >= depth) {
                  break;
               }

               rope = new RopeByteString((ByteString)((Stack)this.value).pop(), rope);
            }

            ((Stack)this.value).push(rope);
         } else {
            ((Stack)this.value).push(piece);
         }
      } else {
         // Any piece for which g() is false and that is not a RopeByteString is rejected with
         // IllegalArgumentException.
         if(!(piece instanceof RopeByteString)) {
            String type = String.valueOf(piece.getClass());
            String message = b_2.q(new StringBuilder(type.length() + 49), "Has a new type of ByteString been created? Found ", type);
            throw new IllegalArgumentException(message);
         }

         RopeByteString rope = (RopeByteString)piece;
         // Pushes rope.k before rope.l, matching the argument order used when ropes are built
         // above.
         this.pushRope(rope.k);
         this.pushRope(rope.l);
      }

   }

   public final void parseCacheControl(String directive, String argument) {
      // Tag 20 treats value as a RequestCacheControl and any other tag as a ResponseCacheControl.
      // Directives match ignoring case, and unrecognised ones are ignored; the duration directives
      // send their argument through RecorderSettings.parseSeconds.
      switch (this.tag) {
         case 20 :
            if(directive.equalsIgnoreCase("no-cache")) {
               ((RequestCacheControl)this.value).getClass();
            } else if(directive.equalsIgnoreCase("max-age")) {
               RequestCacheControl request = (RequestCacheControl)this.value;
               RecorderSettings.parseSeconds(argument);
               request.getClass();
            } else if(directive.equalsIgnoreCase("max-stale")) {
               RequestCacheControl request = (RequestCacheControl)this.value;
               RecorderSettings.parseSeconds(argument);
               request.getClass();
            } else if(directive.equalsIgnoreCase("min-fresh")) {
               RequestCacheControl request = (RequestCacheControl)this.value;
               RecorderSettings.parseSeconds(argument);
               request.getClass();
            } else if(directive.equalsIgnoreCase("only-if-cached")) {
               ((RequestCacheControl)this.value).getClass();
            }
            break;
         default:
            if(directive.equalsIgnoreCase("no-cache")) {
               ((ResponseCacheControl)this.value).getClass();
            } else if(directive.equalsIgnoreCase("no-store")) {
               ((ResponseCacheControl)this.value).getClass();
            } else if(directive.equalsIgnoreCase("max-age")) {
               ResponseCacheControl response = (ResponseCacheControl)this.value;
               RecorderSettings.parseSeconds(argument);
               response.getClass();
            } else if(directive.equalsIgnoreCase("s-maxage")) {
               ResponseCacheControl response = (ResponseCacheControl)this.value;
               RecorderSettings.parseSeconds(argument);
               response.getClass();
            } else if(directive.equalsIgnoreCase("public")) {
               ((ResponseCacheControl)this.value).getClass();
            } else if(directive.equalsIgnoreCase("must-revalidate")) {
               ((ResponseCacheControl)this.value).getClass();
            }
      }

   }

   public final boolean containsAnnotation(Class type) {
      // A null map contains nothing, so the result is false.
      return this.value == null ? false : ((HashMap)this.value).containsKey(type);
   }

   @Override
   public final int size() {
      // A null map counts as size 0.
      return this.value == null ? 0 : ((HashMap)this.value).size();
   }

   @Override
   public final String toString() {
      // Tag 0, as produced by mergeAnnotations, prints the map or "[null]"; other tags use
      // Object's default.
      switch (this.tag) {
         case 0 :
            HashMap annotations = (HashMap)this.value;
            return annotations == null ? "[null]" : annotations.toString();
         default:
            return super.toString();
      }
   }
}
