package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.io.IOException;
import java.io.StringReader;
import java.util.EmptyStackException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The XML facility used by the ConfigServer to parse XML bean documents and
 * return the IConfigBean objects created from them.
 */
public class ConfigBeanDocument
{
    public static final boolean DEBUG = false;

    
	/**
	 * SAX handler for figuring out the version from a config bean document.
	 */
	public static class VersionHandler extends DefaultHandler
	{
		private boolean m_startedRootElement = false;

		Locator m_locator = null;

		String m_version = null;

		public void setDocumentLocator(Locator locator)
		{
			m_locator = locator;
		}

		public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException
		{
			// Only the root element is inspected. Later elements are ignored, though the whole
			// document is still parsed.
			if (!m_startedRootElement)
			{
				m_startedRootElement = true;

				int length = attributes.getLength();
				for (int i=0; i<length; i++)
				{
					// Matching uses the local name, so a prefixed attribute whose local part is
					// 'version' matches as well. If several match, the last one wins.
					if (attributes.getLocalName(i).equals("version"))
					{
						m_version = attributes.getValue(i);
					}
				}
				if (m_version == null)
				{
					throw new SAXException("Error in configuration document '" + m_locator.getSystemId() + "' at line number '" + m_locator.getLineNumber() + "' column number '" + m_locator.getColumnNumber() + "' : config bean element '" + localName + "' has no 'version' attribute defined.");
				}
			}
		}		
	}

	/**
	 * SAX handler for figuring out the identity from a config bean document.
	 */
	public static class IdentityHandler extends DefaultHandler
	{
		private boolean m_startedRootElement = false;

		Locator m_locator = null;

		String m_name = null;
		
		String m_typeName = null;

		String m_version = null;

		String m_productVersion = null;

		public void setDocumentLocator(Locator locator)
		{
			m_locator = locator;
		}

		public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException
		{
			if (!m_startedRootElement)
			{
				m_startedRootElement = true;
				
				// The type name is the root element's local name.
				m_typeName = localName;

				int length = attributes.getLength();
				for (int i=0; i<length; i++)
				{
					if (attributes.getLocalName(i).equals("name"))
					{
						// The name is kept after conversion by Util.url2Name, not as written in
						// the document.
						m_name = Util.url2Name(attributes.getValue(i));
					}
					else
					if (attributes.getLocalName(i).equals("version"))
					{
						m_version = attributes.getValue(i);
					}
					else
					if (attributes.getLocalName(i).equals("productVersion"))
					{
						m_productVersion = attributes.getValue(i);
					}
				}
				// 'name' is checked before 'version', so a root missing both reports the name.
				if (m_name == null)
				{
					throw new SAXException("Error in configuration document '" + m_locator.getSystemId() + "' at line number '" + m_locator.getLineNumber() + "' column number '" + m_locator.getColumnNumber() + "' : config bean element '" + localName + "' has no 'name' attribute defined.");
				}
				if (m_version == null)
				{
					throw new SAXException("Error in configuration document '" + m_locator.getSystemId() + "' at line number '" + m_locator.getLineNumber() + "' column number '" + m_locator.getColumnNumber() + "' : config bean element '" + localName + "' has no 'version' attribute defined.");
				}
			}
		}		
	}

	/**
	 * SAX handler for resolving equivalent IConfigObject in a configuration
	 * document to IConfigObjectDescription in a configuration type.
	 */
	public static class Handler extends DefaultHandler implements LexicalHandler
	{
		ConfigBeanImpl m_bean = null;

		private boolean m_startedRootElement = false;

		/**
		 * Object stack: the bean at the bottom, then one map or list for each open container
		 * element. Simple-valued elements push nothing here.
		 */
		Stack m_parentConfigObjects = new Stack();

		/**
		 * Description stack: the config type at the bottom, then one description for every open
		 * element other than TOOL_ANNOTATION. Its top is the description of the innermost open
		 * element.
		 */
		Stack m_configObjectDescs = new Stack();

		StringBuffer m_characterContent = null;

		IConfigServer m_configServer = null;
				
		IConfigType m_configType = null;
		
		Locator m_locator = null;
		
		boolean m_replaceConfigBean = false;

		private static final String UNENUM_NAME = "com.bradetec.mx.config.impl.ConfigBeanDocument.unenumName";
		
		private boolean isAnnotation = false;

		private boolean m_isCData = false;
		
