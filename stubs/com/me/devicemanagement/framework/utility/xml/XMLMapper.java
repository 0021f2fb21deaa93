// Stand-in for the maker's utility library: XML to model binding (DOM and reflection).
package com.me.devicemanagement.framework.utility.xml;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.utility.xml.meta.Attr;
import com.me.devicemanagement.framework.utility.xml.meta.Optional;
import com.me.devicemanagement.framework.utility.xml.meta.Tag;
import com.me.devicemanagement.framework.utility.xml.meta.Tagged;
import com.me.devicemanagement.framework.utility.xml.meta.XMLAttr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fills an XMLTag model from an XML file: @Attr and @Tagged fields from attributes and child texts,
 * XMLTag fields (or arrays of them) from direct child elements, then validate(). An absent
 * @Optional item keeps the field's initial value, an absent required array becomes empty, any
 * other absent item is an InvalidXmlException.
 */
public final class XMLMapper {
    private XMLMapper() {
    }

    /**
     * Reads the file into the instance and returns it. The root element must carry the instance
     * class name (its @Tag value, else its snake case name); file is set on the instance.
     */
    public static <T extends XMLTag> T map(LoggerX logger, FileX file, T instance)
            throws ParserConfigurationException, IOException, SAXException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // No DTDs and no external entities.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        // Parse errors are thrown, not printed.
        builder.setErrorHandler(new DefaultHandler());
        final Element root = builder.parse(file).getDocumentElement();

