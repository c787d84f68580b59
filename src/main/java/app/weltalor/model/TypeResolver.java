/*
 * Declares two abstract lookups. Each returns an ArrayList for an annotated member and target
 * type, one under a WriteConfig and one under a ReadConfig.
 */
package app.weltalor.model;

import java.util.ArrayList;

import introspect.AnnotatedMember;

import mapping.ReadConfig;
import mapping.TargetType;
import mapping.WriteConfig;

public abstract class TypeResolver {
    public abstract ArrayList parseArray(final WriteConfig config, final AnnotatedMember member, final TargetType type);
    public abstract ArrayList parseObject(final ReadConfig config, final AnnotatedMember member, final TargetType type);
}
