/*
 * Converts, checks and formats configuration attribute values and names for the config layer.
 * validateAttributeValue finds the attribute's description under a parent description and turns
 * the raw value into the config layer's own types: it wraps lists, sets and references, clones
 * dates and byte arrays, and turns int[] tuples into Dates. It then checks the result against that
 * description. Both date conversions share a per-thread GMT calendar, which toString also uses
 * through convertFromDate. Other helpers turn spaces into "%20" and back, enforce naming rules,
 * pack tool meta attributes into one TOOL_ATTRIBUTES string and unpack them, and render
 * transaction actions for debugging.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.MessageFormatter;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.xerces.impl.dv.util.HexBin;

/**
 * All members are static, and the only mutable state is the per-thread calendar further down.
 */
public class Util
{
	/**
	 * Map key under which combineToolMetaAttributes packs its "key=value" pairs, joined by ';',
	 * and from which splitToolMetaAttributes unpacks them.
	 */
	private static final String		MA_TOOL_ATTRIBUTES		= "TOOL_ATTRIBUTES";
	
	public static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";
	
	/**
	 * Matched against getClass().getName(), so the Xerces decimal type is recognised without
	 * importing it.
	 */
	private static final String XDECIMAL = "org.apache.xerces.impl.dv.xs.DecimalDV$XDecimal";
	
	/**
	 * Standard SAX property name used to register a lexical handler on a parser.
	 */
	public final static String LEXICAL_HANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";


	/**
	 * Only the runtime type is checked. Any non-String, null included, throws ClassCastException
	 * rather than the declared ConfigServiceException. The message gives the value and its class,
	 * or "na" for null. A String is returned unchanged.
	 */
	public static Object validateAttributeName ( Object attributeName )
		throws ConfigServiceException
	{

		if( ! (attributeName instanceof String) )
		{
			String name = (attributeName==null) ? "null" : attributeName.toString();
			String type = (attributeName==null) ? "na" : attributeName.getClass().getName();
			 
			throw new ClassCastException("Invalid Attribute Name [" +
			    name + ", " + type + "]");	
		}

		return attributeName;	
	}
	
	public static Object validateAttributeValue ( IConfigPath attributeName, Object attributeValue, IConfigServer configServer, IAttributeDescription parentAttrDesc)
	throws ConfigAttributeException
	{
		return validateAttributeValue(attributeName, attributeValue, configServer, parentAttrDesc, true);
	}	

