package com.cydevia.qcentreinteraction.polarioninteraction;

import com.cydevia.qcentreinteraction.polarioninteraction.model.IPlan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitemRelation;
import com.cydevia.qcentreinteraction.polarioninteraction.model.impl.Plan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.impl.TimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.impl.Workitem;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads one tracker project from its XML export (a file: or http: URL), which stands in for the
 * tracker server. The export is read once, by the first call of {@link #getProjectId()} or
 * {@link #getPlan()}; the plan check asks for the project ID before any rule runs.
 */
public class CydeviaDataProvider
{
	private final String trackerUrl;

	/**
	 * The export's <code>&lt;project&gt;</code> element.
	 */
	private Element project;

	private List workitems;
	private Plan plan;

	/**
	 * @param aTrackerUrl
	 *          URL of the tracker project's export
	 */
	public CydeviaDataProvider(String aTrackerUrl)
	{
		trackerUrl = aTrackerUrl;
	}

	public String getProjectId() throws CydeviaException
	{
		getPlan();
		return project.getAttribute("id");
	}

	public String getProjectManager()
	{
		return project.getAttribute("manager");
	}

	/**
	 * Return the URL of the project's repository.
	 */
	public String getProjectUrl()
	{
		return project.getAttribute("url");
	}

	public int getHoursInWorkingDay()
	{
		return Integer.parseInt(project.getAttribute("hours-in-working-day"));
	}

	/**
	 * Return the project's plan, reading the export on the first call.
	 * 
	 * @throws CydeviaException
	 *           when the export cannot be read
	 */
	public IPlan getPlan() throws CydeviaException
	{
		if (plan == null)
		{
			read();
		}
		return plan;
	}

	public boolean containWorkitemType(String aType)
	{
		return isDeclared("workitem-type", aType);
	}

	public boolean containWorkItemRelation(String aRelation)
	{
		return isDeclared("relation", aRelation);
	}

	public boolean containUnitTestField(String aField)
	{
		return isDeclared("field", aField);
	}

	public boolean containRiskField(String aField)
	{
		return isDeclared("field", aField);
	}

	public List getWorkitemsByType(String aType)
	{
		List res = new ArrayList();
		for (Iterator iter = workitems.iterator(); iter.hasNext();)
		{
			IWorkitem wi = (IWorkitem) iter.next();
			if (aType.equals(wi.getTypeOpt().getId()))
			{
				res.add(wi);
			}
		}
		return res;
	}

	public List getTypeWorkitemsByResolution(String aType, boolean aResolved)
	{
		List res = new ArrayList();
		for (Iterator iter = getWorkitemsByType(aType).iterator(); iter.hasNext();)
		{
			IWorkitem wi = (IWorkitem) iter.next();
			if (wi.isResolved() == aResolved)
			{
				res.add(wi);
			}
		}
		return res;
	}

	/**
	 * Return the work items of type aFrom with a link in the role aRelation to a work item of type
	 * aTo.
	 */
	public List getWorkitemsWithLinks(String aFrom, String aTo, String aRelation)
	{
		List res = new ArrayList();
		for (Iterator iter = getWorkitemsByType(aFrom).iterator(); iter.hasNext();)
		{
			IWorkitem wi = (IWorkitem) iter.next();
			for (Iterator linkIter = wi.getLinkedWorkitemsDirect().iterator(); linkIter.hasNext();)
			{
				IWorkitemRelation link = (IWorkitemRelation) linkIter.next();
				if (aRelation.equals(link.getRoleOpt().getId()) && aTo.equals(link.getWorkitem().getTypeOpt().getId()))
				{
					res.add(wi);
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Return whether the export declares an element of the tag with the ID.
	 */
	private boolean isDeclared(String aTag, String aId)
	{
		NodeList nodes = project.getElementsByTagName(aTag);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (((Element) nodes.item(i)).getAttribute("id").equals(aId))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Read the export and build the plan.
	 */
	private void read() throws CydeviaException
	{
		try
		{
			InputStream in = new URL(trackerUrl).openStream();
			try
			{
				project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			}
			finally
			{
				in.close();
			}
			List timepoints = new ArrayList();
			NodeList nodes = project.getElementsByTagName("timepoint");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element tmp = (Element) nodes.item(i);
				timepoints.add(new TimePoint(tmp.getAttribute("id"), tmp.getAttribute("name"), parseDate(tmp.getAttribute("date")), Boolean.valueOf(tmp.getAttribute("closed")).booleanValue()));
			}
			Collections.sort(timepoints, new Comparator()
			{
				public int compare(Object aFirst, Object aSecond)
				{
					return ((TimePoint) aFirst).getDate().compareTo(((TimePoint) aSecond).getDate());
				}
			});
			Map byId = new LinkedHashMap();
			nodes = project.getElementsByTagName("workitem");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element wi = (Element) nodes.item(i);
				byId.put(wi.getAttribute("id"), readWorkitem(wi));
			}
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element wi = (Element) nodes.item(i);
				NodeList links = wi.getElementsByTagName("link");
				for (int j = 0; j < links.getLength(); j++)
				{
					Element link = (Element) links.item(j);
					((Workitem) byId.get(wi.getAttribute("id"))).addLink(link.getAttribute("role"), (IWorkitem) byId.get(link.getAttribute("workitem")));
				}
			}
			workitems = new ArrayList(byId.values());
			plan = new Plan(timepoints, workitems);
		}
		catch (Exception e)
		{
			throw new CydeviaException(e);
		}
	}

	/**
	 * Return the work item of a <code>&lt;workitem&gt;</code> element, without its links.
	 */
	private static Workitem readWorkitem(Element aWorkitem) throws ParseException
	{
		Map values = new HashMap();
		NodeList nodes = aWorkitem.getElementsByTagName("value");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element value = (Element) nodes.item(i);
			values.put(value.getAttribute("field"), value.getAttribute("value"));
		}
		String timepoint = aWorkitem.getAttribute("timepoint");
		String estimate = aWorkitem.getAttribute("estimate");
		String assignees = aWorkitem.getAttribute("assignees").trim();
		return new Workitem(aWorkitem.getAttribute("id"), aWorkitem.getAttribute("type"), timepoint.length() == 0 ? null : timepoint,
			Boolean.valueOf(aWorkitem.getAttribute("resolved")).booleanValue(), parseDate(aWorkitem.getAttribute("due")), parseDate(aWorkitem.getAttribute("end")),
			estimate.length() == 0 ? 0.0d : Double.parseDouble(estimate), assignees.length() == 0 ? new ArrayList() : Arrays.asList(assignees.split("\\s*,\\s*")), values);
	}

	/**
	 * Return the yyyy-MM-dd date, or null for an empty value.
	 */
	private static Date parseDate(String aValue) throws ParseException
	{
		return aValue.length() == 0 ? null : new SimpleDateFormat("yyyy-MM-dd").parse(aValue);
	}
}
