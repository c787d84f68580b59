/*
 * Describes a discovered service by id, version, name, type, a support map and a Uri. Identity
 * rests on the id alone: equals and hashCode ignore every other field. Two records for the same id
 * with different versions therefore count as equal.
 */
package app.remote;

import android.net.Uri;

import java.util.Map;

public final class ServiceInfo {
    /**
     * Fixed at 1 on every instance; it is not a constructor argument.
     */
    public final int secureModeSupported = 1;
    public final String id;
    public final String version;
    public final String name;
    public final String type;
    public final Map supported;
    public final Uri uri;

    public ServiceInfo(String id, String version, String name, String type, Map supported, Uri uri) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.type = type;
        this.supported = supported;
        this.uri = uri;
    }

    /**
     * Two instances with null ids are equal, whatever their other fields hold.
     */
    public boolean equals(Object other) {
        if(other == this) {
            return true;
        } else if(!(other instanceof ServiceInfo)) {
            return false;
        } else {
            ServiceInfo that = (ServiceInfo)other;
            String id = this.id;
            String otherId = that.id;
            if(id == null) {
                if(otherId != null) {
                    return false;
                }
            } else if(!id.equals(otherId)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Agrees with equals by hashing only the id; a null id yields 59.
     */
    public int hashCode() {
        byte prime = 59;
        String id = this.id;
        int idHash = id == null?0:id.hashCode();
        return prime + idHash;
    }

    /**
     * secureModeSupported is always 1, so the first printed field is always 1.
     */
    public String toString() {
        String secureMode = String.valueOf(this.secureModeSupported);
        String id = this.id;
        String version = this.version;
        String name = this.name;
        String type = this.type;
        Map supported = this.supported;
        Uri uri = this.uri;
        return "Service(isSecureModeSupported=" + secureMode + ", id=" + id + ", version=" + version + ", name=" + name + ", type=" + type + ", isSupport=" + supported + ", uri=" + uri + ")";
    }

}