	/**
	 * Callers must keep the returned object, because it may be a normalized copy or wrapper rather
	 * than the argument. filterDefaults is only passed on when an IAttributeSet is wrapped. With
	 * no parentAttrDesc, or when the last path component is "_MF_SYSTEM_ATTRIBUTES", no
	 * description is looked up and only the type conversion runs.
	 */
	public static Object validateAttributeValue ( IConfigPath attributeName, Object attributeValue, IConfigServer configServer, IAttributeDescription parentAttrDesc, boolean filterDefaults)
		throws ConfigAttributeException
	{
		IAttributeDescription attrDesc = null;
	
		Object tmp = null;
		
		// A description of named attributes is searched by the last path component. Lists and
		// unenumerated maps share one entry description for all their entries.
		if( parentAttrDesc != null &&
				!attributeName.getLastComponent().equals("_MF_SYSTEM_ATTRIBUTES") )
		{
			if(	parentAttrDesc.getType() != IAttributeList.class &&
			    parentAttrDesc.getProperty("mx.config.unenumMap") == null) 
			{
						
				attrDesc = parentAttrDesc.getAttributeDescription(attributeName.getLastComponent());
                
                // An unknown name under a named-attribute description is refused even before the
                // value is checked for null.
                if (attrDesc == null)
                {
                    throw new ConfigAttributeException(
                            attributeName,
                            "config-attr-not-defined");
                }
			}
			else
			{
				Set names = parentAttrDesc.getAttributeDescriptionNames();
				if(names.isEmpty())
				{
					throw new ConfigAttributeException(
							attributeName,
							"config-attr-desc-invalid",
							new ConfigTypeException("no-entry-in-list-desc"));
				}
				// Several entry descriptions are allowed with a warning on stderr, and the one
				// used is whichever the set's iterator yields first.
				if(names.size()>1)
				{
					System.err.println(MessageFormatter.formatMessage("com.bradetec.mx.config.ConfigTypeErrors","multi-entry-in-list-desc", new Object[]{attributeName.toString()}));				
				}

				String entryDescName = (String)names.iterator().next();
				attrDesc = parentAttrDesc.getAttributeDescription(entryDescName);
			}
		}

		if( attributeValue == null )
		{
			throw new ConfigAttributeException(
				attributeName,
				"config-attr-val-is-null");
		}


        
		// The branches below are tried in order and the first match wins. So a value that is a
		// common-layer IAttributeList is always wrapped and never cloned by the later branches.
		if( attributeValue instanceof Boolean    ||
			attributeValue instanceof Integer    ||
			attributeValue instanceof Long       ||
			attributeValue instanceof BigDecimal )
		{
			// Validated below if a description is given
		}
		else
		{
			// Xerces-J may supply its internal XDecimal type, recognised by class name only
		    if (attributeValue.getClass().getName().equals (XDECIMAL))
		    { 
			    // The value is rebuilt from its text so that the fixed-value checks and validation
			    // below see a standard BigDecimal.
			    attributeValue = new BigDecimal (attributeValue.toString ());
		    }
		    else
		        
			if( attributeValue instanceof String  )
			{
				// Validated below if a description is given
			}
			else
			if( attributeValue instanceof Date )
			{
				// Dates and byte arrays are mutable, so clones keep the stored value apart from
				// the caller's object.
				attributeValue = ((Date)attributeValue).clone();
			}
			else
			if( attributeValue.getClass().equals(byte[].class) )
			{
				attributeValue = ((byte[])attributeValue).clone();
			}
			else
			if( attributeValue.getClass().equals(int[].class) )
			{
				// The array is read as the eight-field tuple that convertFromDate produces. A
				// shorter array throws ClassCastException there.
				attributeValue = convertToDate((int[]) attributeValue);
			}
			else
			if( attributeValue instanceof com.bradetec.mf.common.config.IAttributeList  )
			{
				// The wrapper gets the resolved description, which is null when no parent
				// description was given. The cast requires configServer to be a ConfigServer.
				attributeValue = new AttributeListImpl ((com.bradetec.mf.common.config.IAttributeList)attributeValue, attrDesc, (ConfigServer)configServer);
			}
			else
			if( attributeValue instanceof IAttributeSet  )
			{
				attributeValue = new AttributeMapImpl ((IAttributeSet)attributeValue, attrDesc, (ConfigServer)configServer, filterDefaults);
			}
			else
			if( attributeValue instanceof IConfigElement  )
			{
				attributeValue = new ConfigReference ((IConfigElement)attributeValue);
			}
			else
			if( attributeValue instanceof IAttributeMap  )
			{
				attributeValue = ((IAttributeMap)attributeValue).clone();
			}
			else
			if( attributeValue instanceof IAttributeList  )
			{
				attributeValue = ((IAttributeList)attributeValue).clone();
			}
			else
			if( attributeValue instanceof Reference  )
			{
				// The "DELETED:" and "/NO_STORAGE:" prefixes are stripped from the element name
				// before the reference is wrapped.
				attributeValue = new ConfigReference(filterReferenceStrings(((Reference)attributeValue).getElementName()), configServer);
			}
			else
				if( attributeValue instanceof AttributeMapImpl.RemovedAttribute )
				{
					
				}
			else
			{
				// Any other type, for example a Float, is refused with its value and class name.
				throw new ConfigAttributeException(
						attributeName,
						"config-attr-val-invalid-type",
						new Object[]
						{
							attributeValue,
							attributeValue.getClass().getName(),
						});
			}	
		}


		//
		//if there's an attrDescription available then let's do other checks
		//
		if((attrDesc!=null) && (!attributeValue.getClass().equals(AttributeMapImpl.RemovedAttribute.class)))
		{
			
			//
			// For validation we need the attr description.
			//
			
			// Check "fixed" first.
			tmp = attrDesc.getProperty("mx.config.fixed");
            
			// A "mx.config.fixed" property pins the value. Through areEqual the fixed value must
			// be an instance of the value's class, so an Integer 5 against a fixed Long 5 fails.
			if( tmp != null  &&
				! areEqual(attributeValue, tmp) )
			{
				throw new ConfigAttributeException(
					attributeName,
					"config-attr-val-no-match-fixed",
					new Object[]
					{
						attributeValue,
						tmp,
					});
			}

                    
			//
			//here we verify the map/list type or validate the value against its description
			//
			if( attributeValue instanceof IAttributeMap )
			{
				// Maps and lists are matched only by the identity of their description object. A
				// wrapper built from a different but equal description is refused, while one
				// wrapped above with attrDesc passes.
				if( ((AttributeMapImpl)attributeValue).m_attrDescription != attrDesc )
				{
					// Attribute Description should be the same object or wrong type
					throw new ConfigAttributeException(
						attributeName,
						"config-attr-val-incorrect-map-type");
				}
			}
			else
			if( attributeValue instanceof IAttributeList )
			{
				if( ((AttributeListImpl)attributeValue).m_attrDescription != attrDesc )
				{
					// Attribute Description should be the same object or wrong type
					throw new ConfigAttributeException(
						attributeName,
						"config-attr-val-incorrect-list-type");
				}
			}
			else
			{
				try
				{
					// Scalar values are handed to the description's own validation, and its
					// failures are reported below under this attribute's path.
					attrDesc.validate(attributeValue);
				}
				catch(ConfigTypeException ce)
				{
					throw new ConfigAttributeException(
							attributeName,
							"config-attr-val-failed-validation",
							new Object[]
							{
								attributeValue,
							},
							ce);
				}
				catch(ConfigAttributeException ace)
				{					
					// The existing exception is rethrown after this attribute's path is set on it.
					ace.setAttributeName(attributeName);
					throw ace;
				}
				catch(ConfigServiceException ce)
				{
					throw new ConfigAttributeException(
							attributeName,
							"config-attr-val-failed-validation",
							new Object[]
							{
								attributeValue,
							},
							ce);
				}
			}
		}
        

		return attributeValue;
	}

