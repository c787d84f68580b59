// Stand-in for RoboAccordion's RoboAccordionView (not served): a vertical LinearLayout of header and
// content views from a RoboAccordionAdapter; a header tap expands/collapses sections as the toggle
// policy says. Every content view is added (collapsed ones GONE), so findViewById reaches them all.
package pl.outofmemory.roboaccordion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RoboAccordionView extends LinearLayout {
    private RoboAccordionAdapter adapter;
    private RoboAccordionStateListener listener;
    private RoboAccordionTogglePolicy togglePolicy;
    private int animDuration;
    private int expanded = -1;
    private View[] contents = new View[0];

    public RoboAccordionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setTogglePolicy(RoboAccordionTogglePolicy togglePolicy) {
        this.togglePolicy = togglePolicy;
    }

    public void setListener(RoboAccordionStateListener listener) {
        this.listener = listener;
    }

    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }

    public void setAccordionAdapter(RoboAccordionAdapter adapter) {
        this.adapter = adapter;
        a();
    }

    /** notifyDataSetChanged: rebuilds the sections from the adapter, keeping the expanded one. */
    public void a() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getSegmentCount();
        contents = new View[count];
        for (int i = 0; i < count; i++) {
            final int position = i;
            View header = adapter.getHeaderView(i);
            View content = adapter.getContentView(i);
            if (header.getParent() != null) ((android.view.ViewGroup) header.getParent()).removeView(header);
            if (content.getParent() != null) ((android.view.ViewGroup) content.getParent()).removeView(content);
            header.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    toggle(position);
                }
            });
            content.setVisibility(i == expanded ? VISIBLE : GONE);
            contents[i] = content;
            addView(header);
            addView(content);
        }
    }

    public void toggle(int tapped) {
        int next = togglePolicy != null ? togglePolicy.nextExpanded(expanded, tapped) : (tapped == expanded ? -1 : tapped);
        int before = expanded;
        if (listener != null) listener.onAccordionStateWillChange(before, next);
        expanded = next;
        for (int i = 0; i < contents.length; i++) {
            contents[i].setVisibility(i == expanded ? VISIBLE : GONE);
            if (i == expanded && animDuration > 0) {
                contents[i].setAlpha(0f);
                contents[i].animate().alpha(1f).setDuration(animDuration).start();
            }
        }
        if (listener != null) listener.onAccordionStateChanged(before, next);
    }
}
