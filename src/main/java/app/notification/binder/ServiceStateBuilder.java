package app.notification.binder;

import builder.SessionStateBuilder;
import session.SessionState;
import state.StateBase;

public final class ServiceStateBuilder extends StateBase {
	public final SessionState build() {
		// The value in obj is never used.
		Object obj = SessionState.DEFAULT;
		SessionStateBuilder builder = new SessionStateBuilder();
		builder.context = context;
		// The state gets only this object's context; every other builder field keeps its default.
		return new SessionState(builder);
	}
}
