/*
 * Supplies sinks that need no network discovery. Start adds one file storage sink for kind 0, or
 * one HTTP sink for any other kind, to SinkManager, and stop leaves it registered.
 */
package app.weltalor.connection;

import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.http.HttpSink;
import filestorage.FileStorageSink;

public final class StaticSinkDiscovery extends DiscoveryBase {
	public final int kind;
	
	public StaticSinkDiscovery(int kind){
		this.kind = kind;
	}
	
	@Override
	public boolean canDiscover(){
		// Always false, since the single sink is created in doStart rather than found.
		return false;
	}

	@Override
	public String getProtocolName() {
		switch(kind){
			case 0 : 
				return "FileStorage";
            default:
                return "Http";
		}
	}

	@Override
	public Class<?> getSinkType(){
		switch(kind){
			case 0 : 
				return FileStorageSink.class;
            default:
                return HttpSink.class;
		}
	}

	@Override
	public void doStart(){
		switch(kind){
			case 0 : 
				SinkManager.addSink(new FileStorageSink());
                break;
            default:
                SinkManager.addSink(new HttpSink());
                break;
		}
	}

	@Override
	public void doStop(boolean force) {	
	}	
}
