package app.remote;

/**
 * Fields are boxed and may be null; ContentChangeHandler reads a null flag as false.
 */
public final class ContentState {
    public String contentId;
    public Boolean valid;
    public Boolean ready;
    public Boolean reloadRequired;
}