		private StringBuffer m_contentCDATA = new StringBuffer();
				
		public Handler(IConfigServer configServer)
		{
			m_configServer = configServer;
		}

		public Handler(IConfigServer configServer, boolean replaceConfigBean)
		{
			m_configServer = configServer;
			m_replaceConfigBean = replaceConfigBean;
		}

		public void setDocumentLocator(Locator locator)
		{
			m_locator = locator;
		}

		public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException
		{
			if (!m_startedRootElement)
			{
				m_startedRootElement = true;
				
				String name = null;
				String version = null;

				int length = attributes.getLength();
				for (int i=0; i<length; i++)
				{
					if (attributes.getLocalName(i).equals("name"))
					{
						name = Util.url2Name(attributes.getValue(i));
					}
					else
					if (attributes.getLocalName(i).equals("version"))
					{
						version = attributes.getValue(i);
					}
				}
				if (name == null)
				{
					throw new SAXException("Error in configuration document '" + m_locator.getSystemId() + "' at line number '" + m_locator.getLineNumber() + "' column number '" + m_locator.getColumnNumber() + "' : config bean element '" + localName + "' has no 'name' attribute defined.");
				}
				if (version == null)
				{
					throw new SAXException("Error in configuration document '" + m_locator.getSystemId() + "' at line number '" + m_locator.getLineNumber() + "' column number '" + m_locator.getColumnNumber() + "' : config bean element '" + localName + "' has no 'version' attribute defined.");
				}

				// If a type was already set on the handler, the root element must carry the same
				// name. Otherwise the type is loaded by root name and version.
				if (m_configType != null)
				{
					if (!m_configType.getName().equals(localName))
					{
						throw new SAXException("Error in configuration document '" + m_locator.getSystemId() + "' at line number '" + m_locator.getLineNumber() + "' column number '" + m_locator.getColumnNumber() + "' : configuration type '" + localName + "' does not match " + m_configType.getName() + ".");
					}
				}
				else
				{
					try
					{
						m_configType = m_configServer.loadConfigType(localName, version);
						if (m_configType == null)
						{
							// A missing type and a lookup failure report the same error. The
							// ConfigServiceException is not kept as the cause.
							throw createConfigurationDocumentError(localName);
						}
					}
					catch (ConfigServiceException e)
					{
						throw createConfigurationDocumentError(localName);
					}
				}

				// The type is pushed first so that top-level children resolve their descriptions
				// against it, through the peek in the branch for non-root elements.
				m_configObjectDescs.push(m_configType);
				try
				{
					if (m_replaceConfigBean)
					{
						try
						{
							// Any failure to load or cast the existing bean is ignored, and a
							// fresh bean is built below instead.
							m_bean = (ConfigBeanImpl) m_configServer.loadConfigElement(name);
						}
						catch (Exception ex)
						{
							// don't blow up
						}
					}
					if (m_bean != null)
					{
						// A reused bean is emptied so no values from its earlier content survive.
						// Initial values from the type are then reapplied, except on prototype
						// instances.
						m_bean.clear();
						if(!m_bean.isPrototypeInstance()){
							if (((ConfigTypeImpl)m_configType).hasInitialValues())
							{
								((ConfigTypeImpl)m_configType).applyInitialValuesTo(m_bean);
							}
						}
					}
					else
					{
						m_bean = new ConfigBeanImpl(name, localName, version, (ConfigServer) m_configServer);
					}
					m_parentConfigObjects.push(m_bean);
				}
				catch (Exception e)
				{
					throw new SAXException(e);
				}
			}
			else if(localName.equals("TOOL_ANNOTATION")){
				isAnnotation  = true;
			}
			else
			{
				IAttributeDescription parentAttrDesc = (IAttributeDescription) m_configObjectDescs.peek();
				if (parentAttrDesc == null)
				{
					throw new SAXException("Configuration bean document parser encountered an internal error while parsing configuration document '" + m_locator.getSystemId() + "' at line number '" + m_locator.getLineNumber() + "' column number '" + m_locator.getColumnNumber() + "' : An attribute description for the parent of the element '" + localName + "' does not exist.");
				}
				IAttributeDescription attrDesc = parentAttrDesc.getAttributeDescription(localName);
				if (attrDesc == null)
				{
					throw new SAXException("Configuration bean document parser encountered an internal error while parsing configuration document '" + m_locator.getSystemId() + "' at line number '" + m_locator.getLineNumber() + "' column number '" + m_locator.getColumnNumber() + "' : An attribute description for the element '" + localName + "' does not exist.");
				}
				m_configObjectDescs.push(attrDesc);

				// In an unenumerated map, the key comes from the child's 'name' attribute, not
				// from its element name. The key is parked as a property on the child's
				// description and removed again in endElement, so it lives only until that element
				// closes.
				if (parentAttrDesc.getProperty("mx.config.unenumMap") != null)
				{
					String name = null;
					int length = attributes.getLength();
					for (int i=0; i<length; i++)
					{
						if (attributes.getLocalName(i).equals("name"))
						{
							name = attributes.getValue(i);
							// The first 'name' attribute wins.
							break;
						}
					}
					if (name == null)
					{
						throw new SAXException("Error in configuration document '" + m_locator.getSystemId() + "' at line number '" + m_locator.getLineNumber() + "' column number '" + m_locator.getColumnNumber() + "' : element '" + localName + "' in unenumerated attribute map does not have 'name' attribute defined.");
					}
					try
					{
						((AttributeDescriptionImpl)attrDesc).setProperty(UNENUM_NAME, name);
					}
					catch (ConfigServiceException e)
					{
						throw new SAXException(e);
					}
				}
							
				if (attrDesc.getType().equals(IAttributeMap.class))
				{
					AttributeMapImpl attrMap = new AttributeMapImpl(attrDesc);
					m_parentConfigObjects.push(attrMap);
				}
				else
				if (attrDesc.getType().equals(IAttributeList.class))
				{
					AttributeListImpl attrList = new AttributeListImpl(attrDesc);
					m_parentConfigObjects.push(attrList);
				}
				else
				{
					// Each simple element starts a fresh buffer. endElement sets it back to null,
					// so text between container elements is not collected.
					m_characterContent = new StringBuffer();
				}
			}
		}

