// Stand-in for RoboAccordion's RoboAccordionStateListener (not served): told before and after the
// expanded section changes (-1 = none).
package pl.outofmemory.roboaccordion;

public interface RoboAccordionStateListener {
    void onAccordionStateWillChange(int expandedBefore, int expandedAfter);

    void onAccordionStateChanged(int expandedBefore, int expandedAfter);
}
