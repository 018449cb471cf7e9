package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;

import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Maintains the path information for an attribute represented as an artibrary IConfigPath.
 */
public class ConfigPathImpl extends Vector implements IConfigPath
{
	public static final char   DEFAULT_SEPARATOR = '.';

	private static final String SUBSTITUTE       = "%SUB%";

	private static final String ILL_ARG          = "Component of an IConfigPath must be a String.";

	/** Internal String[] version of the property name */
	protected String[] m_path;

	/** Internal separator between the elements in an IConfigPath */
	protected char m_separator;

	/** Internal string buffer for constructing the path name */
	private String m_buffer;


	/**
	 * Construct an empty ConfigPathImpl.
	 */
	public ConfigPathImpl()
	{
	}

	/**
	 * Copy constructor.
	 * 
	 * @param path
	 * 			The IConfigPath whose value is copied into this object.
	 */
	public ConfigPathImpl( IConfigPath path )
	{
		// The cast requires the argument to also be a Collection; any other IConfigPath throws
		// ClassCastException.
		super( (Collection)path );
	}

	/**
	 * Construct a ConfigPathImpl object from a list of Strings, where 
	 * every element is an individual component/path element.
	 * 
	 * @param path
	 * 			String[] to construct the ConfigPathImpl from.
	 */
	public ConfigPathImpl( String[] path )
	{
		addPathElements(path);
	}

	/**
	 * Adds elements in an String array
	 * to this IConfigPath.
	 * 
	 * @param path
	 *            Each entry (not containing the separator) becomes one new path
	 *            element.
	 */
	private void addPathElements(String[] path)
	{
		for (int i = 0; i < path.length; i++)
		{
			// Goes straight to Vector.add and bypasses validate; the array type already limits
			// entries to String or null.
			super.add(path[i]);
		}
	}

	/**
	 * Construct a ConfigPathImpl from a  String, where every 
	 * element of the resulting path is separated by a 
	 * separator style separator. 
	 * 
	 * @param path
	 * 			A String that contains the elements in the path, separated
	 *			by the DEFAULT_SEPARATOR.
	 */
	public ConfigPathImpl( String path )
	{
		// A null string yields an empty path instead of the NullPointerException that split would
		// raise.
		if (path == null)
			path = "";

		String[] components = split(path);

		addPathElements(components);
	}

	public ConfigPathImpl( AttributeName attributeName )
	{
		preparePathImpl( attributeName );
	}

	private void preparePathImpl( AttributeName attributeName )
	{
		// The element name is always the first path component, ahead of the attribute name
		// components.
		super.add( attributeName.getElementName() );

		for (int i = 0; i < attributeName.getComponentCount(); ++i)
		{
			Object obj = attributeName.getComponent( i );
			// Integer components become their decimal text (3 becomes "3"). Components of any
			// other type are dropped without notice.
			if ( obj instanceof Integer )
			{
				super.add( ((Integer)obj).toString() );
			}
			else
			{
				if ( obj instanceof String )
					super.add( obj );
			}
		}
	}


	protected ConfigPathImpl( Collection path )
	{
		super( path );
	}

	/**
	 * Clone an IConfigPath object.
	 * 
	 * @return 
	 * 			The ConfigPathImpl object that represents this IConfigPath.
	 */
	public Object clone()
	{
		// TODO Need to "deep" clone the contents of the IConfigPath.
		return super.clone();
	}

	/**
	 * @see IConfigPath#append(String[] path)
	 */
	public IConfigPath append( String[] path )
	{
		for (int i = 0; i < path.length; i++)
		{
			super.add( path[i] );
		}
		return this;
	}

	/**
	 * @see IConfigPath#append(String)
	 */
	public IConfigPath append( String path )
	{
		return append( split(path) );
	}

	/**
	 * @see IConfigPath#append(IConfigPath)
	 */
	public IConfigPath append( IConfigPath path )
	{
		addAll( (Collection)path );
		return this;
	}

	/**
	 * Appends a place holder to the path, which indicates to later substitute
	 * this location with a real string value.
	 * 
	 * @return The resulting, appended path.
	 */
	public IConfigPath appendPlaceholder()
	{
		// Adds the marker that substitute later replaces; a real component equal to the marker is
		// replaced as well.
		return append( SUBSTITUTE );
	}

