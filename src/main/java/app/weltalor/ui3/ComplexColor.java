package app.weltalor.ui3;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Xml;
import android.widget.TextView;

import app.weltalor.fragments2.PreferencesFragment;
import reflect.ClassUtils;
import app.crash.report.ReportDispatcher;
import resources.TypedArrayHelper;
import styleable.GradientStyleable;
import widget.StatefulColor;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * One class serves four roles picked by the constructor. target, source and extra change meaning
 * with kind, so read them only in the role that set them.
 */
public final class ComplexColor implements StatefulColor {

    // Selects which role this instance plays (set by the constructor used).
    public final int kind;
    public final Object target;
    public int extra;
    public Object source;

    /**
     * kind 0: a shader or a color state list. extra caches the color currently shown for the list.
     */
    public ComplexColor(Shader shader, ColorStateList colorStateList, int i) {
        this.kind = 0;
        this.target = shader;
        this.source = colorStateList;
        this.extra = i;
    }

    /**
     * kind 3 only stores an int and an object. No method here reads them beyond equals falling
     * back to identity.
     */
    public ComplexColor(int i, Object obj) {
        this.kind = 3;
        this.target = obj;
        this.extra = i;
    }

    /**
     * kind 2 compares arrays: target is the element class, extra the expected length, source the
     * reference array.
     */
    public ComplexColor(Class cls, int i, Object obj) {
        this.kind = 2;
        this.target = cls;
        this.extra = i;
        this.source = obj;
    }

    /**
     * kind 1 shows a percentage. extra is fixed at 1, so the shown value is one above the
     * argument.
     */
    public ComplexColor(PreferencesFragment preferencesFragment, TextView textView) {
        this.kind = 1;
        this.source = preferencesFragment;
        this.extra = 1;
        this.target = textView;
    }