		private SAXException createConfigurationDocumentError(String localName)
		{
			return new SAXException("Error in configuration document '" + m_locator.getSystemId() + "' at line number '" + m_locator.getLineNumber() + "' column number '" + m_locator.getColumnNumber() + "' : configuration type '" + localName + "' does not exist in config server.");
		}

		/**
		 * SAX may split one text node across several calls, so content is appended rather than
		 * replaced. Text inside a CDATA section feeds both buffers.
		 */
		public void characters(char[] ch, int offset, int length) throws SAXException
		{
			if(m_isCData){
				m_contentCDATA.append(ch,  offset,  length);
			}
			if (m_characterContent != null)
			{
				m_characterContent.append(ch, offset, length);
			}
		}
		
		public void startCDATA() throws SAXException {
			m_isCData = true;
		}
		
		public void endCDATA() throws SAXException {
			m_isCData = false;
			if(isAnnotation){
				// The buffer is cleared after every section, so each CDATA section inside
				// TOOL_ANNOTATION is passed to setAnnotation with only its own text.
				m_bean.setAnnotation(m_contentCDATA.toString());
			}
			m_contentCDATA.setLength(0);		}
		
		public void comment(char[] ch, int start, int length) throws SAXException {
			// not sure we should do anything with comments...
		}

		public void startDTD(String name, String publicId, String systemId) throws SAXException {
			}

		public void endDTD() throws SAXException {
			}

		public void startEntity(String name) throws SAXException {
			}

		public void endEntity(String name) throws SAXException {
			}
			