	public static Object validateAttributeDescriptionName ( Object descriptionName )
	  throws ConfigServiceException
	{
	    // Description names follow the same rule as attribute names: only Strings are accepted.
	    return validateAttributeName(descriptionName);
	}

	public static Object validateAttributeDescriptionValue ( Object descriptionValue )
	  throws ConfigServiceException
	{
	    if( descriptionValue instanceof IAttributeDescription )
	    {
	    	// Any IAttributeDescription is cast to AttributeDescriptionImpl and cloned. Every
	    	// other value, null included, throws ClassCastException.
	    	return ((AttributeDescriptionImpl)descriptionValue).clone();
	    }
		
		throw new ClassCastException("Invalid Attribute Description Value");
	}

	/**
	 * Filter out reserved strings in a reference name:
	 * - "DELETED:"
	 * - "/NO_STORAGE:"
	 * 
	 * @param elementPath
	 */
	public static
	String
	filterReferenceStrings (
		String elementPath
		)
	{
		// Prefixes are stripped in this order. "DELETED:/NO_STORAGE:/a" becomes "/a", but
		// "/NO_STORAGE:DELETED:/a" only loses its first prefix and becomes "DELETED:/a".
		if ( elementPath.startsWith( "DELETED:" ) )
		{
			elementPath = elementPath.substring( "DELETED:".length() );
		}
		if ( elementPath.startsWith( "/NO_STORAGE:" ) )
		{
			elementPath = elementPath.substring( "/NO_STORAGE:".length() );
		}
		
		return elementPath;
	}