    public static ComplexColor fromXml(Resources resources, int resId, Resources.Theme theme) throws IOException, XmlPullParserException {
        int eventType;
        XmlResourceParser xml = resources.getXml(resId);
        AttributeSet asAttributeSet = Xml.asAttributeSet(xml);
        // Skip ahead to the first START_TAG (2) or stop at END_DOCUMENT (1).
        do {
            eventType = xml.next();
            if (eventType == 2) {
                break;
            }
        } while (eventType != 1);
        if (eventType == 2) {
            String name = xml.getName();
            if (!name.equals("gradient")) {
                if (name.equals("selector")) {
                    ColorStateList colorStateList = ComplexColorInflater.createFromXml(resources, xml, asAttributeSet, theme);
                    // A selector keeps no shader. The cached color starts at the list's default
                    // color.
                    return new ComplexColor((Shader) null, colorStateList, colorStateList.getDefaultColor());
                }
                throw new XmlPullParserException(xml.getPositionDescription() + ": unsupported complex color tag " + name);
            }
            String name2 = xml.getName();
            if (name2.equals("gradient")) {
                TypedArray array = TypedArrayHelper.obtainAttributes(resources, theme, asAttributeSet, GradientStyleable.GradientColor);
                // Each attribute is read only if present in the XML; a missing one falls back to
                // 0.
                float startX = !TypedArrayHelper.hasAttribute(xml, "startX") ? 0.0f : array.getFloat(8, 0.0f);
                float startY = !TypedArrayHelper.hasAttribute(xml, "startY") ? 0.0f : array.getFloat(9, 0.0f);
                float endX = !TypedArrayHelper.hasAttribute(xml, "endX") ? 0.0f : array.getFloat(10, 0.0f);
                float endY = !TypedArrayHelper.hasAttribute(xml, "endY") ? 0.0f : array.getFloat(11, 0.0f);
                float centerX = !TypedArrayHelper.hasAttribute(xml, "centerX") ? 0.0f : array.getFloat(3, 0.0f);
                float centerY = !TypedArrayHelper.hasAttribute(xml, "centerY") ? 0.0f : array.getFloat(4, 0.0f);
                int gradientType = !TypedArrayHelper.hasAttribute(xml, "type") ? 0 : array.getInt(2, 0);
                int startColor = !TypedArrayHelper.hasAttribute(xml, "startColor") ? 0 : array.getColor(0, 0);
                boolean hasCenterColor = TypedArrayHelper.hasAttribute(xml, "centerColor");
                int centerColor = !TypedArrayHelper.hasAttribute(xml, "centerColor") ? 0 : array.getColor(7, 0);
                int endColor = !TypedArrayHelper.hasAttribute(xml, "endColor") ? 0 : array.getColor(1, 0);
                int tileMode = !TypedArrayHelper.hasAttribute(xml, "tileMode") ? 0 : array.getInt(6, 0);
                float gradientRadius = !TypedArrayHelper.hasAttribute(xml, "gradientRadius") ? 0.0f : array.getFloat(5, 0.0f);
                array.recycle();
                // Only direct children of <gradient> count as stops. The loop ends at END_DOCUMENT
                // or at the END_TAG (3) shallower than the children, which is the closing
                // </gradient>.
                int innerDepth = xml.getDepth() + 1;
                ArrayList offsets = new ArrayList(20);
                ArrayList colors = new ArrayList(20);
                while (true) {
                    int next = xml.next();
                    if (next != 1) {
                        int depth = xml.getDepth();
                        if (depth >= innerDepth || next != 3) {
                            if (next == 2 && depth <= innerDepth && xml.getName().equals("item")) {
                                TypedArray itemArray = TypedArrayHelper.obtainAttributes(resources, theme, asAttributeSet, GradientStyleable.GradientColorItem);
                                boolean hasValue = itemArray.hasValue(0);
                                boolean hasValue2 = itemArray.hasValue(1);
                                if (!hasValue || !hasValue2) {
                                    // An <item> missing either color or offset makes the whole
                                    // color fail to inflate.
                                    throw new XmlPullParserException(xml.getPositionDescription() + ": <item> tag requires a 'color' attribute and a 'offset' attribute!");
                                }
                                int color = itemArray.getColor(0, 0);
                                float offset = itemArray.getFloat(1, 0.0f);
                                itemArray.recycle();
                                colors.add(Integer.valueOf(color));
                                offsets.add(Float.valueOf(offset));
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // Any <item> stops replace the startColor, centerColor and endColor attributes.
                // centerColor is used only when it was written, so an explicit 0 still gives three
                // stops.
                ReportDispatcher stops = colors.size() > 0 ? new ReportDispatcher(colors, offsets) : null;
                if (stops == null) {
                    stops = hasCenterColor ? new ReportDispatcher(startColor, centerColor, endColor) : new ReportDispatcher(startColor, endColor);
                }
                Shader shader;
                // type 1 is radial, 2 is sweep, anything else is linear.
                if (gradientType != 1) {
                    if (gradientType != 2) {
                        // tileMode 1 is REPEAT, 2 is MIRROR, anything else is CLAMP. The sweep
                        // gradient ignores tileMode.
                        shader = new LinearGradient(startX, startY, endX, endY, (int[]) stops.first, (float[]) stops.second, tileMode != 1 ? tileMode != 2 ? Shader.TileMode.CLAMP : Shader.TileMode.MIRROR : Shader.TileMode.REPEAT);
                    } else {
                        shader = new SweepGradient(centerX, centerY, (int[]) stops.first, (float[]) stops.second);
                    }
                } else {
                    // A missing gradientRadius reads as 0, so a radial gradient without it throws.
                    if (gradientRadius <= 0.0f) {
                        throw new XmlPullParserException("<gradient> tag requires 'gradientRadius' attribute with radial type");
                    }
                    shader = new RadialGradient(centerX, centerY, gradientRadius, (int[]) stops.first, (float[]) stops.second, tileMode != 1 ? tileMode != 2 ? Shader.TileMode.CLAMP : Shader.TileMode.MIRROR : Shader.TileMode.REPEAT);
                }
                // A gradient keeps no color state list, so it never reports itself as stateful.
                return new ComplexColor(shader, (ColorStateList) null, 0);
            }
            throw new XmlPullParserException(xml.getPositionDescription() + ": invalid gradient color tag " + name2);
        }
        throw new XmlPullParserException("No start tag found");
    }

    @Override
    public final void onAttach() {
    }

    @Override
    public final void onDetach() {
    }

    public final boolean hasStatefulColor() {
        Object obj;
        // target is cast to Shader, so call this only on kind 0 instances.
        Shader shader = (Shader) this.target;
        // Stateful only for a selector (no shader) whose list actually varies by state.
        if (shader == null && (obj = this.source) != null && ((ColorStateList) obj).isStateful()) {
            return true;
        }
        return false;
    }

    public final boolean updateColorForState(int[] iArr) {
        if (!hasStatefulColor()) {
            return false;
        }
        ColorStateList colorStateList = (ColorStateList) this.source;
        // A state with no matching entry uses the default color.
        int colorForState = colorStateList.getColorForState(iArr, colorStateList.getDefaultColor());
        // Returns true only on a real change. With 0xFF000000 cached and the state resolving to
        // 0xFF000000 again, nothing is updated and it returns false.
        if (colorForState == this.extra) {
            return false;
        }
        this.extra = colorForState;
        return true;
    }

    public final boolean equals(Object obj) {
        switch (this.kind) {
            case 2:
                if (obj == this) {
                    return true;
                }
                // The other object must be an array of the expected class and have exactly extra
                // elements.
                if (!ClassUtils.isArrayOf((Class) this.target, obj) || Array.getLength(obj) != this.extra) {
                    return false;
                }
                for (int i = 0; i < this.extra; i++) {
                    Object obj2 = Array.get(this.source, i);
                    Object obj3 = Array.get(obj, i);
                    // Elements compare by identity first, then by equals on the reference element.
                    if (obj2 != obj3 && obj2 != null && !obj2.equals(obj3)) {
                        return false;
                    }
                }
                return true;
            default:
                return super.equals(obj);
        }
    }

    @Override // widget.StatefulColor
    public final void setPercentText(int i) {
        ((TextView) this.target).setText((i + this.extra) + "%");
    }
}
