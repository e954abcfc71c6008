/*
 * Reads a jnlp document from text once, in the constructor, and keeps its properties and its jar
 * list for later queries. Each property and jar element that is a direct child of any resources
 * element is taken in document order. Each jar href is resolved against the root codebase and
 * tagged with the os attribute of its resources element. Jars are addressed by index from 0 to
 * countJars() - 1. setJarUpToDate stores the result of checking a jar against the server, and
 * until it is called that result reads as null.
 */
package pss.chess.launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JnlpParser
{
	private static final String PROPERTY_SETUP_VERSION = "setupVersion";
	private static final String PROPERTY_SETUP_URL = "setupUrl";
	
	/**
	 * Insertion order is kept, so keys come back in document order; a repeated name takes the
	 * later value but keeps its first position.
	 */
	private Map<String, String> m_properties = new LinkedHashMap<String, String>();
	private List<Jar> m_jars = new ArrayList<Jar>();
	
	// One jar of the jnlp and the result of its check
	private static class Jar
	{
		private String m_relativeUrl;
		private String m_fullUrl;
		private String m_os;
		/**
		 * Null means not checked yet; it is set together with the remote date by setJarUpToDate.
		 */
		private Boolean m_upToDate = null;
		private Long m_lastModifiedRemote = null;
	}
	
	public JnlpParser(String content)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
			// A codebase that is not an absolute URL throws here and ends as the
			// IllegalArgumentException below, as does any XML parse failure.
			URL codebase = new URL(doc.getDocumentElement().getAttribute("codebase"));
			
			// Properties and jars of every resources element, in document order
			NodeList resources = doc.getElementsByTagName("resources");
			for(int i = 0; i < resources.getLength(); i++)
			{
				Element resource = (Element)resources.item(i);
				NodeList children = resource.getChildNodes();
				for(int j = 0; j < children.getLength(); j++)
				{
					Node child = children.item(j);
					// Skips text and comment nodes such as whitespace between elements; only
					// direct children are read, so elements nested deeper are ignored.
					if(child.getNodeType() != Node.ELEMENT_NODE)
						continue;
					Element element = (Element)child;
					if(element.getTagName().equals("property"))
					{
						m_properties.put(element.getAttribute("name"), element.getAttribute("value"));
					}
					else if(element.getTagName().equals("jar"))
					{
						Jar jar = new Jar();
						jar.m_relativeUrl = element.getAttribute("href");
						jar.m_fullUrl = new URL(codebase, jar.m_relativeUrl).toString();
						jar.m_os = resource.getAttribute("os");
						m_jars.add(jar);
					}
				}
			}
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("Invalid jnlp", e);
		}
	}
	
	public Set<String> getPropertiesKeys()
	{
		return m_properties.keySet();
	}
	
	public String getProperty(String key)
	{
		return m_properties.get(key);
	}
	
	public String getPropertySetupVersion()
	{
		return m_properties.get(PROPERTY_SETUP_VERSION);
	}
	
	public String getPropertySetupUrl()
	{
		return m_properties.get(PROPERTY_SETUP_URL);
	}
	
	public int countJars()
	{
		return m_jars.size();
	}
	
	// Href of the jar as written in the jnlp
	public String getJarRelativeUrl(int i)
	{
		return m_jars.get(i).m_relativeUrl;
	}
	
	// Href of the jar as a local relative path
	public String getJarRelativePath(int i)
	{
		// For example native/y.jar becomes native\y.jar where the separator is a backslash and is
		// left as it is elsewhere.
		return m_jars.get(i).m_relativeUrl.replace("/", File.separator);
	}
	
	// Href of the jar resolved against the codebase
	public String getJarFullUrl(int i)
	{
		return m_jars.get(i).m_fullUrl;
	}
	
	// Jar without os or for the os of this machine
	public boolean isJarCompatible(int i)
	{
		// Prefix match on os.name, so an os of Windows matches Windows 11.
		return System.getProperty("os.name").startsWith(m_jars.get(i).m_os);
	}
	
	public void setJarUpToDate(int i, boolean upToDate, long lastModifiedRemote)
	{
		m_jars.get(i).m_upToDate = upToDate;
		m_jars.get(i).m_lastModifiedRemote = lastModifiedRemote;
	}
	
	public Boolean isJarUpToDate(int i)
	{
		return m_jars.get(i).m_upToDate;
	}
	
	public Long getJarLastModifiedRemoteFile(int i)
	{
		return m_jars.get(i).m_lastModifiedRemote;
	}
}
