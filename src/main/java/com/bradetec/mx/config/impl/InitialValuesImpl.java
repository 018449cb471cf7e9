/*
 * Holds initial attribute values for a config type as an XML DOM tree, whose root element carries
 * the type and version as attributes and whose nested elements are addressed by config path
 * components. An instance is either built empty for a type and version the server can load, or
 * read from a file. get, set and remove walk or build child elements along a path, and toString
 * renders the tree as indented XML, which saveAs writes to disk. Static methods parse such text
 * and attach it to a config type as its initial values, or apply it to a bean: an element holding
 * a single text node becomes a value and any other element a nested map. validate reuses that
 * apply path against a fresh bean.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.IInitialValues;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.dom.DeferredTextImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class InitialValuesImpl implements IInitialValues
	{
	/**
	 * Codes returned by getAttributeTypeFromNode and switched on in _apply to pick how an element
	 * is applied.
	 */
	private static final int TYPE_MAP = 0;
	private static final int TYPE_LIST = 1;
	private static final int TYPE_VALUE = 2;
	
	private static final String DOCUMENT_ELEMENT_NAME = "initialValues";
	private static final String TYPE_ATTR_NAME = "type";
	private static final String VERSION_ATTR_NAME = "version";

	/**
	 * Null means the values were never loaded from or saved to a file, which isNew reports and
	 * save refuses; saveAs sets it.
	 */
	private File				m_file = null;
	private Document			m_document = null;
	private IConfigServer		m_server = null;
	
	/**
	 * Blank type or version fails first. Any failure from confirmType is rethrown as
	 * IllegalArgumentException carrying only its message.
	 */
	public InitialValuesImpl( String type, String version, IConfigServer server ) throws IllegalArgumentException, ParserConfigurationException
		{
		if ( type == null || type.trim().length() == 0 )
			throw new IllegalArgumentException( "Type is not defined" );
		if ( version == null || version.trim().length() == 0 )
			throw new IllegalArgumentException( "Version is not defined" );

		// Must be set before confirmType, which asks this server to load the type.
		m_server = server;
		
		//	make sure that the given type & version are loadable...
		try
			{ confirmType( type, version ); }
		catch ( Exception e )
			{ throw new IllegalArgumentException( e.getMessage() ); }
	
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// The root element is created empty; the type and version attributes set on it are what
		// getType and getVersion read back.
		m_document = builder.getDOMImplementation().createDocument( "www.vendor.example" , DOCUMENT_ELEMENT_NAME, null );
		m_document.getDocumentElement().setAttribute( TYPE_ATTR_NAME, type );
		m_document.getDocumentElement().setAttribute( VERSION_ATTR_NAME, version );
		}
	
	/**
	 * The file's bytes are decoded with the platform default charset, then parsed. Both root
	 * attributes must be non-blank and the type must load from the server, or construction fails;
	 * m_file being set makes isNew false.
	 */
	public InitialValuesImpl( File file, IConfigServer server ) throws Exception
		{
		m_file = file;
		m_document = getDocument( new String( readFile( file.toString() ) ) );
		m_server = server;
		
		if ( getType() == null )
			throw new Exception( "Type information missing from '" + file + "'" );
		if ( getVersion() == null )
			throw new Exception( "Version information missing from '" + file + "'" );

		confirmType( getType(), getVersion() );
		}
	
	public final String getType()
		{
		String value = m_document.getDocumentElement().getAttribute( TYPE_ATTR_NAME );
		
		// getAttribute gives "" for a missing attribute, so blank maps to null and a present value
		// is trimmed, e.g. " 1.0 " gives "1.0".
		return ( value == null || value.trim().length() <= 0 ? null : value.trim() );
		}
	
	public final String getVersion()
		{
		String value = m_document.getDocumentElement().getAttribute( VERSION_ATTR_NAME );
		
		return ( value == null || value.trim().length() <= 0 ? null : value.trim() );
		}
	
	/**
	 * @return	<b>true</b> if this InitialValue is new, <b>false</b> otherwise
	 */
	public boolean isNew()
		{ return( m_file == null ); }

	public Iterator pathIterator()
		{ return null; }
	
	/**
	 * Each component selects the first direct child element of that name, starting at the root, so
	 * path "A.B" reads root/A/B. A missing step gives null, and so does a found element that holds
	 * a map rather than a single text node.
	 */
	public Object get( IConfigPath attrPath )
		{
		Element node = m_document.getDocumentElement();
		
		for ( int i = 0; i < attrPath.size(); i++ )
			{
			String attrName = attrPath.getComponent( i );
			
			node = getChildElement( node, attrName );
			if ( node == null )
				return null;
			}
		
		return getValueFromNode( node );
		}
	
	/**
	 * Missing elements along the path are created and appended after the existing children, so set
	 * works on an empty document and a later get finds the same element.
	 */
	public void set( IConfigPath attrPath, Object value )
		{
		Element node = m_document.getDocumentElement();
		
		for ( int i = 0; i < attrPath.size(); i++ )
			{
			String attrName = attrPath.getComponent( i );

			Element childNode = getChildElement( node, attrName );
			if ( childNode == null )
				{
				childNode = m_document.createElement( attrName );
				node.appendChild( childNode );
				}
			
			node = childNode;
			}
		
	    // The value replaces what the element held, so that the text node is its single child and
	    // is read back as the value. The value must not be null, since toString() is called on it.
	    node.setTextContent( value.toString() );
		}
	
	/**
	 * Finds the element the same way as get and returns the value get would give (null for a
	 * missing path or a map element) after detaching it.
	 */
	public Object remove( IConfigPath attrPath )
		{
		//	get & value...and node path...
		Element node = m_document.getDocumentElement();
		
		for ( int i = 0; i < attrPath.size(); i++ )
			{
			String attrName = attrPath.getComponent( i );

			node = getChildElement( node, attrName );
			if ( node == null )
				return null;
			}
		
		//	delete node...
		Object res = getValueFromNode( node );
		Node parent = node.getParentNode();
		
		if ( parent != null )
			{
			parent.removeChild( node );

			//	clean off any "text"...
			NodeList parentChildren = parent.getChildNodes();
			
			// Walks backwards so that removing a child does not shift the indexes still to be
			// visited.
			for ( int j = parentChildren.getLength() - 1; j >= 0; j-- )
				{
				Node aChild = parentChildren.item( j );
				
				// Only parser-built text nodes are removed, such as the whitespace between
				// elements of a loaded file, so a parent left with whitespace alone counts as
				// empty below.
				if ( aChild instanceof DeferredTextImpl )
					parent.removeChild( aChild );
				}
			
			//	some parent checking...
			if ( ! parent.hasChildNodes() )
				{
				// Only one level is pruned: an emptied parent is detached from its own parent, but
				// a grandparent left empty stays. The root element's parent is the Document, so the
				// root element is never removed.
				if ( parent.getParentNode() instanceof Element )
					parent.getParentNode().removeChild( parent );
				}
			}
		
		return res;
		}

	/**
	 * The values are applied to a bean of the type that no server holds, so a value the type
	 * refuses, or a name it does not describe, fails here as it would on a new bean.
	 */
	public void validate() throws ConfigServiceException
		{
		ConfigBeanImpl bean = new ConfigBeanImpl( ( ConfigServer )m_server );
		// The description is placed on the bean directly, so the attribute description lookups in
		// _apply resolve against this type. The server must be a ConfigServer for the cast above.
		bean.m_attrDescription = m_server.loadConfigType( getType(), getVersion() );
		applyData( m_document.getDocumentElement(), bean );
		}

	public void save() throws Exception
		{
		if ( isNew() )
			throw new Exception( "File is new - use saveAs to specify file name" );
		
		saveAs( m_file );
		}
	
	public void saveAs( File file ) throws Exception
		{
		// The new file becomes the target before writing, so it stays the target of later save
		// calls even if this write fails.
		m_file = file;
		
		writeFile( m_file, toString() );
		}
	
	/**
	 *	
	 * @return	a String representing the Initial Values...
	 */
	public String toString()
		{
		StringBuffer sb = new StringBuffer();
		
		// The header is written by hand because the tree below is rendered by the recursive
		// toString, not by a serializer.
		sb.append( "<?xml version=\"1.0\" ?>" ).append( "\r\n" );

		toString( sb, 0, m_document.getDocumentElement() );
		
		return sb.toString();
		}

	/*	----------------------------------------------------------------------------------------------
	 * 											PRIVATE METHODS
	 * ------------------------------------------------------------------------------------------------
	 */
	private void confirmType( String type, String version ) throws Exception
		{
		// A type that the server does not have and one that fails to load are both reported by the
		// same exception.
		IConfigType configType = null;
		try
			{ configType = m_server.loadConfigType( type, version ); }
		catch ( ConfigServiceException e )
			{ }	//	a type that fails to load counts as missing
		// The server answers null for a type it does not have.
		if ( configType == null )
			throw new Exception( "ConfigType '" + type + "' v" + version + " is not in the DS" );
		}
	
	/**
	 * Linear scan of direct children only; with duplicate names the first in document order wins.
	 */
	private Element getChildElement( Element parent, String name )
		{
		NodeList child = parent.getChildNodes();
		
		for ( int i = 0; i < child.getLength(); i++ )
			{
			Node aChild = child.item( i );
			
			if ( aChild.getNodeName().equals( name ) )
				return ( Element )aChild;
			}
		
		return null;
		}
	
	/**
	 * An element with a single text child is written on one line with its value escaped and no
	 * attributes. Any other element gets its attributes, then its child elements one level deeper,
	 * while text between elements is dropped; an empty element is written as an open and close
	 * pair.
	 */
	private void toString( StringBuffer sb, int indent, Element parent )
		{
		sb.append( pad( indent ) ).append( "<" ).append( parent.getNodeName() );
		Object value = getValueFromNode( parent );
		
		if ( value != null )	//	if real value...escaped, so the file parses back to it
			sb.append( ">" ).append( value.toString().replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) ).append( "</" ).append( parent.getNodeName() ).append( ">" ).append( "\r\n" );
		else
			{
			NamedNodeMap attr = parent.getAttributes();
			
			if ( attr != null && attr.getLength() > 0 )
				{
				for ( int i = 0; i < attr.getLength(); i++ )
					{
					Attr aAttr = ( Attr )attr.item( i );
					
					sb.append( " " );
					sb.append( aAttr.getName() ).append( "=" ).append( '\"' ).append( aAttr.getValue() ).append( '\"' );
					}
				}
			
			sb.append( ">" ).append( "\r\n" );
			
			NodeList children = parent.getChildNodes();
			
			for ( int i = 0; i < children.getLength(); i++ )
				{
				if ( children.item( i ) instanceof Element )
					toString( sb, indent + 1, ( Element )children.item( i ) );
				}

			sb.append( pad(indent) ).append( "</" ).append( parent.getNodeName() ).append( ">" ).append( "\r\n" );
			}
		}
	
	/**
	 * Four spaces per level, e.g. indent 2 gives eight spaces.
	 */
	private String pad( int indent )
		{
		StringBuffer sb = new StringBuffer();
		
		for ( int i = 0; i < indent; i++ )
			sb.append( "    " );
		
		return sb.toString();
		}

	/*	----------------------------------------------------------------------------------------------
	 * 											BOOTSTRAP METHODS
	 * ------------------------------------------------------------------------------------------------
	 */
	/**
	 * Assumes a standard InitialValues object...
	 */
	protected static Element getDocumentElement( String content ) throws Exception
		{
		Document d = getDocument( content );
		
		return d.getDocumentElement();
		}
	
	/**
	 * Fails if the file is absent; the buffer is sized from available() and filled by one read
	 * call.
	 */
	protected static byte [] readFile( String filename ) throws Exception
		{
		File file = new File( filename );
		FileInputStream fis = null;
		
		try
			{
			if ( !file.exists() )
				throw new Exception( "File '" + file + "' does not exist" );
			
			fis = new FileInputStream( file );
			byte [] buf = new byte[ fis.available() ];
			
			fis.read( buf );
			
			return buf;
			}
		finally
			{ if ( fis != null ) fis.close(); }
		}
	
	/**
	 * Missing folders are created first; FileWriter overwrites the file and uses the platform
	 * default encoding.
	 */
	protected static void writeFile( File file, String content ) throws Exception
		{
		// The absolute form has a parent folder also for a bare file name.
		File parent = file.getAbsoluteFile().getParentFile();
		
		parent.mkdirs();	//	to be sure...
		
		Writer writer = null;
		
		try
			{
			writer = new FileWriter( file );
			
			writer.write( content );
			writer.flush();
			}
		finally
			{ if ( writer != null ) writer.close(); }
		}
	
	/**
	 * Reads the file, requires type and version attributes, loads that type from the server and
	 * stores the raw file text as the type's initial values, returning the type.
	 */
	public static final IConfigType attach( IConfigServer server, String url ) throws Exception
		{
		String content = new String ( readFile( url ) );
		Element element = getDocumentElement( content );
		String type = element.getAttribute( TYPE_ATTR_NAME );
		String version = getVersionValidateTypeAndVersion(element, type, url);
		IConfigType configType = server.loadConfigType( type, version );
		return checkConfigAndSetInitialValues( configType, type, version, content );
		}
	
	/**
	 * The caller supplies the type, so the file's type and version are only checked for presence
	 * and used in the error message.
	 */
	public static final IConfigType attach( IConfigType configType, String url ) throws Exception
		{
		String content = new String ( readFile( url ) );
		Element element = getDocumentElement( content );
		String type = element.getAttribute( TYPE_ATTR_NAME );
		String version = getVersionValidateTypeAndVersion(element, type, url);
		return checkConfigAndSetInitialValues( configType, type, version, content );
		}
	
	private static String getVersionValidateTypeAndVersion(Element element,  String type, String url)throws Exception
		{
		String version = element.getAttribute( VERSION_ATTR_NAME );
		// getAttribute answers "" for a missing attribute.
		if ( type == null || type.length() == 0 )
			throw new Exception( "Type information missing from '" + url + "'" );
		if ( version == null || version.length() == 0 )
			throw new Exception( "Version information missing from '" + url + "'" );
	
		return version;
		}
	
	private static IConfigType checkConfigAndSetInitialValues(IConfigType configType, String type, String version, String content) throws Exception
		{
		if ( configType == null )
			throw new Exception( "Type '" + type + "' v" + version + " not found in DS" );

		((ConfigTypeImpl)configType).setInitialValues(content);

		return configType;
		}
	
	/**
	 * Parses the text and applies each child element of the root onto the bean; a parse or apply
	 * failure surfaces as ConfigServiceException.
	 */
	public static final void apply( IConfigBean newBean, String content ) throws ConfigServiceException 
		{
		try
			{
			Element root = getDocumentElement( content );
			
			applyData( root, newBean );
			}
		catch( Exception e )
			{ throw new ConfigServiceException( "apply", e ); }
		}
	
	/**
	 * A map element reuses or creates the named child map and recurses into it, a list element is
	 * refused, and a value element is checked by the attribute's description before being set.
	 * Every failure, including an unknown name whose description is null, is wrapped.
	 */
	private static void _apply( IAttributeMap parentMap, Element element ) throws ConfigServiceException
		{
		try
			{
			int attrType = getAttributeTypeFromNode( element );
			String name = element.getNodeName();
			
			switch ( attrType )
				{
				case TYPE_MAP:
					IAttributeMap childMap = ( IAttributeMap )parentMap.getAttribute( name );
					
					if ( childMap == null )
						{
						// The map is read back after setting so that recursion fills the instance
						// the parent actually holds.
						parentMap.setAttribute( name, parentMap.createAttributeMap( name ) );
						childMap = ( IAttributeMap )parentMap.getAttribute( name );
						}
					
					applyData( element, childMap );
					break;
					
				case TYPE_LIST:
					throw new Exception( "AttributeList not supported!" );
					
				case TYPE_VALUE:
					IAttributeDescription ad = parentMap.getAttributeDescription().getAttributeDescription( name );
					
					Object value = ad.validate( getValueFromNode( element ) );
					if( value instanceof ConfigReference )
						System.out.println("Config Reference Attribute " + ((ConfigReference)value).getElementName());
					parentMap.setAttribute( name, value );
					break;
				}
			}
		catch ( Exception e )
			{ throw new ConfigServiceException( "test", e ); }
		}
	
	/**
	 * Only element children are applied, in document order; text such as whitespace between
	 * elements is skipped.
	 */
	private static <T extends IAttributeMap> void applyData( Element root, T newBean ) throws ConfigServiceException 
		{
		NodeList child = root.getChildNodes();
		
		for ( int i = 0; i < child.getLength(); i++ )
			{ 
			if ( ( child.item( i ) instanceof Element ) )
				_apply( newBean, ( Element )child.item( i ) );
			}
		}

	/**
	 * An explicit type attribute wins and must be exactly "map" or "list"; blank counts as absent,
	 * but " map" is rejected. Without it, <A/> is a map, <A>5</A> a value, and an element with
	 * child elements or several nodes a map.
	 */
	private static int getAttributeTypeFromNode( Element element ) throws Exception
		{
		String typeAttr = element.getAttribute( TYPE_ATTR_NAME );
		
		if ( typeAttr != null && typeAttr.trim().length() > 0 )	//	then possible...
			{
			if ( typeAttr.equals( "map" ) )
				return TYPE_MAP;
			else if ( typeAttr.equals( "list" ) )
				return TYPE_LIST;
			
			throw new Exception( "Not a supported type '" + typeAttr + "'" );
			}
		
		//	no explicit type...decide from the node's structure
		NodeList children = element.getChildNodes();
		
		if ( children == null || children.getLength() == 0 )	//	then assume MAP...
			return TYPE_MAP;
		
		//	depending on the number of children, determine based on that...
		if ( children.getLength() == 1 && ( children.item( 0 ) instanceof Text ) )
			return TYPE_VALUE;
		
		return TYPE_MAP;
		}
	
	/**
	 * A single text child (CDATA included, as it is a Text in DOM) gives its trimmed value, so
	 * whitespace-only text gives "" rather than null; any other shape gives null.
	 */
	private static String getValueFromNode( Element element )
		{
		NodeList list = element.getChildNodes();
		
		if ( list != null && list.getLength() == 1 && ( list.item( 0 ) instanceof Text ) )
			{
			return list.item( 0 ).getNodeValue().trim();
			}

		return null;
		}
	
	/**
	 * Parsing does not validate, is namespace aware, and neither fetches external entities nor
	 * loads an external DTD.
	 */
	private static DocumentBuilderFactory getFactory() throws ParserConfigurationException
		{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		factory.setValidating( false );	//	change to TRUE only when want to validate XML
		factory.setNamespaceAware( true );
		factory.setAttribute( "http://xml.org/sax/features/validation", Boolean.FALSE );
		
		//	do not resolve external entities or DTDs
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		factory.setExpandEntityReferences( false );
		
		return factory;
		}

	/**
	 * The error handler rethrows warnings and errors as well as fatal errors, so any parser
	 * complaint aborts the parse with that exception.
	 */
	public static Document getDocument( String content ) throws Exception
		{
		DocumentBuilder builder = getFactory().newDocumentBuilder();		
		
		builder.setErrorHandler( new ErrorHandler ()
			{
			public void warning( SAXParseException e ) throws SAXException
				{ throw e; }

			public void error( SAXParseException e ) throws SAXException
				{ throw e; }

			public void fatalError( SAXParseException e ) throws SAXException
				{ throw e; }
			}
	    );

		return builder.parse( new InputSource( new StringReader( content ) ) );
		}	
	
	//	------- TEST METHODS & SUCH -------
	//
	private static final IConfigPath	TEST1_ATTR = ConfigFactory.createConfigPath( "MONITORING.STATUS_POLL_INTERVAL" );
	private static final IConfigPath	TEST2_ATTR = ConfigFactory.createConfigPath( "COMPONENTS.entry0.CONFIG_REF" );
	private static final IConfigPath	TEST3_ATTR = ConfigFactory.createConfigPath( "DOMAIN_NAME" );
	private static final IConfigPath	TEST4_ATTR = ConfigFactory.createConfigPath( "COMPONENTS.entry0.DEPLOYMENT_PARAMETERS.aUniqueKey.value" );
	
	/**
	 * Connects to a config server, loads a values file, prints it and two values, removes and sets
	 * paths, saves to another file and disconnects in the finally block.
	 */
	public static void main( String [] arg )
		{
		ConfigServerUtility csu = null;
		
		try
			{
			csu = new ConfigServerUtility();
			csu.connect( "Domain1", "localhost", "Administrator", "<password>", true );
			
			IInitialValues iv = new InitialValuesImpl( new File( "C:\\SonicMQ62\\MQ6.2\\schema\\mf\\Container.iv" ), csu.getConfigServer() );
			System.out.println( iv.toString() );
			
			System.out.println( TEST1_ATTR + " = " + iv.get( TEST1_ATTR ) );
			System.out.println( TEST2_ATTR + " = " + iv.get( TEST2_ATTR ) );
			
			iv.remove( TEST1_ATTR );
			iv.remove( TEST3_ATTR );
			// The removed path is recreated here, so its element is appended after the root's
			// remaining children.
			iv.set( TEST1_ATTR, "23232" );
			iv.set( TEST4_ATTR, "this is a test" );
			System.out.println( TEST4_ATTR + " = " + iv.get( TEST4_ATTR ) );
			System.out.println( iv );
			
			iv.saveAs( new File( "C:\\SonicMQ62\\MQ6.2\\schema\\mf\\Test.iv" ) );
			}
		catch ( Exception e )
			{
			e.printStackTrace();
			}
		finally
			{
			if ( csu != null )
				{
				try
					{ csu.disconnect(); }
				catch ( ConfigServiceException e )
					{ e.printStackTrace(); }
				}
			}
		}
	}
