/*
 * Part of the stand-in for the framework's local directory service, which cannot be had.
 * Written from the callers in this project.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeList;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.DirElement;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The XML format of directory exports, imports and boot files:
 * <pre>
 * &lt;directory domain="Domain1"&gt;
 *   &lt;folder name="/a"&gt; [meta] &lt;/folder&gt;
 *   &lt;element name="/a/e" type="T" releaseVersion="1.0" version="2" created="millis"
 *            [template="true"] [superElement="/a/tmpl"]&gt;
 *     [&lt;meta&gt; named values &lt;/meta&gt;]
 *     &lt;attributes&gt; named values, &lt;deleted name="X"/&gt; &lt;/attributes&gt;
 *     [&lt;blob&gt;base64&lt;/blob&gt;]
 *   &lt;/element&gt;
 * &lt;/directory&gt;
 * </pre>
 * Values: &lt;string&gt;, &lt;integer&gt;, &lt;long&gt;, &lt;decimal&gt;, &lt;boolean&gt;,
 * &lt;date&gt; (milliseconds), &lt;bytes&gt; (base64), &lt;reference&gt; (element name),
 * &lt;set&gt; (named values and &lt;deleted&gt;) and &lt;list&gt; (unnamed values). Inside sets,
 * attributes and meta every value has a name attribute. An instance element holds only its own
 * values and the template names it deleted.
 */
public final class DirectoryXml
{
	/** One folder or element. */
	public static final class Item
	{
		/** Folder path, or null for an element. */
		public final String m_folder;
		/** Element in raw form, or null for a folder. */
		public final DirElement m_element;
		public final HashMap m_meta;
		/** Blob of an element, or null. */
		public final byte[] m_blob;

		public Item(String folder, HashMap meta)
		{
			this(folder, null, meta, null);
		}

		public Item(DirElement element, HashMap meta, byte[] blob)
		{
			this(null, element, meta, blob);
		}

		private Item(String folder, DirElement element, HashMap meta, byte[] blob)
		{
			m_folder = folder;
			m_element = element;
			m_meta = (meta == null) ? new HashMap() : meta;
			m_blob = blob;
		}
	}

	private DirectoryXml()
	{
	}

