package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamespaceItem;
import org.apache.xerces.xs.XSNamespaceItemList;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads a type-definition document, an XML Schema, into new, unstored config types.
 * <p>
 * The layout (README, "Type document layout"):
 * <ul>
 * <li>Every top-level <code>xsd:element</code> of the target namespace whose annotation holds
 * one or more <code>&lt;mx:typeVersion version="..." [super="..." superVersion="..."]/&gt;</code>
 * in <code>xsd:appinfo</code> (mx = {@link #MX_NAMESPACE}) is a config type: one ConfigTypeImpl
 * for each typeVersion, named like the element. Its complex type must have element content: the
 * type is the attribute map of its beans.
 * <li>A child element of simple type (or of complex type with simple content) is a simple
 * attribute: its Java type comes from the nearest built-in type (mx.config.simpleTypeName), the
 * facets that the schema adds to that built-in type become mx.config.* facet properties;
 * default, fixed, minOccurs and maxOccurs become the properties of those names.
 * <li>A child element of complex type is an attribute map of its child elements, unless its
 * content is exactly one repeated element (maxOccurs &gt; 1): then it is an attribute list of
 * that element, or, when the repeated element declares an attribute "name", an unenumerated
 * map (mx.config.unenumMap) whose entries are keyed by that attribute.
 * <li>appinfo <code>&lt;mx:reference/&gt;</code> makes a string element a reference to another
 * config element, <code>&lt;mx:hidden/&gt;</code> sets mx.config.hidden, and
 * <code>&lt;mx:property name="..." value="..."/&gt;</code> sets any other property.
 * <code>xsd:documentation</code> becomes the description and mx.config.schemaAnnotation.
 * </ul>
 * Includes and imports are resolved against the including document and, failing that, against
 * the working folder (run from the schema root).
 */
public class ConfigTypeDocument
{
	/** Namespace of the appinfo elements this parser reads. */
	public static final String MX_NAMESPACE = "http://www.bradetec.com/mx/config";

	static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

	/** The attribute that keys the entries of an unenumerated map. */
	static final String UNENUM_KEY_ATTRIBUTE = "name";

	/** The bean document parser handles this element itself; it gets no description. */
	private static final String TOOL_ANNOTATION = "TOOL_ANNOTATION";

	private static final String REGEX_PATTERN = "mx.config.regex.pattern";

	private ConfigTypeDocument()
	{
	}

	/**
	 * Parses the type document.
	 * @param namespace the namespace whose config types are read
	 * @param typeURL a file path (relative to the working folder) or file: URL
	 * @param configServer the server the types are built for; it resolves super types that are
	 * not in the document (may be null)
	 * @param propertiesPath null, or a properties document whose values are applied to the types
	 * @return new, unstored ConfigTypeImpl objects, in the order of their typeVersion elements
	 * @throws ConfigServiceException (a ConfigTypeException for a document error) if the document
	 * is missing, not a schema, has no config types in the namespace or describes something the
	 * config types cannot hold
	 */
	public static Collection parse( String namespace, String typeURL, ConfigServer configServer, String propertiesPath ) throws ConfigServiceException
	{
		if (typeURL == null || typeURL.trim().length() == 0)
		{
			throw new ConfigTypeException("ctd-document-not-specified");
		}
		if (namespace == null || namespace.trim().length() == 0)
		{
			throw error("ctd-namespace-not-specified", new Object[] { typeURL });
		}
		String uri = toURI(typeURL);
		checkIsSchema(uri, typeURL);
		XSModel model = load(uri, typeURL);

		Set namespaces = new TreeSet();
		StringList list = model.getNamespaces();
		for (int i = 0; i < list.getLength(); i++)
		{
			if (list.item(i) != null && !XSD_NAMESPACE.equals(list.item(i)))
			{
				namespaces.add(list.item(i));
			}
		}
		if (!namespaces.contains(namespace))
		{
			throw error("ctd-namespace-not-found", new Object[] { namespace, typeURL, namespaces.toString() });
		}

		Builder builder = new Builder(configServer, typeURL);
		List types = new ArrayList();
		List supers = new ArrayList();
		Iterator names = topLevelElementNames(model, namespace).iterator();
		while (names.hasNext())
		{
			XSElementDeclaration element = model.getElementDeclaration((String)names.next(), namespace);
			if (element == null)
			{
				continue;
			}
			Annotation annotation = Annotation.of(element.getAnnotation(), element.getName());
			Iterator versions = annotation.typeVersions.iterator();
			while (versions.hasNext())
			{
				String[] typeVersion = (String[])versions.next();
				ConfigTypeImpl type = builder.buildType(element, annotation, typeVersion[0]);
				for (int i = 0; i < types.size(); i++)
				{
					ConfigTypeImpl other = (ConfigTypeImpl)types.get(i);
					if (other.getName().equals(type.getName()) && other.getVersion().equals(type.getVersion()))
					{
						throw error("ctd-duplicate-type", new Object[] { type.getName(), type.getVersion(), typeURL });
					}
				}
				types.add(type);
				supers.add(typeVersion);
			}
		}
		if (types.isEmpty())
		{
			throw error("ctd-no-config-types", new Object[] { typeURL, namespace });
		}

		resolveSupers(types, supers, configServer);

		if (propertiesPath != null)
		{
			applyProperties(types, propertiesPath);
		}

		// owned by themselves, so a later change to a description marks its type modified
		for (int i = 0; i < types.size(); i++)
		{
			ConfigTypeImpl type = (ConfigTypeImpl)types.get(i);
			type.setOwner(type);
		}
		return types;
	}

	// ------------------------------------------------------------------------------------------
	// document access

	private static ConfigTypeException error( String key, Object[] args )
	{
		return new ConfigTypeException(key, args, null);
	}

	private static ConfigTypeException error( String key, Object[] args, Exception cause )
	{
		return new ConfigTypeException(key, args, cause);
	}

	/** The document as a URI; a file path is taken relative to the working folder. */
	private static String toURI( String typeURL ) throws ConfigServiceException
	{
		File file;
		try
		{
			file = typeURL.startsWith("file:") ? new File(new URI(typeURL)) : new File(typeURL);
		}
		catch (Exception e)
		{
			throw error("ctd-document-not-found", new Object[] { typeURL }, e);
		}
		if (!file.isFile())
		{
			throw error("ctd-document-not-found", new Object[] { typeURL });
		}
		return file.getAbsoluteFile().toURI().toString();
	}

	/** Reports nothing and stops at the first error (the default handlers print to stderr). */
	private static final ErrorHandler QUIET = new ErrorHandler()
	{
		public void warning( SAXParseException e )
		{
		}

		public void error( SAXParseException e ) throws SAXException
		{
			throw e;
		}

		public void fatalError( SAXParseException e ) throws SAXException
		{
			throw e;
		}
	};

	/** Stops a SAX parse after the first element. */
	private static class RootFound extends SAXException
	{
		private static final long serialVersionUID = 1L;

		final String m_uri;

		final String m_localName;

		RootFound( String uri, String localName )
		{
			super("root");
			m_uri = uri;
			m_localName = localName;
		}
	}

	/** Fails unless the document is XML whose root is xsd:schema. */
	private static void checkIsSchema( String uri, String typeURL ) throws ConfigServiceException
	{
		try
		{
			XMLReader reader = XMLReaderFactory.createXMLReader(Util.DEFAULT_PARSER_NAME);
			reader.setFeature("http://xml.org/sax/features/namespaces", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setErrorHandler(QUIET);
			reader.setContentHandler(new DefaultHandler()
			{
				public void startElement( String nsURI, String localName, String qName, Attributes atts ) throws SAXException
				{
					throw new RootFound(nsURI, localName);
				}
			});
			reader.parse(uri);
			throw error("ctd-not-a-schema", new Object[] { typeURL, "no root element" });
		}
		catch (RootFound root)
		{
			if (!XSD_NAMESPACE.equals(root.m_uri) || !"schema".equals(root.m_localName))
			{
				String found = (root.m_uri == null || root.m_uri.length() == 0) ? root.m_localName : "{" + root.m_uri + "}" + root.m_localName;
				throw error("ctd-not-a-schema", new Object[] { typeURL, "the root element is " + found + ", not xsd:schema" });
			}
		}
		catch (SAXException e)
		{
			throw error("ctd-not-a-schema", new Object[] { typeURL, e.getMessage() }, e);
		}
		catch (IOException e)
		{
			throw error("ctd-document-not-found", new Object[] { typeURL }, e);
		}
	}

	/** Thrown by the error handler to end the load at the first error. */
	private static class SchemaError extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		SchemaError( XMLParseException cause )
		{
			super(cause.getMessage(), cause);
		}
	}

	private static XSModel load( String uri, String typeURL ) throws ConfigServiceException
	{
		XMLSchemaLoader loader = new XMLSchemaLoader();
		loader.setErrorHandler(new XMLErrorHandler()
		{
			public void warning( String domain, String key, XMLParseException e ) throws XNIException
			{
				// a document that can't be read (a wrong include) is only a warning to Xerces
				if (key != null && key.startsWith("schema_reference"))
				{
					throw new SchemaError(e);
				}
			}

			public void error( String domain, String key, XMLParseException e ) throws XNIException
			{
				throw new SchemaError(e);
			}

			public void fatalError( String domain, String key, XMLParseException e ) throws XNIException
			{
				throw new SchemaError(e);
			}
		});
		loader.setEntityResolver(new SchemaRootResolver());
		try
		{
			// loadGrammar, not loadURI: loadURI swallows the handler's exception and returns null
			Grammar grammar = loader.loadGrammar(new XMLInputSource(null, uri, null));
			if (!(grammar instanceof XSGrammar))
			{
				throw error("ctd-schema-invalid", new Object[] { typeURL, "no schema was read" });
			}
			return ((XSGrammar)grammar).toXSModel();
		}
		catch (SchemaError e)
		{
			XMLParseException cause = (XMLParseException)e.getCause();
			String where = cause.getExpandedSystemId() == null ? "" : cause.getExpandedSystemId() + ":" + cause.getLineNumber() + ": ";
			throw error("ctd-schema-invalid", new Object[] { typeURL, where + cause.getMessage() }, cause);
		}
		catch (IOException e)
		{
			throw error("ctd-schema-invalid", new Object[] { typeURL, String.valueOf(e.getMessage()) }, e);
		}
		catch (RuntimeException e)
		{
			throw error("ctd-schema-invalid", new Object[] { typeURL, String.valueOf(e.getMessage()) }, e);
		}
	}

	/**
	 * Resolves includes and imports against the including document, as XML Schema says, and,
	 * when no such file exists, against the working folder (the schema root).
	 */
	private static class SchemaRootResolver implements XMLEntityResolver
	{
		public XMLInputSource resolveEntity( XMLResourceIdentifier id ) throws XNIException, IOException
		{
			String literal = id.getLiteralSystemId();
			String expanded = id.getExpandedSystemId();
			if (expanded == null && literal != null)
			{
				expanded = XMLEntityManager.expandSystemId(literal, id.getBaseSystemId(), false);
			}
			if (literal != null && expanded != null && expanded.startsWith("file:"))
			{
				boolean exists;
				try
				{
					exists = new File(new URI(expanded)).exists();
				}
				catch (Exception e)
				{
					exists = true;
				}
				File fromRoot = new File(literal);
				if (!exists && !fromRoot.isAbsolute() && fromRoot.isFile())
				{
					return new XMLInputSource(id.getPublicId(), fromRoot.getAbsoluteFile().toURI().toString(), null);
				}
			}
			return new XMLInputSource(id.getPublicId(), expanded != null ? expanded : literal, id.getBaseSystemId());
		}
	}

	/**
	 * The names of the top-level element declarations of the namespace, in document order (the
	 * main document first, then the included ones as Xerces read them).
	 */
	private static List topLevelElementNames( XSModel model, String namespace ) throws ConfigServiceException
	{
		final List names = new ArrayList();
		XSNamespaceItemList items = model.getNamespaceItems();
		for (int i = 0; i < items.getLength(); i++)
		{
			XSNamespaceItem item = items.item(i);
			if (!namespace.equals(item.getSchemaNamespace()))
			{
				continue;
			}
			StringList locations = item.getDocumentLocations();
			for (int j = 0; j < locations.getLength(); j++)
			{
				try
				{
					XMLReader reader = XMLReaderFactory.createXMLReader(Util.DEFAULT_PARSER_NAME);
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					reader.setErrorHandler(QUIET);
					reader.setContentHandler(new DefaultHandler()
					{
						private int m_depth = 0;

						public void startElement( String uri, String localName, String qName, Attributes atts )
						{
							m_depth++;
							if (m_depth == 2 && XSD_NAMESPACE.equals(uri) && "element".equals(localName))
							{
								String name = atts.getValue("name");
								if (name != null && !names.contains(name))
								{
									names.add(name);
								}
							}
						}

						public void endElement( String uri, String localName, String qName )
						{
							m_depth--;
						}
					});
					reader.parse(locations.item(j));
				}
				catch (Exception e)
				{
					throw error("ctd-schema-invalid", new Object[] { locations.item(j), e.getMessage() }, e);
				}
			}
		}
		return names;
	}

	// ------------------------------------------------------------------------------------------
	// annotations

	/** What an annotation holds: documentation text and the mx appinfo. */
	static class Annotation
	{
		String documentation = null;

		/** { version, super, superVersion } */
		List typeVersions = new ArrayList();

		boolean hidden = false;

		boolean reference = false;

		/** { name, value } */
		List properties = new ArrayList();

		static final Annotation NONE = new Annotation();

		static Annotation of( XSAnnotation xsAnnotation, String where ) throws ConfigServiceException
		{
			if (xsAnnotation == null)
			{
				return NONE;
			}
			Annotation annotation = new Annotation();
			Document document;
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				builder.setErrorHandler(QUIET);
				document = builder.parse(new InputSource(new StringReader(xsAnnotation.getAnnotationString())));
			}
			catch (Exception e)
			{
				throw error("ctd-annotation-invalid", new Object[] { where, e.getMessage() }, e);
			}
			StringBuffer documentation = new StringBuffer();
			for (Node part = document.getDocumentElement().getFirstChild(); part != null; part = part.getNextSibling())
			{
				if (!(part instanceof Element) || !XSD_NAMESPACE.equals(part.getNamespaceURI()))
				{
					continue;
				}
				if ("documentation".equals(part.getLocalName()))
				{
					String text = normalize(part.getTextContent());
					if (text.length() > 0)
					{
						if (documentation.length() > 0)
						{
							documentation.append('\n');
						}
						documentation.append(text);
					}
				}
				else if ("appinfo".equals(part.getLocalName()))
				{
					for (Node info = part.getFirstChild(); info != null; info = info.getNextSibling())
					{
						if (info instanceof Element && MX_NAMESPACE.equals(info.getNamespaceURI()))
						{
							annotation.addInfo((Element)info, where);
						}
					}
				}
			}
			if (documentation.length() > 0)
			{
				annotation.documentation = documentation.toString();
			}
			return annotation;
		}

		private void addInfo( Element info, String where ) throws ConfigServiceException
		{
			String name = info.getLocalName();
			if (name.equals("typeVersion"))
			{
				String version = attribute(info, "version");
				if (version == null)
				{
					throw error("ctd-type-version-missing", new Object[] { where });
				}
				typeVersions.add(new String[] { version, attribute(info, "super"), attribute(info, "superVersion") });
			}
			else if (name.equals("hidden"))
			{
				String value = attribute(info, "value");
				hidden = value == null || Boolean.valueOf(value.trim()).booleanValue();
			}
			else if (name.equals("reference"))
			{
				reference = true;
			}
			else if (name.equals("property"))
			{
				String propertyName = attribute(info, "name");
				String value = info.hasAttribute("value") ? info.getAttribute("value") : info.getTextContent();
				if (propertyName == null)
				{
					throw error("ctd-annotation-invalid", new Object[] { where, "mx:property without a name" });
				}
				properties.add(new String[] { propertyName, value });
			}
			else
			{
				throw error("ctd-annotation-unknown", new Object[] { where, "mx:" + name });
			}
		}

		private static String attribute( Element element, String name )
		{
			String value = element.getAttribute(name);
			return (value == null || value.trim().length() == 0) ? null : value.trim();
		}

		/** Trims every line and drops the empty lines at both ends. */
		private static String normalize( String text )
		{
			String[] lines = text.split("\r\n|\r|\n");
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i].trim();
				if (buffer.length() == 0 && line.length() == 0)
				{
					continue;
				}
				buffer.append(line).append('\n');
			}
			return buffer.toString().trim();
		}
	}

	// ------------------------------------------------------------------------------------------
	// descriptions

	/** One child element of a content model with its effective occurrences (-1 = unbounded). */
	private static class Child
	{
		final XSElementDeclaration m_element;

		final long m_min;

		final long m_max;

		Child( XSElementDeclaration element, long min, long max )
		{
			m_element = element;
			m_min = min;
			m_max = max;
		}

		boolean isRepeated()
		{
			return m_max < 0 || m_max > 1;
		}
	}

	/** Builds the descriptions of one document. */
	private static class Builder
	{
		final ConfigServer m_configServer;

		final String m_typeURL;

		/** complex types being built, to refuse recursive content */
		final IdentityHashMap m_building = new IdentityHashMap();

		Builder( ConfigServer configServer, String typeURL )
		{
			m_configServer = configServer;
			m_typeURL = typeURL;
		}

		ConfigTypeImpl buildType( XSElementDeclaration element, Annotation annotation, String version ) throws ConfigServiceException
		{
			String name = element.getName();
			Util.validateConfigTypeName(name);
			if (version.indexOf('/') >= 0)
			{
				throw error("ctd-type-version-invalid", new Object[] { name, version });
			}
			Util.validateConfigName(version);

			XSTypeDefinition typeDefinition = element.getTypeDefinition();
			if (!(typeDefinition instanceof XSComplexTypeDefinition) || isSimpleContent((XSComplexTypeDefinition)typeDefinition))
			{
				throw error("ctd-type-not-complex", new Object[] { name, m_typeURL });
			}
			XSComplexTypeDefinition complexType = (XSComplexTypeDefinition)typeDefinition;

			// Made without a name so that the unstored type stays out of the type cache; the
			// server caches it once stored.
			ConfigTypeImpl type = new ConfigTypeImpl("", version, m_configServer);
			type.m_name = name;
			type.setType(IAttributeMap.class);
			List children = children(complexType, name);
			if (children.size() == 1 && ((Child)children.get(0)).isRepeated())
			{
				throw error("ctd-type-is-list", new Object[] { name, m_typeURL });
			}
			m_building.put(complexType, complexType);
			try
			{
				addMapChildren(type, children, name);
			}
			finally
			{
				m_building.remove(complexType);
			}
			type.setProperty("mx.config.schemaTypeName", typeName(complexType, name));
			applyAnnotation(type, annotation, documentationOf(annotation, complexType), name);
			if (annotation.reference)
			{
				throw error("ctd-reference-not-simple", new Object[] { name });
			}
			return type;
		}

		/** The description of a child element. */
		AttributeDescriptionImpl buildElement( Child child, String path ) throws ConfigServiceException
		{
			XSElementDeclaration element = child.m_element;
			Annotation annotation = Annotation.of(element.getAnnotation(), path);
			AttributeDescriptionImpl description = new AttributeDescriptionImpl(m_configServer);
			XSTypeDefinition typeDefinition = element.getTypeDefinition();
			XSSimpleTypeDefinition simpleType = null;
			if (typeDefinition instanceof XSSimpleTypeDefinition)
			{
				simpleType = (XSSimpleTypeDefinition)typeDefinition;
			}
			else if (isSimpleContent((XSComplexTypeDefinition)typeDefinition))
			{
				simpleType = ((XSComplexTypeDefinition)typeDefinition).getSimpleType();
			}

			if (simpleType != null)
			{
				buildSimple(description, simpleType, annotation.reference, path);
			}
			else
			{
				if (annotation.reference)
				{
					throw error("ctd-reference-not-simple", new Object[] { path });
				}
				XSComplexTypeDefinition complexType = (XSComplexTypeDefinition)typeDefinition;
				if (XSD_NAMESPACE.equals(complexType.getNamespace()) && "anyType".equals(complexType.getName()))
				{
					throw error("ctd-unsupported-content", new Object[] { path, "no type (xsd:anyType)" });
				}
				if (complexType.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_MIXED)
				{
					throw error("ctd-unsupported-content", new Object[] { path, "mixed content" });
				}
				if (m_building.containsKey(complexType))
				{
					throw error("ctd-recursive-type", new Object[] { path });
				}
				m_building.put(complexType, complexType);
				try
				{
					List children = children(complexType, path);
					if (children.size() == 1 && ((Child)children.get(0)).isRepeated())
					{
						Child entry = (Child)children.get(0);
						String entryName = entry.m_element.getName();
						if (declaresKey(entry.m_element))
						{
							description.setType(IAttributeMap.class);
							description.setProperty("mx.config.unenumMap", UNENUM_KEY_ATTRIBUTE);
						}
						else
						{
							description.setType(IAttributeList.class);
						}
						description.setAttributeDescription(entryName, buildElement(entry, path + "." + entryName));
					}
					else
					{
						description.setType(IAttributeMap.class);
						addMapChildren(description, children, path);
					}
				}
				finally
				{
					m_building.remove(complexType);
				}
				description.setProperty("mx.config.schemaTypeName", typeName(complexType, element.getName()));
			}

			description.setProperty("mx.config.minOccurs", Long.valueOf(child.m_min));
			description.setProperty("mx.config.maxOccurs", child.m_max < 0 ? IAttributeDescription.LENGTH_UNBOUNDED : Long.valueOf(child.m_max));
			applyAnnotation(description, annotation, documentationOf(annotation, typeDefinition), path);

			if (simpleType != null)
			{
				String value = constraintValue(element);
				if (value != null)
				{
					String property = element.getConstraintType() == XSConstants.VC_FIXED ? "mx.config.fixed" : "mx.config.default";
					description.setProperty(property, typedValue(description, value, path + "/" + property));
				}
			}
			return description;
		}

		private void addMapChildren( AttributeDescriptionImpl description, List children, String path ) throws ConfigServiceException
		{
			Iterator iter = children.iterator();
			while (iter.hasNext())
			{
				Child child = (Child)iter.next();
				String name = child.m_element.getName();
				if (name.equals(TOOL_ANNOTATION))
				{
					continue;
				}
				if (child.isRepeated())
				{
					throw error("ctd-repeated-element-in-map", new Object[] { path, name });
				}
				description.setAttributeDescription(name, buildElement(child, path + "." + name));
			}
		}

		/** Java type, simpleTypeName, schemaTypeName and facets of a simple type. */
		private void buildSimple( AttributeDescriptionImpl description, XSSimpleTypeDefinition simpleType, boolean reference, String path ) throws ConfigServiceException
		{
			if (simpleType.getVariety() != XSSimpleTypeDefinition.VARIETY_ATOMIC)
			{
				throw error("ctd-unsupported-simple-type", new Object[] { path,
					simpleType.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST ? "a list type" : "a union type" });
			}
			XSSimpleTypeDefinition builtIn = builtInOf(simpleType);
			Class javaType = javaType(builtIn.getBuiltInKind());
			if (javaType == null)
			{
				throw error("ctd-unsupported-simple-type", new Object[] { path, "xsd:" + builtIn.getName() });
			}
			if (reference)
			{
				if (javaType != String.class)
				{
					throw error("ctd-reference-not-string", new Object[] { path, "xsd:" + builtIn.getName() });
				}
				javaType = IConfigElement.class;
			}
			description.setType(javaType);
			description.setProperty("mx.config.simpleTypeName", builtIn.getName());
			description.setProperty("mx.config.schemaTypeName", namedTypeOf(simpleType).getName());

			short[] longFacets = { XSSimpleTypeDefinition.FACET_LENGTH, XSSimpleTypeDefinition.FACET_MINLENGTH,
				XSSimpleTypeDefinition.FACET_MAXLENGTH, XSSimpleTypeDefinition.FACET_TOTALDIGITS,
				XSSimpleTypeDefinition.FACET_FRACTIONDIGITS };
			String[] longNames = { "mx.config.length", "mx.config.minLength", "mx.config.maxLength",
				"mx.config.totalDigits", "mx.config.fractionDigits" };
			for (int i = 0; i < longFacets.length; i++)
			{
				String value = addedFacet(simpleType, builtIn, longFacets[i]);
				if (value != null)
				{
					description.setProperty(longNames[i], Long.valueOf(value.trim()));
				}
			}
			String whiteSpace = addedFacet(simpleType, builtIn, XSSimpleTypeDefinition.FACET_WHITESPACE);
			if (whiteSpace != null)
			{
				description.setProperty("mx.config.whiteSpace", whiteSpaceValue(whiteSpace, path));
			}
			short[] boundFacets = { XSSimpleTypeDefinition.FACET_MININCLUSIVE, XSSimpleTypeDefinition.FACET_MAXINCLUSIVE,
				XSSimpleTypeDefinition.FACET_MINEXCLUSIVE, XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE };
			String[] boundNames = { "mx.config.minInclusive", "mx.config.maxInclusive",
				"mx.config.minExclusive", "mx.config.maxExclusive" };
			for (int i = 0; i < boundFacets.length; i++)
			{
				String value = addedFacet(simpleType, builtIn, boundFacets[i]);
				if (value != null)
				{
					description.setProperty(boundNames[i], boundValue(javaType, value));
				}
			}

			StringList enumeration = simpleType.getLexicalEnumeration();
			if (enumeration != null && enumeration.getLength() > 0)
			{
				List values = new ArrayList();
				for (int i = 0; i < enumeration.getLength(); i++)
				{
					values.add(enumeration.item(i));
				}
				description.setProperty("mx.config.enumeration", enumerationList(description.m_configServer, values));
			}

			// Xerces keeps the patterns of every derivation step, most derived first; the built-in
			// type's own patterns are the last ones.
			StringList patterns = simpleType.getLexicalPattern();
			StringList builtInPatterns = builtIn.getLexicalPattern();
			int added = (patterns == null ? 0 : patterns.getLength()) - (builtInPatterns == null ? 0 : builtInPatterns.getLength());
			if (added > 0)
			{
				List regexes = new ArrayList();
				for (int i = 0; i < added; i++)
				{
					regexes.add(patterns.item(i));
				}
				description.setProperty("mx.config.pattern", patternList(description.m_configServer, regexes));
			}
		}

		/** Description, hidden, mx:property values of an element's annotation. */
		private void applyAnnotation( AttributeDescriptionImpl description, Annotation annotation, String documentation, String path ) throws ConfigServiceException
		{
			if (documentation != null)
			{
				description.setDescription(documentation);
				description.setProperty("mx.config.schemaAnnotation", documentation);
			}
			if (annotation.hidden)
			{
				description.setProperty("mx.config.hidden", Boolean.TRUE);
			}
			Iterator iter = annotation.properties.iterator();
			while (iter.hasNext())
			{
				String[] property = (String[])iter.next();
				setProperty(description, property[0], property[1], path + "/" + property[0]);
			}
		}

		/** The content model's element children, flattened, with their effective occurrences. */
		private List children( XSComplexTypeDefinition complexType, String path ) throws ConfigServiceException
		{
			List children = new ArrayList();
			if (complexType.getParticle() != null)
			{
				collect(complexType.getParticle(), 1, 1, children, path);
			}
			Set names = new HashSet();
			for (int i = 0; i < children.size(); i++)
			{
				String name = ((Child)children.get(i)).m_element.getName();
				if (!names.add(name))
				{
					throw error("ctd-duplicate-element", new Object[] { path, name });
				}
			}
			return children;
		}

		private void collect( XSParticle particle, long minFactor, long maxFactor, List children, String path ) throws ConfigServiceException
		{
			long min = particle.getMinOccurs() * minFactor;
			long max = multiply(particle.getMaxOccursUnbounded() ? -1 : particle.getMaxOccurs(), maxFactor);
			XSTerm term = particle.getTerm();
			if (term instanceof XSElementDeclaration)
			{
				children.add(new Child((XSElementDeclaration)term, min, max));
			}
			else if (term instanceof XSModelGroup)
			{
				XSModelGroup group = (XSModelGroup)term;
				XSObjectList particles = group.getParticles();
				boolean choice = group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE && particles.getLength() > 1;
				for (int i = 0; i < particles.getLength(); i++)
				{
					collect((XSParticle)particles.item(i), choice ? 0 : min, max, children, path);
				}
			}
			else
			{
				throw error("ctd-unsupported-content", new Object[] { path, "a wildcard (xsd:any)" });
			}
		}
	}

	private static long multiply( long a, long b )
	{
		return (a < 0 || b < 0) ? -1 : a * b;
	}

	private static boolean isSimpleContent( XSComplexTypeDefinition complexType )
	{
		return complexType.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE;
	}

	/** True if the element's type declares the attribute that keys unenumerated map entries. */
	private static boolean declaresKey( XSElementDeclaration element )
	{
		if (!(element.getTypeDefinition() instanceof XSComplexTypeDefinition))
		{
			return false;
		}
		XSObjectList uses = ((XSComplexTypeDefinition)element.getTypeDefinition()).getAttributeUses();
		for (int i = 0; i < uses.getLength(); i++)
		{
			XSAttributeUse use = (XSAttributeUse)uses.item(i);
			if (UNENUM_KEY_ATTRIBUTE.equals(use.getAttrDeclaration().getName()) && use.getAttrDeclaration().getNamespace() == null)
			{
				return true;
			}
		}
		return false;
	}

	private static String typeName( XSTypeDefinition type, String elementName )
	{
		return (type.getAnonymous() || type.getName() == null) ? elementName : type.getName();
	}

	/** The element's documentation, else that of its (non built-in) type. */
	private static String documentationOf( Annotation annotation, XSTypeDefinition type ) throws ConfigServiceException
	{
		if (annotation.documentation != null || type == null || XSD_NAMESPACE.equals(type.getNamespace()))
		{
			return annotation.documentation;
		}
		XSObjectList annotations = null;
		if (type instanceof XSComplexTypeDefinition)
		{
			annotations = ((XSComplexTypeDefinition)type).getAnnotations();
		}
		else if (type instanceof XSSimpleTypeDefinition)
		{
			annotations = ((XSSimpleTypeDefinition)type).getAnnotations();
		}
		if (annotations == null || annotations.getLength() == 0)
		{
			return null;
		}
		return Annotation.of((XSAnnotation)annotations.item(0), typeName(type, "")).documentation;
	}

	private static String constraintValue( XSElementDeclaration element )
	{
		if (element.getConstraintType() == XSConstants.VC_NONE)
		{
			return null;
		}
		return element.getConstraintValue();
	}

	/** The nearest built-in type the simple type derives from (itself if built-in). */
	private static XSSimpleTypeDefinition builtInOf( XSSimpleTypeDefinition type )
	{
		XSTypeDefinition current = type;
		while (current instanceof XSSimpleTypeDefinition)
		{
			if (XSD_NAMESPACE.equals(current.getNamespace()) && !current.getAnonymous())
			{
				return (XSSimpleTypeDefinition)current;
			}
			current = current.getBaseType();
		}
		return type;
	}

	/** The type itself if named, else its nearest named base. */
	private static XSTypeDefinition namedTypeOf( XSTypeDefinition type )
	{
		XSTypeDefinition current = type;
		while (current != null && (current.getAnonymous() || current.getName() == null))
		{
			current = current.getBaseType();
		}
		return current == null ? type : current;
	}

	/** The lexical value of a facet that the type adds to (or changes from) the built-in type. */
	private static String addedFacet( XSSimpleTypeDefinition type, XSSimpleTypeDefinition builtIn, short facet )
	{
		if (!type.isDefinedFacet(facet))
		{
			return null;
		}
		String value = type.getLexicalFacetValue(facet);
		if (builtIn.isDefinedFacet(facet) && value != null && value.equals(builtIn.getLexicalFacetValue(facet)))
		{
			return null;
		}
		return value;
	}

	/** The Java type of the values of a built-in type, null if not supported. */
	static Class javaType( short builtInKind )
	{
		switch (builtInKind)
		{
			case XSConstants.BOOLEAN_DT:
				return Boolean.class;
			case XSConstants.INT_DT:
			case XSConstants.SHORT_DT:
			case XSConstants.BYTE_DT:
			case XSConstants.UNSIGNEDSHORT_DT:
			case XSConstants.UNSIGNEDBYTE_DT:
				return Integer.class;
			case XSConstants.LONG_DT:
			case XSConstants.INTEGER_DT:
			case XSConstants.NONPOSITIVEINTEGER_DT:
			case XSConstants.NEGATIVEINTEGER_DT:
			case XSConstants.NONNEGATIVEINTEGER_DT:
			case XSConstants.POSITIVEINTEGER_DT:
			case XSConstants.UNSIGNEDLONG_DT:
			case XSConstants.UNSIGNEDINT_DT:
				return Long.class;
			case XSConstants.DECIMAL_DT:
			case XSConstants.FLOAT_DT:
			case XSConstants.DOUBLE_DT:
				return BigDecimal.class;
			case XSConstants.STRING_DT:
			case XSConstants.NORMALIZEDSTRING_DT:
			case XSConstants.TOKEN_DT:
			case XSConstants.LANGUAGE_DT:
			case XSConstants.NAME_DT:
			case XSConstants.NCNAME_DT:
			case XSConstants.NMTOKEN_DT:
			case XSConstants.ID_DT:
			case XSConstants.IDREF_DT:
			case XSConstants.ENTITY_DT:
			case XSConstants.ANYURI_DT:
				return String.class;
			case XSConstants.HEXBINARY_DT:
				return byte[].class;
			case XSConstants.DATETIME_DT:
				return Date.class;
			default:
				return null;
		}
	}

	// ------------------------------------------------------------------------------------------
	// property values

	private static Long whiteSpaceValue( String text, String where ) throws ConfigServiceException
	{
		String value = text.trim();
		if (value.equals("preserve"))
		{
			return Long.valueOf(XSSimpleType.WS_PRESERVE);
		}
		if (value.equals("replace"))
		{
			return Long.valueOf(XSSimpleType.WS_REPLACE);
		}
		if (value.equals("collapse"))
		{
			return Long.valueOf(XSSimpleType.WS_COLLAPSE);
		}
		try
		{
			long number = Long.parseLong(value);
			if (number >= 0 && number <= 2)
			{
				return Long.valueOf(number);
			}
		}
		catch (NumberFormatException e)
		{
			// reported below
		}
		throw error("ctd-property-value-invalid", new Object[] { where, text, "preserve, replace or collapse" });
	}

	/** A facet bound as a value of the attribute's Java type where it has one, else the text. */
	private static Object boundValue( Class javaType, String text )
	{
		try
		{
			if (javaType == Integer.class)
			{
				return Integer.valueOf(new BigDecimal(text.trim()).intValueExact());
			}
			if (javaType == Long.class)
			{
				return Long.valueOf(new BigDecimal(text.trim()).longValueExact());
			}
			if (javaType == BigDecimal.class)
			{
				return new BigDecimal(text.trim());
			}
		}
		catch (RuntimeException e)
		{
			// out of range or not a number: kept as text, the facet check reports it
		}
		return text;
	}

	/** A default or fixed value: the typed value the description validates the text to. */
	private static Object typedValue( AttributeDescriptionImpl description, String text, String where ) throws ConfigServiceException
	{
		try
		{
			if (description.getType() == Date.class)
			{
				// validate(String) does not convert dateTime values itself
				Date date = DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim()).toGregorianCalendar().getTime();
				description.validate(date);
				return date;
			}
			return description.validate(text);
		}
		catch (ConfigServiceException e)
		{
			throw error("ctd-property-value-invalid", new Object[] { where, text, e.getMessage() }, e);
		}
		catch (Exception e)
		{
			throw error("ctd-property-value-invalid", new Object[] { where, text, String.valueOf(e.getMessage()) }, e);
		}
		finally
		{
			// the compiled type follows the properties; later property changes must rebuild it
			description.m_xsSimpleType = null;
		}
	}

	static AttributeListImpl enumerationList( ConfigServer configServer, List values ) throws ConfigServiceException
	{
		AttributeListImpl list = new AttributeListImpl(configServer);
		Iterator iter = values.iterator();
		while (iter.hasNext())
		{
			list.addAttribute(iter.next());
		}
		return list;
	}

	static AttributeListImpl patternList( ConfigServer configServer, List regexes ) throws ConfigServiceException
	{
		AttributeListImpl list = new AttributeListImpl(configServer);
		Iterator iter = regexes.iterator();
		while (iter.hasNext())
		{
			AttributeMapImpl entry = new AttributeMapImpl(configServer);
			entry.setAttribute(REGEX_PATTERN, iter.next());
			list.addAttribute(entry);
		}
		return list;
	}

	/**
	 * Sets a property from its text form (an mx:property annotation or the properties document);
	 * an empty text removes it. The text is converted to the type the property holds.
	 */
	static void setProperty( AttributeDescriptionImpl description, String name, String text, String where ) throws ConfigServiceException
	{
		if (!(name.startsWith("mx.") || name.startsWith("ws.")) || name.split("\\.", -1).length < 3)
		{
			throw error("ctd-property-name-invalid", new Object[] { where, name });
		}
		text = text == null ? "" : text;
		try
		{
			if (text.trim().length() == 0)
			{
				description.removeProperty(name);
				return;
			}
			Object value;
			String trimmed = text.trim();
			if (name.equals("mx.config.whiteSpace"))
			{
				value = whiteSpaceValue(trimmed, where);
			}
			else if (name.equals("mx.config.maxOccurs") && trimmed.equals("unbounded"))
			{
				value = IAttributeDescription.LENGTH_UNBOUNDED;
			}
			else if (name.equals("mx.config.length") || name.equals("mx.config.minLength") || name.equals("mx.config.maxLength")
				|| name.equals("mx.config.totalDigits") || name.equals("mx.config.fractionDigits")
				|| name.equals("mx.config.minOccurs") || name.equals("mx.config.maxOccurs"))
			{
				try
				{
					value = Long.valueOf(trimmed);
				}
				catch (NumberFormatException e)
				{
					throw error("ctd-property-value-invalid", new Object[] { where, text, "not a whole number" });
				}
			}
			else if (name.equals("mx.config.hidden"))
			{
				if (!trimmed.equalsIgnoreCase("true") && !trimmed.equalsIgnoreCase("false"))
				{
					throw error("ctd-property-value-invalid", new Object[] { where, text, "true or false" });
				}
				value = Boolean.valueOf(trimmed);
			}
			else if (name.equals("mx.config.enumeration"))
			{
				List values = new ArrayList();
				String[] parts = text.split("\\|", -1);
				for (int i = 0; i < parts.length; i++)
				{
					values.add(parts[i].trim());
				}
				value = enumerationList(description.m_configServer, values);
			}
			else if (name.equals("mx.config.pattern"))
			{
				List regexes = new ArrayList();
				regexes.add(trimmed);
				value = patternList(description.m_configServer, regexes);
			}
			else if (name.equals("mx.config.default") || name.equals("mx.config.fixed"))
			{
				value = typedValue(description, text, where);
			}
			else if (name.equals("mx.config.minInclusive") || name.equals("mx.config.maxInclusive")
				|| name.equals("mx.config.minExclusive") || name.equals("mx.config.maxExclusive"))
			{
				value = boundValue(description.getType(), trimmed);
			}
			else
			{
				value = text;
			}
			description.setProperty(name, value);
		}
		finally
		{
			description.m_xsSimpleType = null;
		}
	}

	// ------------------------------------------------------------------------------------------
	// super types

	private static void resolveSupers( List types, List typeVersions, ConfigServer configServer ) throws ConfigServiceException
	{
		for (int i = 0; i < types.size(); i++)
		{
			ConfigTypeImpl type = (ConfigTypeImpl)types.get(i);
			String[] typeVersion = (String[])typeVersions.get(i);
			String superName = typeVersion[1];
			if (superName == null)
			{
				continue;
			}
			String superVersion = typeVersion[2] == null ? type.getVersion() : typeVersion[2];
			IConfigType superType = null;
			for (int j = 0; j < types.size() && superType == null; j++)
			{
				ConfigTypeImpl other = (ConfigTypeImpl)types.get(j);
				if (other.getName().equals(superName) && other.getVersion().equals(superVersion))
				{
					superType = other;
				}
			}
			if (superType == null && configServer != null)
			{
				superType = configServer.loadConfigType(superName, superVersion);
			}
			if (superType == null)
			{
				throw error("ctd-super-type-not-found", new Object[] { type.getName(), type.getVersion(), superName, superVersion });
			}
			type.setSuper(superType);
		}
		// no type may be its own super type, directly or through others
		for (int i = 0; i < types.size(); i++)
		{
			ConfigTypeImpl type = (ConfigTypeImpl)types.get(i);
			Set seen = new HashSet();
			for (IConfigType t = type; t != null; t = t.getSuper())
			{
				if (!seen.add(t.getName() + "\u0000" + t.getVersion()))
				{
					throw error("ctd-super-type-cycle", new Object[] { type.getName(), type.getVersion() });
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// properties document

	/**
	 * Applies a properties document: a java.util.Properties file whose keys are
	 * "&lt;type&gt;/&lt;attribute&gt;/.../&lt;property&gt;" (no attribute for the type itself)
	 * and whose values are the text forms of the property values (empty removes the property).
	 * Every parsed version of the named type gets the value.
	 */
	static void applyProperties( List types, String propertiesPath ) throws ConfigServiceException
	{
		Properties properties = new Properties();
		File file = new File(propertiesPath);
		if (!file.isFile())
		{
			throw error("ctd-properties-not-found", new Object[] { propertiesPath });
		}
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				properties.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			throw error("ctd-properties-not-found", new Object[] { propertiesPath }, e);
		}

		// facets first, so that default and fixed values are read against the final facets
		Map touched = new LinkedHashMap();
		for (int pass = 0; pass < 2; pass++)
		{
			Iterator keys = new TreeSet(properties.keySet()).iterator();
			while (keys.hasNext())
			{
				String key = (String)keys.next();
				String[] parts = key.split("/", -1);
				String propertyName = parts[parts.length - 1];
				boolean isValue = propertyName.equals("mx.config.default") || propertyName.equals("mx.config.fixed");
				if ((pass == 0) == isValue)
				{
					continue;
				}
				if (parts.length < 2)
				{
					throw error("ctd-properties-key-invalid", new Object[] { propertiesPath, key });
				}
				String[] path = new String[parts.length - 2];
				System.arraycopy(parts, 1, path, 0, path.length);
				boolean typeFound = false;
				for (int i = 0; i < types.size(); i++)
				{
					ConfigTypeImpl type = (ConfigTypeImpl)types.get(i);
					if (!type.getName().equals(parts[0]))
					{
						continue;
					}
					typeFound = true;
					AttributeDescriptionImpl description = type;
					if (path.length > 0)
					{
						description = (AttributeDescriptionImpl)type.getAttributeDescription(new ConfigPathImpl(path));
						if (description == null)
						{
							throw error("ctd-properties-unknown-attribute", new Object[] { propertiesPath, key, type.getName(), type.getVersion() });
						}
					}
					setProperty(description, propertyName, properties.getProperty(key), key);
					touched.put(description, key);
				}
				if (!typeFound)
				{
					throw error("ctd-properties-unknown-type", new Object[] { propertiesPath, key, parts[0] });
				}
			}
		}

		// every changed simple description must still compile, and its default and fixed values
		// must still be valid
		Iterator entries = touched.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry entry = (Map.Entry)entries.next();
			AttributeDescriptionImpl description = (AttributeDescriptionImpl)entry.getKey();
			if (description.getProperty("mx.config.simpleTypeName") == null)
			{
				continue;
			}
			String[] values = { "mx.config.default", "mx.config.fixed" };
			try
			{
				description.buildSimpleType();
				for (int i = 0; i < values.length; i++)
				{
					Object value = description.getProperty(values[i]);
					if (value != null)
					{
						description.validate(value);
					}
				}
			}
			catch (ConfigServiceException e)
			{
				throw error("ctd-properties-value-invalid", new Object[] { propertiesPath, entry.getValue(), e.getMessage() }, e);
			}
			finally
			{
				description.m_xsSimpleType = null;
			}
		}
	}
}