	/**
	 * Only the exact sequence "%20" is decoded, and other percent escapes stay as text. Example:
	 * "a%20b%2x" gives "a b%2x".
	 */
	public static String url2Name(String elementURL)
	{
        StringBuffer newName = new StringBuffer();
        
        int x   = 0;
        int idx = 0;
        
        while((idx = elementURL.indexOf("%20",x)) != -1)
        {
            newName.append(elementURL.substring(x,idx));
            newName.append(" ");
            
            // The cursor skips all three characters of the match, so "%20%20" gives two spaces.
            x = idx + 3;
        }
                
        newName.append(elementURL.substring(x));
        
 		return newName.toString();
	}

	/**
	 * Each space becomes "%20", and i jumps past the two inserted characters so they are not
	 * scanned again. Example: "a b" gives "a%20b".
	 */
	public static String name2Url(String name)
	{
		StringBuffer ret = new StringBuffer(name);		
		for(int i=0; i<ret.length(); i++)
		{
			if(ret.charAt(i)==' ') { ret.replace(i,i+1,"%20"); i+=2; }
		}
		return ret.toString();
	}
	
	/**
	 * One calendar per thread, because both date conversions reuse and reset a single
	 * GregorianCalendar instead of creating one per call. It is in GMT from the start, so the
	 * conversions do not depend on the local zone.
	 */
	private static final ThreadLocal<GregorianCalendar>CALENDER_THREAD_LOCAL = new ThreadLocal<GregorianCalendar>()
		{
			protected GregorianCalendar initialValue()
			{
				return new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			}
		};

	/**
	 * The array holds year, month 1 to 12, day, hour, minute, second and millisecond. Index 7 is a
	 * zone marker that must exist but is not read, and the fields are taken as GMT.
	 */
	public static Date convertToDate(int[] dateTime) {
		if (dateTime.length >= 8) 
		{
			GregorianCalendar cal = CALENDER_THREAD_LOCAL.get();
			// clear() drops every field left over from the last use of this thread's calendar,
			// including milliseconds, which set() does not touch.
			cal.clear();
			cal.set(dateTime[0], dateTime[1] - 1, dateTime[2], dateTime[3], dateTime[4], dateTime[5]);
			// Milliseconds are added rather than set, so 1500 carries one second over and leaves
			// 500 ms.
			cal.add(GregorianCalendar.MILLISECOND, dateTime[6]);			
			// The calendar is already in GMT (see CALENDER_THREAD_LOCAL), so the fields above are
			// GMT fields, as convertFromDate reads them.
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			return cal.getTime();
		}

		// Arrays with fewer than eight elements are refused, and the message gives only the class
		// name.
		throw new ClassCastException("Invalid Attribute Value: " + dateTime.getClass().getName());
	}


	/**
	 * Reads the instant back into GMT fields from the shared calendar. The month is shifted back
	 * to 1 to 12 and index 7 always holds 'Z', so convertToDate accepts the result.
	 */
	public static int[] convertFromDate(Date date) 
	{
		int[] result = new int[8];
		GregorianCalendar cal = CALENDER_THREAD_LOCAL.get();
		// setTime replaces the whole instant, so no clear() is needed here, unlike in
		// convertToDate.
		cal.setTime(date);
		result[0] = cal.get(GregorianCalendar.YEAR);
		result[1] = cal.get(GregorianCalendar.MONTH) + 1;
		result[2] = cal.get(GregorianCalendar.DAY_OF_MONTH);
		result[3] = cal.get(GregorianCalendar.HOUR_OF_DAY);
		result[4] = cal.get(GregorianCalendar.MINUTE);
		result[5] = cal.get(GregorianCalendar.SECOND);
		result[6] = cal.get(GregorianCalendar.MILLISECOND);
		result[7] = 'Z';
		return result;
	}


