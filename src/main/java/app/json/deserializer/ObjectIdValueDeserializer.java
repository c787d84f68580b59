/*
 * Reads a value of one declared type, either by resolving an object-id reference or by taking a
 * scalar token directly when the type can hold it, and otherwise passes the parser to a type-aware
 * reader. The constructors fix four flags from the raw class once. createContextual reads the
 * owning property's object-id annotations and returns a copy that carries a new ObjectIdReader,
 * built from either a named bean property or a generator class. deserializeWithType tries that
 * reader first for scalar ids, then the flags, then the ValueReader it is given.
 */
package app.json.deserializer;

import identity.IdGenerator;
import identity.PropertyIdGenerator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import android.support.v4.media.MediaUtils;

import app.weltalor.model.ValueReader;

import binding.AnnotationInspector;
import binding.PropertyInfo;
import binding.PropertyName;
import binding.ReadConfig;
import binding.ReadContext;

import holders.ValueHolder;

import introspection.BeanDescription;
import introspection.IdInfo;
import introspection.MemberInfo;

import parsing.Token;

import types.TypeResolver;

public final class ObjectIdValueDeserializer extends binding.ValueDeserializer implements ContextualDeserializer, Serializable {
    /**
     * Declared type being read; its raw class sets the four flags and appears in error messages.
     */
    public final binding.TypeDescriptor valueType;
    public final objectid.ObjectIdReader objectIdInfo;
    /**
     * Properties served by findProperty; null for instances built from a BeanDescription, so
     * findProperty then returns null for every name.
     */
    public final Map propertiesByName;
    /**
     * Consulted only by createContextual to resolve a property-based id; it is transient, and
     * every copy made by the copy constructor has it cleared.
     */
    public transient Map propertyLookup;
    /**
     * isAssignableFrom lets a supertype count, so for Object all four flags are true, and for
     * Number only isIntType and isDoubleType are; a primitive int matches through Integer.TYPE.
     */
    public final boolean isStringType;
    public final boolean isBooleanType;
    public final boolean isIntType;
    public final boolean isDoubleType;

    public ObjectIdValueDeserializer(DeserializerBuilder builder, ValueHolder holder, HashMap properties, LinkedHashMap lookup) {
        // The holder's value must be a TypeDescriptor or the cast fails.
        this.valueType = (binding.TypeDescriptor) holder.value;
        this.objectIdInfo = builder.objectIdReader;
        this.propertiesByName = properties;
        this.propertyLookup = lookup;
        Class cls = this.valueType.rawClass;
        this.isStringType = cls.isAssignableFrom(String.class);
        this.isBooleanType = cls == Boolean.TYPE || cls.isAssignableFrom(Boolean.class);
        this.isIntType = cls == Integer.TYPE || cls.isAssignableFrom(Integer.class);
        this.isDoubleType = cls == Double.TYPE || cls.isAssignableFrom(Double.class);
    }

    @Override
    public final binding.ValueDeserializer createContextual(ReadContext ctxt, PropertyInfo property) {
        IdInfo objectIdInfo;
        PropertyName id;
        binding.TypeDescriptor javaType;
        IdGenerator generator;
        objectid.ObjectIdReader objectIdReader;
        AnnotationInspector annotations = ctxt.config.getAnnotationInspector();
        Map map = this.propertyLookup;
        SettableBeanProperty settableBeanProperty2;
        if (property != null && annotations != null) {
            MemberInfo member = property.getMember();
            // A new reader is built only when the property's member carries object-id info;
            // otherwise control falls through to the branch at the end.
            if (member != null && (objectIdInfo = annotations.findObjectIdInfo(member)) != null) {
                ctxt.createIdResolver(objectIdInfo);
                // The reference info found for the member replaces the id info, so its generator
                // type and property name are used from here on.
                objectIdInfo = annotations.findObjectReferenceInfo(member, objectIdInfo);
                Class cls = objectIdInfo.generatorType;
                id = objectIdInfo.propertyName;
                // A property-based id takes its type from the bean property named by the id,
                // looked up by simple name; with no lookup map the property counts as missing and
                // a bad definition is reported.
                if (cls == PropertyIdGenerator.class) {
                    if (map == null) {
                        settableBeanProperty2 = null;
                    } else {
                        settableBeanProperty2 = (SettableBeanProperty) map.get(id.simpleName);
                    }
                    if (settableBeanProperty2 == null) {
                        ctxt.reportBadDefinition(String.format("Invalid Object Id definition for %s: cannot find property with name '%s'", this.valueType.rawClass.getName(), id));
                        throw null;
                    }
                    javaType = settableBeanProperty2.type;
                    generator = new binding.PropertyBasedIdGenerator(objectIdInfo.scope);
                } else {
                    settableBeanProperty2 = null;
                    ctxt.createIdResolver(objectIdInfo);
                    javaType = ctxt.constructType(cls);
                    ctxt.getTypeFactory().getClass();
                    // The id type is the first type that TypeResolver.findTypeParameters returns
                    // for the generator class against IdGenerator.
                    javaType = TypeResolver.findTypeParameters(javaType, IdGenerator.class)[0];
                    generator = ctxt.createIdGenerator(objectIdInfo);
                }
                // The reader bundles the id type, the name, the generator, a root deserializer for
                // the id type and, for property-based ids only, the bean property.
                objectIdReader = objectid.ObjectIdReader.construct(javaType, id, generator, ctxt.findRootValueDeserializer(javaType), settableBeanProperty2);
                return new ObjectIdValueDeserializer(this, objectIdReader);
            }
        }
        // With no annotations, an instance whose lookup is already cleared is returned as is;
        // otherwise a copy with the same reader but no lookup is made, so repeated calls stop
        // copying after the first.
        if (map == null) {
            return this;
        }
        return new ObjectIdValueDeserializer(this, this.objectIdInfo);
    }