		public void endElement(String uri, String localName, String qname) throws SAXException
		{
			Object configObject = null;
			
			if(localName.equals("TOOL_ANNOTATION")){
				isAnnotation = false;
			}
			else
			{
				IAttributeDescription attrDesc = (IAttributeDescription) m_configObjectDescs.pop();
	
				if (attrDesc.getType().equals(IAttributeMap.class))
				{
					configObject = m_parentConfigObjects.pop();
				}
				else
				if (attrDesc.getType().equals(IAttributeList.class))
				{
					configObject = m_parentConfigObjects.pop();
				}
				else
				{
					// An empty element yields "" here, and validate decides what that means.
					String content = m_characterContent.toString();
					m_characterContent = null;
					try
					{
						configObject = attrDesc.validate(content);
					}
					catch (ConfigServiceException e)
					{
						throw new SAXException(e);
					}
				}
				// At the root element's end tag the description stack is already empty, so peek
				// throws EmptyStackException, which is caught below. The root has no parent to
				// attach to.
				try
				{
					IAttributeDescription parentAttrDesc = (IAttributeDescription) m_configObjectDescs.peek();
					if (parentAttrDesc.getType().equals(IAttributeMap.class))
					{
						try
						{
							IAttributeMap attrMap = (IAttributeMap) m_parentConfigObjects.peek();
							// removeProperty both reads the key set in startElement and clears it,
							// so the next entry sharing this description starts without a stale
							// key.
							String unenumName = (String) ((AttributeDescriptionImpl)attrDesc).removeProperty(UNENUM_NAME);
							if (unenumName != null)
							{
								// Keys taken from 'name' attributes take precedence. Other map
								// entries use the element's local name.
								attrMap.setAttribute(unenumName, configObject);
							}
							else
							{
								attrMap.setAttribute(localName, configObject);
							}
						}
						catch (ConfigServiceException e)
						{
							throw new SAXException(e);
						}
					}
					else
					if (parentAttrDesc.getType().equals(IAttributeList.class))
					{
						try
						{
							IAttributeList attrList = (IAttributeList) m_parentConfigObjects.peek();
							attrList.addAttribute(configObject);
						}
						catch (ConfigServiceException e)
						{
							throw new SAXException(e);
						}
					}
					else
					{
						// Reached when an element nests under a description that is neither a map
						// nor a list.
						throw new SAXException("Configuration bean document parser encountered an internal error while parsing configuration document '" + m_locator.getSystemId() + "' at line number '" + m_locator.getLineNumber() + "' column number '" + m_locator.getColumnNumber() + "' : element '" + localName + "' has unknown parent element type.");
					}
	
				}
				catch (EmptyStackException e)
				{
					// this is OK, we are at the root element
				}
			}
		}
	}
	
	/**
	 * Only static entry points are offered, so no instances are created.
	 */
	private ConfigBeanDocument()
	{
	}

	/**
	 * Parse the config bean document contained in the XML file located at the
	 * given URL. the given The parsed configuration bean parameter values are 
	 * validated against the  configuration type instance loaded from
	 * the given config server.
	 * @param beanDocumentURL an absolute or relative file path string.
	 * @param configServer the config server to retrieve the
	 * configuration type object expected in the beanDocument. 
	 * @return an IConfigBean constructed from the bean document.
	 * @throws ConfigServiceException if any error occurs accessing or parsing 
	 * the bean document or validating the parameter data.
	 */
	public static IConfigBean parse(String beanDocumentURL, IConfigServer configServer) throws ConfigServiceException
	{
		// Always builds a new bean and never reuses one loaded by the server.
		return parse(beanDocumentURL, configServer, false);
	}

	/**
	 * Parse the config bean document contained in the XML file located at the
	 * given URL. the given The parsed configuration bean parameter values are 
	 * validated against the  configuration type instance loaded from
	 * the given config server.
	 * @param beanDocumentURL an absolute or relative file path string.
	 * @param configServer the config server to retrieve the
	 * configuration type object expected in the beanDocument. 
	 * @param replaceConfigBean if true, reuse the config bean with the same
	 * name already loaded by the config server, clearing and refilling it
	 * instead of creating a new instance.
	 * @return an IConfigBean constructed from the bean document.
	 * @throws ConfigServiceException if any error occurs accessing or parsing 
	 * the bean document or validating the parameter data.
	 */
	public static IConfigBean parse(String beanDocumentURL, IConfigServer configServer, boolean replaceConfigBean) throws ConfigServiceException
	{
		try
		{
			Handler handler = new Handler(configServer, replaceConfigBean);
			
			// The Xerces parser is named explicitly. If it is not on the class path, the factory
			// throws SAXException, which ends up as a parse failure.
			XMLReader parser = XMLReaderFactory.createXMLReader(Util.DEFAULT_PARSER_NAME);
			// Set before parsing, so references to external entities are not fetched.
			disableExternalEntities(parser);
			parser.setContentHandler(handler);
			// Without this property, CDATA boundaries are not reported and TOOL_ANNOTATION text is
			// never stored on the bean.
			parser.setProperty(Util.LEXICAL_HANDLER_PROPERTY, handler);

			// The assignment happens only once parsing returns, so a failure message carries the
			// caller's string without the added prefix.
			beanDocumentURL = retrieveBeanDocumentURL(beanDocumentURL, parser);
			return handler.m_bean;
		}
		catch (SAXException e)
		{
			// The nested exception is unwrapped so that a ConfigServiceException raised by
			// validation or by the config server becomes the direct cause.
			Exception ex = e.getException();
			if (ex != null)
			{
				throw new ConfigServiceException("cbd-parse-failed", new Object[]{beanDocumentURL}, ex);
			}
			else
			{
				throw new ConfigServiceException("cbd-parse-failed", new Object[]{beanDocumentURL}, e);
			}
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cbd-parse-failed", new Object[]{beanDocumentURL}, e);
		}
	}