	/**
	 * Null on either side gives false, even null against null. The type test runs one way only:
	 * attribute2 must be an instance of attribute1's class, so Integer 1 against Long 1 is false.
	 * Byte arrays compare by content and References by element name.
	 */
	public static boolean areEqual(Object attribute1, Object attribute2) 
	{
		if( attribute1 != null && attribute2 != null)
		{
			boolean ret = attribute1.getClass().isInstance(attribute2);
			if( ret == false )
			{
				return false;
			}
			else
			{
				if( attribute1 instanceof byte[] )
				{
					ret = Arrays.equals( (byte[])attribute1, (byte[])attribute2);
				}
				else if( attribute1 instanceof Reference )
				{
					ret = ((Reference)attribute1).getElementName().equals(((Reference)attribute2).getElementName());
				}
			    else
				{
					ret = attribute1.equals(attribute2);
				}
			}
			return ret;
		}
		else
		{
			return false;
		}
	}



	/**
	 * Byte arrays become hex text through Xerces HexBin. Dates become GMT text of the form
	 * year-month-dayThour:minute:second.millisZ. References become their element name with spaces
	 * as "%20". Anything else is appended as is, so null gives "null".
	 */
	public static String toString(Object value) 
	{
		StringBuffer str = new StringBuffer();
		
		if (value instanceof byte[]) 
		{
			return HexBin.encode ((byte[]) value);
		}
		else
		if (value instanceof Date) 
		{
			int[] ia = convertFromDate((Date)value);
			// The number format follows the default locale. The minimum digit counts pad the year
			// to four digits, so 987 prints as "0987", and the later fields to two.
			NumberFormat fmt =  NumberFormat.getInstance();
			fmt.setMinimumIntegerDigits(4);
			fmt.setGroupingUsed(false);
			str.append(fmt.format(ia[0]));
			str.append('-');
			fmt.setMinimumIntegerDigits(2);
			str.append(fmt.format(ia[1]));
			str.append('-');
			str.append(fmt.format(ia[2]));
			str.append('T');
			str.append(fmt.format(ia[3]));
			str.append(':');
			str.append(fmt.format(ia[4]));
			str.append(':');
			str.append(fmt.format(ia[5]));
			str.append('.');
			str.append(fmt.format(ia[6]));
			str.append((char)ia[7]);
		}
		else
		if (value instanceof Reference) 
		{
			str.append(Util.name2Url(((Reference)value).getElementName()));
		}
		else 
		{
			str.append(value);
		}

		return str.toString();
	}

	/**
	 * @param name
	 * @throws ConfigServiceException
	 */
	public static void validateConfigBeanName(String name)
		throws ConfigServiceException
	{
		// Bean names must be absolute, starting with '/', before the shared character rules apply.
		// A null or empty name is refused by those rules, with their keys.
		if(name != null && name.length() > 0 && name.charAt(0) != '/')
		{
			throw new ConfigServiceException("config-bean-name-not-abs", new Object[]{name});
		}
				
		validateConfigName(name);
	}
	