	/**
	 * @see IConfigPath#insert( int index, String path )
	 */
	public IConfigPath insert( int index, String path )
	{
		return insert( index, split( path ) );
	}

	/**
	 * @see IConfigPath#insert( int index, String[] path )
	 */
	public IConfigPath insert( int index, String[] path )
	{
		// The index advances with each insert so the array keeps its order: inserting ["x","y"] at
		// 1 into [a,b] gives [a,x,y,b].
		for (int i = 0; i < path.length; i++)
		{
			super.add( index++, path[i] );
		}
		return this;
	}

	/**
	 * @see IConfigPath#insert( int index, IConfigPath path )
	 */
	public IConfigPath insert( int index, IConfigPath path )
	{
		addAll( index, (Collection)path );
		return this;
	}

	/**
	 * @see IConfigPath#getFirstComponent()
	 */
	public String getFirstComponent()
	{
		return (String) firstElement();
	}

	/**
	 * @see IConfigPath#getComponent(int)
	 */
	public String getComponent( int index )
	{
		return (String) get( index );
	}

	/**
	 * @see IConfigPath#setComponent(int,String)
	 */
	public void setComponent( int index, String component )
	{
		setElementAt( component, index );
	}

	/**
	 * @see IConfigPath#insertComponent(int,String)
	 */
	public void insertComponent( int index, String component )
	{
		super.insertElementAt( component, index );
	}

	/**
	 * @see IConfigPath#removeComponent(int)
	 */
	public void removeComponent ( int index )
	{
		super.removeElementAt( index );
	}

	/**
	 * @see IConfigPath#getLastComponent()
	 */
	public String getLastComponent()
	{
		return (String) lastElement();
	}

	/**
	 * @see IConfigPath#substitute(String)
	 */
	public IConfigPath substitute( String component )
	{
		// The string is split first, so "x.y" fills two placeholders.
		return substitute( split(component) );
	}

