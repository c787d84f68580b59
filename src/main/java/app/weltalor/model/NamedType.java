/*
 * Pairs a class with an optional name, turning a null or empty name into null so that hasName
 * means a non-empty name is present. Equality and hashing look only at the class. Two instances
 * with the same class but different names are therefore equal, and the hash is the class name's
 * hash, computed once in the constructor.
 */
package app.weltalor.model;

import java.io.Serializable;

public final class NamedType implements Serializable {
    public final Class type;
    public final String name;
    public final int typeHash;

    public NamedType(final Class class_, final String name) {
        this.type = class_;
        // class_ must be non-null, since its name is read right away.
        this.typeHash = class_.getName().hashCode();
        if (name == null || name.length() == 0) {
            this.name = null;
        } else {
            this.name = name;
        }
    }

    public boolean hasName() {
        return this.name != null;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // The exact-class check keeps equals symmetric: no other type can compare equal.
        if (o.getClass() != NamedType.class) {
            return false;
        }
        final NamedType namedType = (NamedType) o;
        return this.type == namedType.type;
    }

    @Override
    public int hashCode() {
        // Same Class object means same name, so equal instances always share this cached hash.
        return this.typeHash;
    }

    @Override
    public String toString() {
        // Produces, for example, "[NamedType, class java.lang.String, name: 'id']", or "name:
        // null" when no name was given.
        final StringBuilder sb = new StringBuilder();
        final StringBuilder append = sb.append("[NamedType, class ");
        final String name = this.type.getName();
        append.append(name);
        final StringBuilder append2 = sb.append(", name: ");
        Object name2;
        if (this.name == null) {
            name2 = "null";
        } else {
            final StringBuilder sb2 = new StringBuilder();
            final StringBuilder append3 = sb2.append("'");
            final String name3 = this.name;
            sb2.append(name3);
            append3.append("'");
            name2 = sb2.toString();
        }
        append2.append((String) name2);
        sb.append("]");
        return sb.toString();
    }
}