	/**
	 * @param name
	 * @throws ConfigServiceException
	 */
	public static void validateConfigTypeName(String name)
		throws ConfigServiceException
		{
				
			// Type names need not start with '/'; only the shared character rules apply.
			validateConfigName(name);
		}
	
		
	/**
	 * Rules are checked in order, and the first breach throws with its own message key and the
	 * name. "$" is refused only as the first character, so "a$b" passes and "$a" fails. Backslash,
	 * "::", ".*.", ".#.", "<", ">" and "&" are refused anywhere.
	 */
	public static void validateConfigName(String name) throws ConfigServiceException
	{
		if(name == null)
		{
			throw new ConfigServiceException("config-bean-name-is-null", new Object[]{name});
		}			
		
		if(name.length() == 0)
		{
			throw new ConfigServiceException("config-bean-name-is-empty", new Object[]{name});
		}
		
		if(name.indexOf("$") == 0)
		{
			throw new ConfigServiceException("config-bean-name-contains-$", new Object[]{name});	
		}
		
		if(name.indexOf("\\") >= 0)
		{
			throw new ConfigServiceException("config-bean-name-contains-\\", new Object[]{name});	
		}
		
		if(name.indexOf("::") >= 0)
		{
			throw new ConfigServiceException("config-bean-name-contains-::", new Object[]{name});	
		}

		if(name.indexOf(".*.") >= 0)
		{
			throw new ConfigServiceException("config-bean-name-contains-.*.", new Object[]{name});	
		}

		if(name.indexOf(".#.") >= 0)
		{
			throw new ConfigServiceException("config-bean-name-contains-.#.", new Object[]{name});	
		}

		if(name.indexOf("<") >= 0)
		{
			throw new ConfigServiceException("config-bean-name-contains-<", new Object[]{name});	
		}

		if(name.indexOf(">") >= 0)
		{
			throw new ConfigServiceException("config-bean-name-contains->", new Object[]{name});	
		}

		if(name.indexOf("&") >= 0)
		{
			throw new ConfigServiceException("config-bean-name-contains-&", new Object[]{name});	
		}
	}
	
	// Utility function to detect whether the attribute to be set is the default value
	public static boolean isDefaultValue(String attributeName, Object attributeValue, IAttributeDescription parentAttrDesc)	
	{
		IAttributeDescription attrDesc = null;
		
		Object tmp = null;
				
		// With no value or no parent description there is no default to compare, so the answer is
		// false.
		if(attributeValue==null || parentAttrDesc==null) return false;
		
		if(	parentAttrDesc.getType() != IAttributeList.class &&
		    parentAttrDesc.getProperty("mx.config.unenumMap") == null) 
		{
			attrDesc = parentAttrDesc.getAttributeDescription(attributeName);
			if(attrDesc!=null)
			{
				tmp = attrDesc.getProperty("mx.config.default");
				if(tmp!=null)
				{
					// The default is compared with plain equals, so the types must agree: a
					// default Integer 0 does not match Long 0.
					return tmp.equals(attributeValue);
				}
			}
		}	
		else
		{
				Set names = parentAttrDesc.getAttributeDescriptionNames();
				// For lists and unenumerated maps a default is looked up only when exactly one
				// entry description exists. validateAttributeValue instead takes the first of
				// several.
				if(names.size()==1)
				{
					String entryDescName = (String)names.iterator().next();
					attrDesc = parentAttrDesc.getAttributeDescription(entryDescName);
					if(attrDesc!=null)
					{
						tmp = attrDesc.getProperty("mx.config.default");
						if(tmp!=null)
						{
							return tmp.equals(attributeValue);
						}
					}
				}
		}

		return false;		
	}
	
	/**
	 * A map that is already a HashMap comes back as the same object, so changes through the result
	 * reach the caller's map. Any other map is copied.
	 */
	public static final HashMap mapToHashMap(Map m)
	{
		if(m==null) return null;
		if(m instanceof HashMap) return (HashMap)m;
		return new HashMap(m);
	}
	
	// TOOL_ATTRIBUTES=a=b;c=d......
	public static HashMap splitToolMetaAttributes(HashMap m) throws ConfigServiceException
	{
		// The split works in place, and because m is already a HashMap the same instance is
		// returned.
		return mapToHashMap(splitToolMetaAttributes((Map)m));
	}
		
