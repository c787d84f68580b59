// Stand-in for DiscreteSeekBar.OnProgressChangeListener (discreteseekbar, not served) under the name
// the app's code uses: start tracking, stop tracking, progress changed.
package widget;

public interface StatefulColor {
    void onAttach();

    void onDetach();

    void setPercentText(int value);
}