    @Override
    public final Class getValueClass() {
        return this.valueType.rawClass;
    }

    @Override
    public final Boolean supportsUpdate(ReadConfig config) {
        return null;
    }

    @Override
    public final SettableBeanProperty findProperty(String propertyName) {
        Map map = this.propertiesByName;
        if (map == null) {
            return null;
        }
        return (SettableBeanProperty) map.get(propertyName);
    }

    @Override
    public final objectid.ObjectIdReader getObjectIdInfo() {
        return this.objectIdInfo;
    }

    /**
     * Copy used by createContextual: keeps the type, properties and flags, swaps in the given
     * reader and drops propertyLookup.
     */
    public ObjectIdValueDeserializer(ObjectIdValueDeserializer objectIdValueDeserializer, objectid.ObjectIdReader unresolvedObjectIdInfo) {
        this.valueType = objectIdValueDeserializer.valueType;
        this.propertiesByName = objectIdValueDeserializer.propertiesByName;
        this.isStringType = objectIdValueDeserializer.isStringType;
        this.isBooleanType = objectIdValueDeserializer.isBooleanType;
        this.isIntType = objectIdValueDeserializer.isIntType;
        this.isDoubleType = objectIdValueDeserializer.isDoubleType;
        this.objectIdInfo = unresolvedObjectIdInfo;
        this.propertyLookup = null;
    }

    /**
     * No id reader and no properties; propertyLookup stays at its default null, so
     * createContextual without annotations returns this instance.
     */
    public ObjectIdValueDeserializer(BeanDescription bid) {
        this.valueType = (binding.TypeDescriptor) bid.type;
        this.objectIdInfo = null;
        this.propertiesByName = null;
        Class cls = this.valueType.rawClass;
        this.isStringType = cls.isAssignableFrom(String.class);
        this.isBooleanType = cls == Boolean.TYPE || cls.isAssignableFrom(Boolean.class);
        this.isIntType = cls == Integer.TYPE || cls.isAssignableFrom(Integer.class);
        this.isDoubleType = cls == Double.TYPE || cls.isAssignableFrom(Double.class);
    }

    @Override
    public final Object deserializeAbstractType(parsing.TokenParser parser, ReadContext ctxt) {
        // Reports a missing instantiator for the declared type; deserializeWithType calls this
        // method on the id deserializer to read a scalar id.
        ctxt.handleMissingInstantiator(this.valueType.rawClass, new AbstractTypeIssue(this.valueType), "abstract types either need to be mapped to concrete types, have custom deserializer, or contain additional type information", new Object[0]);
        throw null;
    }

    @Override
    public final Object deserializeWithType(parsing.TokenParser parser, ReadContext ctxt, ValueReader ev) {
        Object obj;
        Token tokenentry;
        objectid.ObjectIdReader unresolvedObjectIdInfo = this.objectIdInfo;
        if (unresolvedObjectIdInfo != null && (tokenentry = parser.currentToken()) != null) {
            if (tokenentry.scalarValue) {
                // A scalar token is read as the id value, then resolved to the referenced object
                // through the context's id lookup for this generator.
                Object obj2 = ((binding.ValueDeserializer) unresolvedObjectIdInfo.deserializer).deserializeAbstractType(parser, ctxt);
                IdGenerator objectIdGenerator = (IdGenerator) unresolvedObjectIdInfo.generator;
                MediaUtils.assertNullObject(unresolvedObjectIdInfo.idProperty);
                return ctxt.findObjectId(obj2, objectIdGenerator).resolve();
            }
            // On START_OBJECT the parser moves one token on, so the switch and ev below see that
            // next token instead of the object start.
            if ((tokenentry == Token.START_OBJECT ? parser.nextToken() : tokenentry) == Token.FIELD_NAME) {
                ((IdGenerator) unresolvedObjectIdInfo.generator).getClass();
            }
        }
        int token = parser.currentTokenId();
        boolean booleanType = this.isBooleanType;
        obj = null;
        // A token id yields a value only when its flag is set: 6 text, 7 an int, 8 a double, 9
        // true, 10 false; any other id, or a flag that is off, leaves obj null.
        switch (token) {
            case 6:
                if(isStringType) {
                    obj = parser.getText();
                }
                break;
            case 7:
                if(isIntType) {
                    obj = parser.getIntValue();
                }
                break;
            case 8:
                if(isDoubleType) {
                    obj = parser.getDoubleValue();
                }
                break;
            case 9:
                if(booleanType) {
                    obj = Boolean.TRUE;
                }
                break;
            case 10:
                if(booleanType) {
                    obj = Boolean.FALSE;
                }
                break;
        }
        // A null obj means no direct match, so the ValueReader reads the value; for example a
        // String type meeting token 7 goes there.
        if (obj != null) {
            return obj;
        }
        return ev.readObject(parser, ctxt);
    }
}
