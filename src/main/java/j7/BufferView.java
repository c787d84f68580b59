package j7;

/**
 * A view onto another buffer: it keeps its own indices, while content access goes to the underlying buffer.
 */
public class BufferView extends a_2 {

    /**
     * Bound target: reads, writes, copies and slices all go to buffer. The no-arg constructor leaves it
     * null.
     */
    public f_2 buffer;

    public BufferView() {
        super(2, true);
    }

    /**
     * Takes the parent's indices, p_3 and access mode. The view is mutable only when the parent's
     * v() is false.
     */
    public BufferView(f_2 parent) {
        super(2, !((a_2) parent).v());
        a_2 parent2 = (a_2) parent;
        buffer = parent2.e();
        // F gets the parent's l before D gets its k.
        F(parent2.l);
        D(parent2.k);
        p_3 = parent2.p_3;
        // Mode 1 when the parent's p() holds, otherwise 2.
        i = (parent2.p() ? 1 : 2);
    }

    public final void setRange(int offset, int limit) {
        final int fStorageCurrent = i;
        // access mode 2 while the indices are adjusted, the previous mode is restored afterwards
        i = 2;
        // D(0) first, then F, then D with the real value. rebind and clear() follow the same order.
        D(0);
        F(limit);
        D(offset);
        // Reset to -1 once the indices move, as in clear().
        p_3 = -1;
        i = fStorageCurrent;
    }

    /**
     * Rebinds this view to another parent. The mutability chosen at construction stays.
     */
    public final void rebind(f_2 parent) {
        i = 2;
        buffer = parent.e();
        D(0);
        a_2 parent2 = (a_2) parent;
        F(parent2.l);
        D(parent2.k);
        p_3 = parent2.p_3;
        i = (parent.p() ? 1 : 2);
    }

    @Override
    public final int a() {
        return buffer.a();
    }

    @Override
    public final byte b(int offset) {
        return buffer.b(offset);
    }

    @Override
    public final void clear() {
        // D and F both end at buffer's k, so nothing remains between them.
        p_3 = -1;
        D(0);
        F(((a_2) buffer).k);
        D(((a_2) buffer).k);
    }

    @Override
    public final void d(int offset, byte b) {
        buffer.d(offset, b);
    }

    @Override
    public final f_2 e() {
        return buffer.e();
    }

    @Override
    public boolean equals(Object o) {
        // Equal when identical, or when another f_2 that is not a view reports itself equal to
        // this view; two views compare through super.equals.
        if(this == o) return true;
        if(o instanceof f_2 && !(o instanceof BufferView) && o.equals(this))
            return true;
        return super.equals(o);
    }

    @Override
    public final int f(int srcOffset, int length, byte[] dest, int destOffset) {
        return buffer.f(srcOffset, length, dest, destOffset);
    }

    @Override
    public final int i(int srcOffset, int length, byte[] dest, int destOffset) {
        return buffer.i(srcOffset, length, dest, destOffset);
    }

    @Override
    public final f_2 j(int fromIdx, int toIdx) {
        return buffer.j(fromIdx, toIdx);
    }

    @Override
    public final byte[] k() {
        return buffer.k();
    }

    @Override
    public final void l() {
    }

    @Override
    public final int m(int offset, f_2 source) {
        return buffer.m(offset, source);
    }

    @Override
    public final boolean p() {
        return buffer.p();
    }

    @Override
    public final boolean r() {
        // Always true for this view.
        return true;
    }

    public final String toString() {
        // No parent bound yet, as after the no-arg constructor.
        if(buffer == null)
            return "INVALID";
        return super.toString();
    }

    public BufferView(int access, boolean mutable) {
        super(access, mutable);
    }
}