        final Class<?> rootClass = instance.getClass();
        final Set<String> rootNames = names(classTag(rootClass), snake(rootClass.getSimpleName()));
        if (!rootNames.contains(root.getTagName())) {
            throw new InvalidXmlException("Root element <" + root.getTagName() + "> of " + file + " is not <" + rootNames.iterator().next() + ">");
        }
        logger.fine(() -> "[XML] Reading " + file + " into " + rootClass.getName());
        instance.file = file;
        fill(logger, instance, root, "/" + root.getTagName(), new ArrayDeque<>());
        return instance;
    }

    private static void fill(LoggerX logger, Object tag, Element element, String path, Deque<Object> outers) {
        final Set<Node> usedElements = new HashSet<>();
        final Set<String> usedAttrs = new HashSet<>();
        final List<Field> fields = fields(tag.getClass());
        // Values first, so that children validating against their outer instance see them.
        for (final Field field : fields) {
            if (!isElementField(field) && (field.isAnnotationPresent(Attr.class) || field.isAnnotationPresent(Tagged.class))) {
                readValue(tag, field, element, path, usedElements, usedAttrs);
            }
        }
        outers.push(tag);
        for (final Field field : fields) {
            if (isElementField(field)) {
                readElements(logger, tag, field, element, path, usedElements, outers);
            }
        }
        outers.pop();

        for (final Element child : children(element, null)) {
            if (!usedElements.contains(child)) {
                logger.fine(() -> "[XML] Ignoring unknown element <" + child.getTagName() + "> at " + path);
            }
        }
        final NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            final String name = attributes.item(i).getNodeName();
            if (!usedAttrs.contains(name)) {
                logger.fine(() -> "[XML] Ignoring unknown attribute " + name + " at " + path);
            }
        }

        final Validation validation = ((XMLTag) tag).validate();
        if (!validation.isPassed()) {
            throw new InvalidXmlException(validation.getMessage() + " at " + path);
        }
    }

    private static void readValue(Object tag, Field field, Element element, String path, Set<Node> usedElements, Set<String> usedAttrs) {
        final Class<?> type = field.getType();
        final Class<?> itemType = type.isArray() ? type.getComponentType() : type;
        final Type genericType = type.isArray() ? itemType : field.getGenericType();
        final Attr attr = field.getAnnotation(Attr.class);
        final String attrName = attr == null ? null : attr.value().isEmpty() ? field.getName() : attr.value();
        final Tagged tagged = field.getAnnotation(Tagged.class);

        if (tagged == null) {
            final String where = "attribute " + attrName + " at " + path;
            usedAttrs.add(attrName);
            set(tag, field, element.hasAttribute(attrName) ? convert(element.getAttribute(attrName), type, genericType, where) : null, where);
            return;
        }

        final String where = "<" + tagged.value() + (attrName == null ? ">" : " " + attrName + ">") + " at " + path;
        final List<Element> children = children(element, Set.of(tagged.value()));
        usedElements.addAll(children);
        if (!type.isArray() && children.size() > 1) {
            throw new InvalidXmlException("More than one " + where);
        }
        final List<Object> values = new ArrayList<>();
        for (final Element child : children) {
            final String text = attrName == null ? child.getTextContent().trim() : child.hasAttribute(attrName) ? child.getAttribute(attrName) : null;
            if (text != null) {
                values.add(convert(text, itemType, genericType, where));
            }
        }
        if (values.isEmpty()) {
            set(tag, field, null, where);
        } else if (!type.isArray()) {
            set(tag, field, values.get(0), where);
        } else {
            final Object array = Array.newInstance(itemType, values.size());
            for (int i = 0; i < values.size(); i++) {
                Array.set(array, i, values.get(i));
            }
            set(tag, field, array, where);
        }
    }

    private static void readElements(LoggerX logger, Object tag, Field field, Element element, String path, Set<Node> usedElements, Deque<Object> outers) {
        final Class<?> type = field.getType();
        final Class<?> itemType = type.isArray() ? type.getComponentType() : type;
        final Tag fieldTag = field.getAnnotation(Tag.class);
        final String fieldTagName = fieldTag == null ? null : fieldTag.value();
        final String classTagName = classTag(itemType);

        if (!type.isArray()) {
            final Set<String> names = names(fieldTagName, classTagName, field.getName(), field.getName().replaceFirst("^_", ""), snake(itemType.getSimpleName()));
            // An element taken by an earlier field is not matched again.
            final List<Element> found = children(element, names);
            found.removeAll(usedElements);
            final String where = "element <" + names.iterator().next() + "> at " + path;
            if (found.size() > 1) {
                throw new InvalidXmlException("More than one " + where);
            }
            usedElements.addAll(found);
            set(tag, field, found.isEmpty() ? null : build(logger, itemType, found.get(0), path + "/" + found.get(0).getTagName(), outers), where);
            return;
        }

        final Set<String> itemNames = names(fieldTagName, classTagName, snake(itemType.getSimpleName()), classTagName.isEmpty() ? field.getName() : null);
        final List<Element> items = children(element, itemNames);
        items.removeAll(usedElements);
        usedElements.addAll(items);
        if (items.isEmpty()) {
            set(tag, field, null, "element <" + itemNames.iterator().next() + "> at " + path);
            return;
        }
        final Object array = Array.newInstance(itemType, items.size());
        for (int i = 0; i < items.size(); i++) {
            final Element item = items.get(i);
            Array.set(array, i, build(logger, itemType, item, path + "/" + item.getTagName() + "[" + (i + 1) + "]", outers));
        }
        set(tag, field, array, null);
    }

    private static Object build(LoggerX logger, Class<?> cls, Element element, String path, Deque<Object> outers) {
        final Object tag;
        try {
            if (cls.isMemberClass() && !Modifier.isStatic(cls.getModifiers())) {
                // The nearest object on the path that the inner class can belong to.
                final Class<?> outerClass = cls.getEnclosingClass();
                final Object outer = outers.stream().filter(outerClass::isInstance).findFirst()
                        .orElseThrow(() -> new InvalidXmlException("No enclosing " + outerClass.getName() + " for " + cls.getName() + " at " + path));
                final Constructor<?> constructor = cls.getDeclaredConstructor(outerClass);
                constructor.setAccessible(true);
                tag = constructor.newInstance(outer);
            } else {
                final Constructor<?> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                tag = constructor.newInstance();
            }
        } catch (ReflectiveOperationException e) {
            final Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new InvalidXmlException("Cannot create " + cls.getName() + " at " + path + ": " + cause, cause);
        }
        fill(logger, tag, element, path, outers);
        return tag;
    }

    /**
     * An absent value leaves an optional field as it is, makes a required array empty, and fails
     * for any other required field.
     */
    private static void set(Object tag, Field field, Object value, String where) {
        if (value == null) {
            if (field.isAnnotationPresent(Optional.class)) {
                return;
            }
            if (!field.getType().isArray()) {
                throw new InvalidXmlException("Missing " + where);
            }
            value = Array.newInstance(field.getType().getComponentType(), 0);
        }
        try {
            field.set(tag, value);
        } catch (IllegalAccessException e) {
            throw new InvalidXmlException("Cannot set " + field, e);
        }
    }

    /**
     * String, boolean, Class, FileX, XMLAttr subclasses (String constructor), else the type's public
     * static convert(String).
     */
    private static Object convert(String text, Class<?> type, Type genericType, String where) {
        try {
            if (type == String.class) {
                return text;
            }
            if (type == boolean.class || type == Boolean.class) {
                if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                    throw new InvalidXmlException("not true or false");
                }
                return Boolean.valueOf(text);
            }
            if (type == Class.class) {
                return loadClass(text, genericType);
            }
            if (type == FileX.class) {
                return new FileX(text);
            }
            if (XMLAttr.class.isAssignableFrom(type)) {
                return type.getConstructor(String.class).newInstance(text);
            }
            return type.getMethod("convert", String.class).invoke(null, text);
        } catch (Exception e) {
            final Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            final String reason = cause instanceof InvalidXmlException ? cause.getMessage() : cause.toString();
            throw new InvalidXmlException("Invalid value \"" + text + "\" for " + where + ": " + reason, cause);
        }
    }

    /**
     * Loads through the thread's context class loader (else this class's loader) and checks the
     * bound of a Class<? extends X> field.
     */
    private static Class<?> loadClass(String name, Type genericType) throws ClassNotFoundException {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final Class<?> cls = Class.forName(name, true, loader != null ? loader : XMLMapper.class.getClassLoader());
        if (genericType instanceof ParameterizedType parameterized
                && parameterized.getActualTypeArguments()[0] instanceof WildcardType wildcard
                && wildcard.getUpperBounds()[0] instanceof Class<?> bound && !bound.isAssignableFrom(cls)) {
            throw new InvalidXmlException("not a " + bound.getName());
        }
        return cls;
    }

    private static boolean isElementField(Field field) {
        final Class<?> type = field.getType();
        return XMLTag.class.isAssignableFrom(type.isArray() ? type.getComponentType() : type);
    }

    private static List<Field> fields(Class<?> cls) {
        final List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != XMLTag.class && c != Object.class; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * The direct child elements with one of the names, or all of them when names is null.
     */
    private static List<Element> children(Element element, Set<String> names) {
        final List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child && (names == null || names.contains(child.getTagName()))) {
                children.add(child);
            }
        }
        return children;
    }

    private static String classTag(Class<?> cls) {
        final Tag tag = cls.getAnnotation(Tag.class);
        return tag == null ? "" : tag.value();
    }

    /**
     * The non-empty names, in order of preference.
     */
    private static Set<String> names(String... names) {
        final Set<String> set = new LinkedHashSet<>();
        for (final String name : names) {
            if (name != null && !name.isEmpty()) {
                set.add(name);
            }
        }
        return set;
    }

    /**
     * VariableXML becomes variable_xml, RequestGroup becomes request_group.
     */
    private static String snake(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toLowerCase();
    }
}
