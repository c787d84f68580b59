// Stand-in for RoboAccordion's RoboAccordionTogglePolicy (not served): given the expanded section
// and the tapped header, returns the section to expand next (-1 = none).
package accordion;

public interface AccordionTogglePolicy {
    int nextExpanded(int expanded, int tapped);
}