	/**
	 * Parse the type document contained in the XML file located at the
	 * given URL. 
	 * @param typeURL an absolute or relative file path string.
	 * @throws ConfigServiceException if any error occurs accessing or parsing 
	 * the bean document or validating the parameter data.
	 */
	public static String parseVersion(String typeURL) throws ConfigServiceException
	{
		try
		{
			VersionHandler handler = new VersionHandler();
				
			typeURL = createReaderRetrieveBeanDocumentUrl(handler, typeURL);
			return handler.m_version;
		}
		catch (SAXException e)
		{
			Exception ex = e.getException();
			if (ex != null)
			{
				throw new ConfigServiceException("cbd-parse-version-failed", new Object[]{typeURL}, ex);
			}
			else
			{
				throw new ConfigServiceException("cbd-parse-version-failed", new Object[]{typeURL}, e);
			}
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cbd-parse-identity-failed", new Object[]{typeURL}, e);
		}
	}

	/**
	 * The config bean identity return value of
	 * {@link com.bradetec.mx.config.impl.ConfigBeanDocument#parseIdentity(String)}
	 * and
	 * {@link com.bradetec.mx.config.impl.ConfigBeanDocument#parseIdentityContent(String)}.
	 *
	 */	

	public static class ConfigBeanIdentity
	{
		/**
		 * public ctor
		 */
		public ConfigBeanIdentity(String name, String typeName, String version, String productVersion)
		{
			m_name = name;
			m_typeName = typeName;
			m_version = version;
			m_productVersion = productVersion;
		}
	
		public final String m_name;
		public final String m_typeName;
		public final String m_version;
		public final String m_productVersion;

	    /**
	     *  @see java.lang.Object#toString()
	     */
		public String toString()
		{
			// productVersion is left out of this text.
			return "ConfigBeanIdentity { " + m_name + " [" + m_typeName + "," + m_version + "] }";
		}

	}

	/**
	 * Parse the config bean document contained in the XML file located at the
	 * given URL and return the identity parsed from it.
	 * @see ConfigBeanIdentity
	 * @param beanDocumentURL an absolute or relative file path string.
	 * @return the identity parsed from the bean document.
	 * @throws ConfigServiceException if any error occurs accessing or parsing 
	 * the bean document or validating the parameter data.
	 */
	public static ConfigBeanIdentity parseIdentity(String beanDocumentURL) throws ConfigServiceException
	{
		try
		{
			IdentityHandler handler = new IdentityHandler();

			beanDocumentURL = createReaderRetrieveBeanDocumentUrl(handler, beanDocumentURL);
			// productVersion may be null, since the handler requires only name and version.
			return (new ConfigBeanIdentity(handler.m_name, handler.m_typeName, handler.m_version, handler.m_productVersion));
		}
		catch (SAXException e)
		{
			Exception ex = e.getException();
			if (ex != null)
			{
				throw new ConfigServiceException("cbd-parse-identity-failed", new Object[]{beanDocumentURL}, ex);
			}
			else
			{
				throw new ConfigServiceException("cbd-parse-identity-failed", new Object[]{beanDocumentURL}, e);
			}
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cbd-parse-identity-failed", new Object[]{beanDocumentURL}, e);
		}
	}


	private static String createReaderRetrieveBeanDocumentUrl(DefaultHandler handler, String beanDocumentURL) throws IOException, SAXException
	{
		XMLReader parser = XMLReaderFactory.createXMLReader(Util.DEFAULT_PARSER_NAME);
		disableExternalEntities(parser);
		parser.setContentHandler(handler);
		
		return retrieveBeanDocumentURL(beanDocumentURL, parser);
	}