	/**
	 * @see IConfigPath#substitute(String[])
	 */
	public IConfigPath substitute( String[] components )
	{
		ConfigPathImpl res = null;
		try
		{
			// Works on a copy, so this path keeps its placeholders and can be substituted again.
			res = (ConfigPathImpl)clone();
			int j=0;
			for (int i=0; i<res.size(); i++)
			{
				if (res.getComponent( i ).equals( SUBSTITUTE ))
				{
					// Placeholders are filled left to right. Surplus components are ignored and
					// surplus placeholders stay, e.g. "a.%SUB%.%SUB%" with ["x"] gives
					// "a.x.%SUB%".
					if (j<components.length)
					{
						res.setComponent( i, components[j++] ); 
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return res; 
	}

	/**
	 * @see IConfigPath#subPath(int)
	 */
	public IConfigPath subPath( int beginIndex )
	{
		// The Collection constructor copies the sublist view, so the result does not track later
		// changes to this path.
		return new ConfigPathImpl( subList(beginIndex,size()) );
	}

	/**
	 * @see IConfigPath#subPath( int, int )
	 */
	public IConfigPath subPath( int beginIndex, int endIndex )
	{
		return new ConfigPathImpl( subList(beginIndex,endIndex) );
	}

	/**
	 * Returns a string representation of this object; useful for debugging.
	 * 
	 * @return
	 * 		A string that is stringized representation of this object.
	 */
	public String toString()
	{

		StringBuffer buffer = new StringBuffer();


		Iterator strings = iterator();

		// Components are joined with DEFAULT_SEPARATOR and no trailing separator; an empty path
		// gives "". split only reverses this when no component contains the separator or
		// surrounding spaces.
		if (strings.hasNext())
		{
			buffer.append((String)strings.next());
		}

		while (strings.hasNext())
		{
			buffer.append( DEFAULT_SEPARATOR + (String)strings.next());
		}

		return buffer.toString();
	}


	/**
	 * @see java.util.Vector#add( int, Object )
	 */
	public void add(int index, Object element)
	{
		super.add(index, validate(element));
	}

	/**
	 * @see java.util.Vector#add( Object )
	 */
	public synchronized boolean add(Object o)
	{
		return super.add(validate(o));
	}

	/**
	 * @see java.util.Vector#addAll( Collection )
	 */
	public synchronized boolean addAll(Collection c)
	{
		Iterator components = c.iterator();
		while (components.hasNext())
		{
			super.add( validate(components.next()) );
		}
		return true;
	}

	/**
	 * @see java.util.Vector#addAll( int, Collection )
	 */
	public synchronized boolean addAll(int index, Collection c)
	{
		Iterator components = c.iterator();
		while (components.hasNext())
		{
			// The index advances for the same reason as in insert, so the collection keeps its
			// order.
			super.add( index++, validate( components.next() ) );
		}
		return true;
	}

	/**
	 * @see java.util.Vector#addElement( Object )
	 */
	public synchronized void addElement(Object obj)
	{
		super.addElement( validate( obj ) );
	}

	/**
	 * @see java.util.Vector#insertElementAt( Object, int )
	 */
	public synchronized void insertElementAt(Object obj, int index)
	{
		super.insertElementAt( validate( obj ), index );
	}

	/**
	 * @see java.util.Vector#set( int, Object )
	 */
	public synchronized Object set(int index, Object element)
	{
		return super.set(index, validate(element));
	}

	/**
	 * @see java.util.Vector#setElementAt( Object, int )
	 */
	public synchronized void setElementAt(Object obj, int index)
	{
		super.setElementAt( validate( obj ), index );
	}



	// helper methods

	/**
	 * Split a path into components using the <code>DEFAULT_SEPARATOR</code>
	 * 
	 * @param path
	 * @return String[] of components from the path.
	 */
	public static final String[] split( String path )
	{
		// Consecutive separators count as one and leading or trailing ones are ignored, so "a..b."
		// gives ["a","b"] and "" gives an empty array. Tokens are trimmed afterwards, so "a. .b"
		// gives ["a","","b"]. A null path throws NullPointerException.
		StringTokenizer st = new StringTokenizer(path,new String(new char[]{DEFAULT_SEPARATOR}));
		String[] component = new String[st.countTokens()];

		int i = 0;
		while (st.hasMoreTokens())
		{
			component[i++] = st.nextToken().trim();
		}

		return component;
	}


	/**
	 * Without an element no component becomes a number and no element name is set, so "a.0" yields
	 * two String components.
	 */
	public AttributeName toAttributeName()
	{
		return toAttributeName( null );
	}


	/**
	 * Method use to convert IConfigPath to AttributeName specific for specific config element.
	 *
	 * @param element
	 */
	AttributeName toAttributeName( IConfigElement element )
	{
		AttributeName attributeName = new AttributeName();

		boolean convertToNumber = false;
		for (int i = 0; i < size(); ++i )
		{
			String component = (String)elementAt( i );

			// when the attribute named by the path up to this component is a list, the next component is an index
			boolean nextConvert = false;
			if ( element != null )
			{
				IConfigPath subPath = subPath( 0, i + 1 );
				Object value = element.getAttribute( subPath );
				if (value instanceof IAttributeList)
				{
					nextConvert = true;
				}
			}

			// A component marked as an index that does not parse as an int falls through and is
			// added as a String.
			if (convertToNumber)
			{
				try
				{
					int index = Integer.parseInt( component );
					// add index as a number to attribute name
					attributeName.setNextComponent( index );
					convertToNumber = nextConvert;
					continue;
				}
				catch (NumberFormatException e)
				{
				}
			}

			// add attribute name component as is
			attributeName.setNextComponent( component );
			convertToNumber = nextConvert;
		}

		// The element name is set after the components, and only when an element is given.
		if ( element != null )
			attributeName.setElementName( element.getName() );

		return attributeName;
	}


	/**
	 * Every overridden mutator passes through here, so only Strings are stored. Null fails the
	 * instanceof test and is rejected too.
	 */
	private Object validate( Object obj )
	{
		if (obj instanceof String)
			return obj;
		throw new IllegalArgumentException( ILL_ARG );
	}

}