	// TOOL_ATTRIBUTES=a=b;c=d......
	public static Map splitToolMetaAttributes(Map m) throws ConfigServiceException
	{
		// The TOOL_ATTRIBUTES entry is removed, and each item is split at its first '='. An item
		// is added only if its key is not already in m, so explicit entries win. Example:
		// "a=b;c=d=e;f" with an existing a adds c mapped to "d=e", drops "f", and leaves a
		// unchanged.
		if(m==null) return null;		
		try
		{			
			String ma = (String)m.remove(MA_TOOL_ATTRIBUTES);
			if(ma==null)
			{
				return m;
			}
			else
			{
				StringTokenizer st = new StringTokenizer(ma, ";", false);
				while(st.hasMoreTokens())
				{
					String item = st.nextToken();
					int index = item.indexOf('=');
					
					if(index!=-1)
					{
						String key = item.substring(0, index);
						String value = item.substring(index+1);
						if(!m.containsKey(key))
						{
							m.put(key, value);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure, such as a non-String TOOL_ATTRIBUTES value or a map that cannot be
			// changed, is reported under "cs-list-failed". The entry may already have been removed
			// by then.
			throw new ConfigServiceException("cs-list-failed",ex);
		}
		return m;
	}
	
	public static HashMap combineToolMetaAttributes(HashMap m)
	{
		// The cast holds because the Map version returns a new HashMap, or null for null input.
		return (HashMap)combineToolMetaAttributes((Map)m);
	}
	
	/**
	 * The input map is not changed. Three reserved keys are copied as separate entries, and every
	 * other entry is folded into one string. Example: {_FOLDER_NAME="/f", a=1, b=2} gives
	 * {_FOLDER_NAME="/f", TOOL_ATTRIBUTES="a=1;b=2"}, with the pairs in the map's iteration order.
	 * All keys must be Strings.
	 */
	public static Map combineToolMetaAttributes(Map m)
	{
		if(m==null) return null;
		
		HashMap res = new HashMap(m.size()); 
		Iterator i = m.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		while(i.hasNext())
		{
			String key = (String)i.next();
			if( key.equals("_ELEMENT_IDENTITY") ||
				key.equals("_FOLDER_NAME") ||
				key.equals("_IS_COMPLEX")
			  )
			{
				res.put(key, m.get(key));
			}
			else
			{
				Object value = m.get(key);
				if(sb.length()>0) sb.append(';');
				sb.append(key).append("=").append(value);
			}							
		}
		
		// The TOOL_ATTRIBUTES entry is always present, and it is an empty string when there are no
		// other keys.
		res.put(MA_TOOL_ATTRIBUTES, sb.toString());
		
		return res;
	}
	
	/**
	 * Dump transaction to String for debugging.
	 */
	public static
	String
	txnToString (
		IDSTransaction txn
		)
	{
		// The transaction must be a DSTransaction. Each recognised action becomes one line ending
		// in "\r\n", in transaction order, and any other action type adds nothing. Element and
		// blob actions print name:version from the element's identity.
		int ii;
		ArrayList actions = ((DSTransaction)txn).getActions();
		StringBuffer buffer = new StringBuffer();

		for (ii=0; ii<actions.size(); ii++)
		{
			DSTransaction.Action action =
				(DSTransaction.Action)actions.get(ii);
			if (action instanceof DSTransaction.AttachBlob)
			{
				DSTransaction.AttachBlob attachBlob =
					(DSTransaction.AttachBlob)action;
				buffer.append("AttachBlob: " +
					"element=" + attachBlob.m_element.getIdentity().getName() + ":" +
						attachBlob.m_element.getIdentity().getVersion());
				buffer.append("\r\n");
			}
			else
			if (action instanceof DSTransaction.CreateElement)
			{
				DSTransaction.CreateElement createElement =
					(DSTransaction.CreateElement)action;
				buffer.append("CreateElement: " +
					"element=" + createElement.m_element.getIdentity().getName() + ":" +
						createElement.m_element.getIdentity().getVersion());
				buffer.append("\r\n");
			}
			else
			if (action instanceof DSTransaction.CreateElements)
			{
				DSTransaction.CreateElements createElements =
					(DSTransaction.CreateElements)action;
				int jj;
				buffer.append("CreateElements: ");
				// All elements of a batch create go on one line, each prefixed with " element=".
				IDirElement[] elements = createElements.m_elements;
				for (jj=0; jj<elements.length; jj++)
				{
					buffer.append(
						" element=" + elements[jj].getIdentity().getName() + ":" +
							elements[jj].getIdentity().getVersion());
				}
				buffer.append("\r\n");
			}
			else
			if (action instanceof DSTransaction.CreateFolder)
			{
				DSTransaction.CreateFolder createFolder =
					(DSTransaction.CreateFolder)action;
				buffer.append("CreateFolder: " +
					"folder=" + createFolder.m_folderName +
					" existingOk = " + createFolder.m_existingOk);
				buffer.append("\r\n");
			}
			else
			if (action instanceof DSTransaction.DeleteElement)
			{
				DSTransaction.DeleteElement deleteElement =
					(DSTransaction.DeleteElement)action;
				buffer.append("DeleteElement: " +
					"element=" + deleteElement.m_elementName);
				buffer.append("\r\n");
			}
			else
			if (action instanceof DSTransaction.DeleteFolder)
			{
				DSTransaction.DeleteFolder deleteFolder =
					(DSTransaction.DeleteFolder)action;
				buffer.append("DeleteFolder: " +
					"folder=" + deleteFolder.m_folderName);
				buffer.append("\r\n");
			}
			else
			if (action instanceof DSTransaction.DetachBlob)
			{
				DSTransaction.DetachBlob detachBlob =
					(DSTransaction.DetachBlob)action;
				buffer.append("DetachBlob: " +
					"element=" + detachBlob.m_delta.getIdentity().getName() + ":" +
						detachBlob.m_delta.getIdentity().getVersion());
				buffer.append("\r\n");
			}
			else
			if (action instanceof DSTransaction.Rename)
			{
				DSTransaction.Rename rename =
					(DSTransaction.Rename)action;
				buffer.append("Rename: " +
					"oldName=" + rename.m_oldName +
					" newName = " + rename.m_newName);
				buffer.append("\r\n");
			}
			else
			if (action instanceof DSTransaction.SetAttributes)
			{
				DSTransaction.SetAttributes setAttributes =
					(DSTransaction.SetAttributes)action;
				buffer.append("SetAttributes: " +
					"name=" + setAttributes.m_name +
					" : " + setAttributes.m_attributes);
				buffer.append("\r\n");
			}
			else
			if (action instanceof DSTransaction.SubclassElement)
			{
				DSTransaction.SubclassElement subclassElement =
					(DSTransaction.SubclassElement)action;
				buffer.append("SubclassElement: " +
					"newElementPath=" + subclassElement.m_newElementPath);
				buffer.append("\r\n");
			}
			else
			if (action instanceof DSTransaction.UpdateElement)
			{
				DSTransaction.UpdateElement updateElement =
					(DSTransaction.UpdateElement)action;
				buffer.append("UpdateElement: " +
					"element=" + updateElement.m_element.getIdentity().getName() + ":" +
						updateElement.m_element.getIdentity().getVersion());
				buffer.append("\r\n");
			}
		}
		return buffer.toString();
	}

	public static IConfigElement createConfigElement(IDirElement dirElement, ConfigServer configServer)
	throws ConfigServiceException
	{
		// Wraps the directory element in a config element bound to the given server.
		return new ConfigElementImpl(dirElement, configServer);
	}
	
	public static void printBasicElement(IBasicElement element)
	{
		// Writes the printer's string form to stderr.
		System.err.println(new BasicElementPrinter(element));
	}


}