	private static String retrieveBeanDocumentURL(String beanDocumentURL, XMLReader parser) throws IOException, SAXException
	{
		if (!beanDocumentURL.startsWith("file:"))
		{
			beanDocumentURL = "file:" + beanDocumentURL;
		}
		parser.parse(beanDocumentURL);
		return beanDocumentURL;
	}


	/**
	 * Keeps the parser from resolving external general and parameter entities.
	 */
	private static void disableExternalEntities(XMLReader parser) throws SAXException
	{
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}


	/**
	 * Parse the contents string for an XML configuration bean document and 
	 * returns the identity parsed from it.
	 * 
	 * @see ConfigBeanIdentity
	 * @param beanDocumentContents a string of characters in XML format as 
	 * defined by a DTD.
	 * @return the identity parsed from the bean document.
	 * @throws ConfigServiceException if any error occurs accessing or parsing 
	 * the bean document or validating the parameter data.
	 */
	public static ConfigBeanIdentity parseIdentityContent(String beanDocumentContents) throws ConfigServiceException
	{		
		try
		{
			IdentityHandler handler = new IdentityHandler();
	
			XMLReader parser = XMLReaderFactory.createXMLReader(Util.DEFAULT_PARSER_NAME);
			disableExternalEntities(parser);
			parser.setContentHandler(handler);
	
			StringReader stringReader = new StringReader(beanDocumentContents);
			
			InputSource inputSource = new InputSource(stringReader);
			parser.parse(inputSource);
			return (new ConfigBeanIdentity(handler.m_name, handler.m_typeName, handler.m_version, handler.m_productVersion));
		}
		catch (SAXException e)
		{
			Exception ex = e.getException();
			if (ex != null)
			{
				throw new ConfigServiceException("cbd-parse-identity-content-failed", ex);
			}
			else
			{
				throw new ConfigServiceException("cbd-parse-identity-content-failed", e);
			}
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cbd-parse-identity-content-failed", e);
		}
	}


	/**
	 * Parse the contents string for an XML configuration bean document and 
	 * constructs a <code>IConfigBean</code> and return it. The 
	 * parsed parameter values are validated against the <code>IConfigType</code> 
	 * instance loaded from the given <code>IConfigServer</code>.
	 * 
	 * @param beanDocumentContents a string of characters in XML format as 
	 * defined by a DTD.
	 * @return an IConfigBean constructed from the bean document.
	 * @throws ConfigServiceException if any error occurs accessing or parsing 
	 * the bean document or validating the parameter data.
	 */
	public static IConfigBean parseContent(String beanDocumentContents, IConfigServer configServer) throws ConfigServiceException
	{
		return parseContent(beanDocumentContents, configServer, false);
	}
	
	/**
	 * Parse the contents string for an XML configuration bean document and 
	 * constructs a <code>IConfigBean</code> and return it. The 
	 * parsed parameter values are validated against the <code>IConfigType</code> 
	 * instance loaded from the given <code>IConfigServer</code>.
	 * 
	 * @param beanDocumentContents a string of characters in XML format as 
	 * defined by a DTD.
	 * @param replaceConfigBean if true, reuse the config bean with the same
	 * name already loaded by the config server, clearing and refilling it
	 * instead of creating a new instance.
 	 * @return an IConfigBean constructed from the bean document.
	 * @throws ConfigServiceException if any error occurs accessing or parsing 
	 * the bean document or validating the parameter data.
	 */
	public static IConfigBean parseContent(String beanDocumentContents, IConfigServer configServer, boolean replaceConfigBean) throws ConfigServiceException
	{		
		try
		{
			Handler handler = new Handler(configServer, replaceConfigBean);

			XMLReader parser = XMLReaderFactory.createXMLReader(Util.DEFAULT_PARSER_NAME);
			disableExternalEntities(parser);
			parser.setContentHandler(handler);
			parser.setProperty(Util.LEXICAL_HANDLER_PROPERTY, handler);

			StringReader stringReader = new StringReader(beanDocumentContents);
			
			InputSource inputSource = new InputSource(stringReader);
			parser.parse(inputSource);
			
			return handler.m_bean;
		}
		catch (SAXException e)
		{
			Exception ex = e.getException();
			if (ex != null)
			{
				throw new ConfigServiceException("cbd-parse-content-failed", ex);
			}
			else
			{
				throw new ConfigServiceException("cbd-parse-content-failed", e);
			}
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cbd-parse-content-failed", e);
		}
	}

}
