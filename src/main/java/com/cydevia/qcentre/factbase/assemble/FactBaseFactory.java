package com.cydevia.qcentre.factbase.assemble;

import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates factbases and their facts. A factbase is the document
 * <code>&lt;factbase type= project= tag=&gt;</code> holding <code>&lt;value id= provider=&gt;</code>
 * and <code>&lt;violation id= provider= type= date=&gt;</code> facts, each property a child
 * <code>&lt;property name= value=/&gt;</code>.
 */
public class FactBaseFactory
{
	private static final FactBaseFactory INSTANCE = new FactBaseFactory();

	protected FactBaseFactory()
	{
	}

	public static FactBaseFactory getInstance()
	{
		return INSTANCE;
	}

	public IFactBase createFactBase(String aType, String aProjectId, String aTag) throws ParserConfigurationException
	{
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		final Element root = document.createElement("factbase");
		root.setAttribute("type", aType);
		root.setAttribute("project", aProjectId);
		root.setAttribute("tag", aTag);
		document.appendChild(root);
		return new IFactBase()
		{
			public Element getRootElement()
			{
				return root;
			}
		};
	}

	/**
	 * Add a value fact, which holds a rule's scores, under the parent.
	 */
	public IValueFactElement createValueFactElement(String aId, String aProvider, Element aParent)
	{
		return new FactElement("value", aId, aProvider, aParent);
	}

	/**
	 * Add a violation fact under the parent.
	 */
	public IViolationFactElement createViolationFactElement(String aId, String aProvider, String aType, String aDate, Element aParent)
	{
		FactElement res = new FactElement("violation", aId, aProvider, aParent);
		res.element.setAttribute("type", aType);
		res.element.setAttribute("date", aDate);
		return res;
	}

	/**
	 * A fact element of the document.
	 */
	private static class FactElement
		implements IViolationFactElement
	{
		private final Element element;

		FactElement(String aTag, String aId, String aProvider, Element aParent)
		{
			element = aParent.getOwnerDocument().createElement(aTag);
			element.setAttribute("id", aId);
			element.setAttribute("provider", aProvider);
			aParent.appendChild(element);
		}

		public void setProperty(String aName, String aValue)
		{
			Element property = element.getOwnerDocument().createElement("property");
			property.setAttribute("name", aName);
			property.setAttribute("value", aValue);
			element.appendChild(property);
		}
	}
}
