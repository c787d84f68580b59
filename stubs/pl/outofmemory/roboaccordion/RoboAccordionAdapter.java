// Stand-in for RoboAccordion's RoboAccordionAdapter (not served): the sections of an accordion.
package pl.outofmemory.roboaccordion;

import android.view.View;

public interface RoboAccordionAdapter {
    int getSegmentCount();

    View getHeaderView(int position);

    View getContentView(int position);
}