	/** Writes the items as one document. */
	public static String write(String domain, List<Item> items) throws DirectoryServiceException
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("directory");
			if (domain != null)
			{
				root.setAttribute("domain", domain);
			}
			doc.appendChild(root);
			for (Item item : items)
			{
				Element x;
				if (item.m_folder != null)
				{
					x = doc.createElement("folder");
					x.setAttribute("name", item.m_folder);
				}
				else
				{
					x = doc.createElement("element");
					IElementIdentity id = item.m_element.getIdentity();
					setOptional(x, "name", id.getName());
					setOptional(x, "type", id.getType());
					setOptional(x, "releaseVersion", id.getReleaseVersion());
					x.setAttribute("version", String.valueOf(id.getVersion()));
					x.setAttribute("created", String.valueOf(id.getCreationTimestamp()));
					if (item.m_element.isTemplate())
					{
						x.setAttribute("template", "true");
					}
					setOptional(x, "superElement", item.m_element.getSuperElementName());
				}
				root.appendChild(x);
				if (!item.m_meta.isEmpty())
				{
					Element meta = doc.createElement("meta");
					for (Map.Entry<String, Object> e : new TreeMap<String, Object>(item.m_meta).entrySet())
					{
						// Meta values of other types are written as their text.
						Object v = e.getValue();
						if (v != null)
						{
							writeValue(doc, meta, e.getKey(), (tagOf(v) != null) ? v : v.toString());
						}
					}
					x.appendChild(meta);
				}
				if (item.m_element != null)
				{
					Element attributes = doc.createElement("attributes");
					fillSet(doc, attributes, (AttributeSet)item.m_element.getAttributes());
					x.appendChild(attributes);
					if (item.m_blob != null)
					{
						Element blob = doc.createElement("blob");
						blob.setTextContent(Base64.getEncoder().encodeToString(item.m_blob));
						x.appendChild(blob);
					}
				}
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		}
		catch (DirectoryServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new DirectoryServiceException("Cannot write XML: " + e, e);
		}
	}

	/** Reads the folders and elements of a document, in document order. */
	public static List<Item> read(InputSource in) throws DirectoryServiceException
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			List<Item> res = new ArrayList<Item>();
			for (Element x : children(doc.getDocumentElement()))
			{
				HashMap meta = new HashMap();
				Element metaX = child(x, "meta");
				if (metaX != null)
				{
					for (Element v : children(metaX))
					{
						meta.put(name(v), readValue(v));
					}
				}
				if (x.getTagName().equals("folder"))
				{
					res.add(new Item(name(x), meta));
				}
				else if (x.getTagName().equals("element"))
				{
					ElementIdentity id = new ElementIdentity(name(x), optional(x, "type"), optional(x, "releaseVersion"),
						x.hasAttribute("version") ? Long.parseLong(x.getAttribute("version")) : 0,
						x.hasAttribute("created") ? Long.parseLong(x.getAttribute("created")) : 0);
					Element attributes = child(x, "attributes");
					AttributeSet set = (attributes == null) ? new AttributeSet() : readSet(attributes);
					DirElement element = new DirElement(id, set, optional(x, "superElement"), "true".equals(x.getAttribute("template")));
					Element blob = child(x, "blob");
					res.add(new Item(element, meta, (blob == null) ? null : Base64.getMimeDecoder().decode(blob.getTextContent())));
				}
				else
				{
					throw new DirectoryServiceException("Unknown XML element <" + x.getTagName() + ">");
				}
			}
			return res;
		}
		catch (DirectoryServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new DirectoryServiceException("Cannot read XML: " + e, e);
		}
	}

	private static void fillSet(Document doc, Element x, AttributeSet set) throws DirectoryServiceException
	{
		for (String n : set.getNames())
		{
			writeValue(doc, x, n, set.getAttribute(n));
		}
		for (String n : set.getDeletedAttributesInThisSubclassed())
		{
			Element deleted = doc.createElement("deleted");
			deleted.setAttribute("name", n);
			x.appendChild(deleted);
		}
	}

	private static void writeValue(Document doc, Element parent, String name, Object v) throws DirectoryServiceException
	{
		Element x;
		if (v instanceof AttributeSet)
		{
			x = doc.createElement("set");
			fillSet(doc, x, (AttributeSet)v);
		}
		else if (v instanceof AttributeList)
		{
			x = doc.createElement("list");
			AttributeList list = (AttributeList)v;
			for (int i = 0; i < list.getCount(); i++)
			{
				writeValue(doc, x, null, list.getItem(i));
			}
		}
		else
		{
			String tag = (v == null) ? null : tagOf(v);
			if (tag == null)
			{
				throw new DirectoryServiceException("Cannot write a value of " + ((v == null) ? "null" : v.getClass().getName()) + " as XML");
			}
			x = doc.createElement(tag);
			x.setTextContent(textOf(v));
		}
		if (name != null)
		{
			x.setAttribute("name", name);
		}
		parent.appendChild(x);
	}

	/** Tag of a simple value, or null when the type is not supported. */
	private static String tagOf(Object v)
	{
		String[] tags = { "string", "integer", "long", "decimal", "boolean", "date", "bytes", "reference" };
		Class[] types = { String.class, Integer.class, Long.class, BigDecimal.class, Boolean.class, Date.class, byte[].class, Reference.class };
		for (int i = 0; i < types.length; i++)
		{
			if (types[i].isInstance(v))
			{
				return tags[i];
			}
		}
		return null;
	}

	private static String textOf(Object v)
	{
		if (v instanceof Date)
		{
			return String.valueOf(((Date)v).getTime());
		}
		if (v instanceof byte[])
		{
			return Base64.getEncoder().encodeToString((byte[])v);
		}
		if (v instanceof Reference)
		{
			return ((Reference)v).getElementName();
		}
		return v.toString();
	}

	private static AttributeSet readSet(Element x) throws Exception
	{
		AttributeSet set = new AttributeSet();
		for (Element v : children(x))
		{
			if (v.getTagName().equals("deleted"))
			{
				set.addDeleted(name(v));
			}
			else
			{
				set.put(name(v), readValue(v));
			}
		}
		return set;
	}

	private static Object readValue(Element x) throws Exception
	{
		String tag = x.getTagName();
		String text = x.getTextContent();
		switch (tag)
		{
			case "set":
				return readSet(x);
			case "list":
				AttributeList list = new AttributeList();
				for (Element item : children(x))
				{
					list.addItem(readValue(item));
				}
				return list;
			case "string":
				return text;
			case "integer":
				return Integer.valueOf(text.trim());
			case "long":
				return Long.valueOf(text.trim());
			case "decimal":
				return new BigDecimal(text.trim());
			case "boolean":
				return Boolean.valueOf(text.trim());
			case "date":
				return new Date(Long.parseLong(text.trim()));
			case "bytes":
				return Base64.getMimeDecoder().decode(text);
			case "reference":
				return new Reference(text);
			default:
				throw new DirectoryServiceException("Unknown XML value <" + tag + ">");
		}
	}

	private static List<Element> children(Element x)
	{
		List<Element> res = new ArrayList<Element>();
		NodeList nodes = x.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				res.add((Element)nodes.item(i));
			}
		}
		return res;
	}

	private static Element child(Element x, String tag)
	{
		for (Element c : children(x))
		{
			if (c.getTagName().equals(tag))
			{
				return c;
			}
		}
		return null;
	}

	private static String name(Element x) throws DirectoryServiceException
	{
		if (!x.hasAttribute("name"))
		{
			throw new DirectoryServiceException("XML element <" + x.getTagName() + "> has no name attribute");
		}
		return x.getAttribute("name");
	}

	private static String optional(Element x, String attribute)
	{
		return x.hasAttribute(attribute) ? x.getAttribute(attribute) : null;
	}

	private static void setOptional(Element x, String attribute, String value)
	{
		if (value != null)
		{
			x.setAttribute(attribute, value);
		}
	}
}
