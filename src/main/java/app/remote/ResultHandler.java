/*
 * BaseTask holding the callback that ErrorNotifier and ResponseTask report to, plus a
 * MetadataProvider session.
 */
package app.remote;

import app.metadata.MetadataProvider;
import app.task.BaseTask;

public final class ResultHandler extends BaseTask {
    public final PlayerCallback callback;
    public final MetadataProvider session;

    public ResultHandler(ContentChangeHandler callback, MetadataProvider session) {
        this.callback = callback;
        this.session = session;
    }
}
