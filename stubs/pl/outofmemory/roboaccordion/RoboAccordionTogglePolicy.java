// Stand-in for RoboAccordion's RoboAccordionTogglePolicy (not served): given the expanded section
// and the tapped header, returns the section to expand next (-1 = none).
package pl.outofmemory.roboaccordion;

public interface RoboAccordionTogglePolicy {
    int nextExpanded(int expanded, int tapped);
}
