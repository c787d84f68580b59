// Stand-in for RoboAccordion's RoboAccordionAdapter (not served): the sections of an accordion.
package accordion;

import android.view.View;

public interface AccordionAdapter {
    int getSegmentCount();

    View getHeaderView(int position);

    View getContentView(int position);
}
