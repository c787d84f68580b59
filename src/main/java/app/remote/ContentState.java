package app.remote;

/**
 * Fields are boxed and may be null; ContentChangeHandler unboxes them without checks.
 */
public final class ContentState {
    public String contentId;
    public Boolean valid;
    public Boolean ready;
    public Boolean reloadRequired;
}
