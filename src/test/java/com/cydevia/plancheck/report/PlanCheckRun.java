/*
 * Lets each test state only the rules and the export fragment, then runs the check end to end on
 * real files in a temporary folder. write lays out the four files, check runs PlanCheck through
 * init, execute and storeFactbase for a chosen build day, and the static readers pick violation
 * and value facts out of the stored factbase XML by their property elements.
 */
package com.cydevia.plancheck.report;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes the rule configuration, general configuration, source settings and a tracker export of
 * project "p" into a folder, runs PlanCheck on them as PlanCheckMojo does, and reads the stored
 * factbase back.
 */
public class PlanCheckRun
{
	public final File dir;
	/**
	 * Defaults for every run: timepoints whose whole name matches the regex "Release .*" are
	 * releases, and these type and resolved settings apply to rules that do not set their own.
	 */
	public String general = "release-pattern=Release .*\nwork-item-resolved=false\nwork-item-type-user-story=userstory\nwork-item-type-task=task\n";
	public String rules = "";
	/**
	 * Timepoint and workitem elements placed inside the project element of the export.
	 */
	public String export = "";
	public String url = "file:///nowhere";
	public String providerMode = "xml";

	public PlanCheckRun(File aDir)
	{
		dir = aDir;
	}

	public File file(String aName)
	{
		return new File(dir, aName);
	}

	public void write() throws IOException
	{
		write("rules.properties", rules);
		write("general.properties", general);
		// The source settings point at the export file by its file URI.
		write("source.properties", "tracker-url=" + file("export.xml").toURI());
		// The project ID "p" names the stored factbase file, and hours-in-working-day turns
		// estimates in hours into days, such as 80 hours into 10.
		write("export.xml", "<project id='p' manager='Maria' url='" + url + "' hours-in-working-day='8'>"
			+ "<workitem-type id='userstory'/><workitem-type id='task'/><workitem-type id='defect'/><workitem-type id='testcase'/><workitem-type id='spike'/>"
			+ "<relation id='verifies'/><relation id='mitigated-by'/><field id='unittest'/><field id='risk'/>" + export + "</project>");
	}

	/**
	 * Run the check with the date as the build's start, and return the stored factbase.
	 */
	public Document check(String aDate) throws Exception
	{
		write();
		// Built through create, which a subclass can override to supply another PlanCheck.
		PlanCheck main = create(file("plancheck").getPath(), file("rules.properties").getPath(), file("general.properties").getPath(), file("source.properties").getPath(), providerMode);
		try
		{
			// The project is the execution root and noon of the given day is the build start;
			// init, execute and storeFactbase are called in this order.
			main.setMavenData(project(dir, true), null, new SystemStreamLog(), date(aDate));
			main.init();
			main.execute();
			main.storeFactbase();
		}
		finally
		{
			// Closes even when a step throws, and the exception still reaches the caller.
			main.close();
		}
		return factbase(aDate);
	}

	/**
	 * Create the PlanCheck that {@link #check(String)} runs.
	 */
	protected PlanCheck create(String aStorage, String aRules, String aGeneral, String aSource, String aMode)
	{
		return new PlanCheck(aStorage, aRules, aGeneral, aSource, aMode);
	}

	public Document factbase(String aDate) throws Exception
	{
		// Reads the file named for project "p" and the given day under the storage folder.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file("plancheck/plan-check-p-" + aDate + ".xml"));
	}

	public static MavenProject project(File aDir, boolean aRoot)
	{
		MavenProject res = new MavenProject();
		res.setFile(new File(aDir, "pom.xml"));
		res.setExecutionRoot(aRoot);
		return res;
	}

	/**
	 * Return noon of the yyyy-MM-dd day.
	 */
	public static Date date(String aDay) throws Exception
	{
		// Parsed in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(aDay + " 12:00");
	}

	public static String tp(String aId, String aName, String aDate)
	{
		// No closed attribute is written; a test that needs one writes the element by hand.
		return "<timepoint id='" + aId + "' name='" + aName + "' date='" + aDate + "'/>";
	}

	/**
	 * Return the violation facts of the rule.
	 */
	public static List violations(Document aFactbase, String aRule)
	{
		List res = new ArrayList();
		NodeList nodes = aFactbase.getElementsByTagName("violation");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			// Facts are matched by their "rule" property, and violation elements are searched
			// anywhere in the document.
			if (aRule.equals(property((Element) nodes.item(i), "rule")))
			{
				res.add(nodes.item(i));
			}
		}
		return res;
	}

	/**
	 * Return the property of each violation fact of the rule.
	 */
	public static List violations(Document aFactbase, String aRule, String aProperty)
	{
		List res = new ArrayList();
		for (Object violation : violations(aFactbase, aRule))
		{
			res.add(property((Element) violation, aProperty));
		}
		return res;
	}

	/**
	 * Return a property of the rule's value fact.
	 */
	public static String score(Document aFactbase, String aRule, String aProperty)
	{
		NodeList nodes = aFactbase.getElementsByTagName("value");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (aRule.equals(((Element) nodes.item(i)).getAttribute("id")))
			{
				return property((Element) nodes.item(i), aProperty);
			}
		}
		return null;
	}

	public static String property(Element aFact, String aName)
	{
		// getElementsByTagName searches all descendants and the first property with the name wins;
		// null means none matched.
		NodeList nodes = aFact.getElementsByTagName("property");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element property = (Element) nodes.item(i);
			if (aName.equals(property.getAttribute("name")))
			{
				return property.getAttribute("value");
			}
		}
		return null;
	}

	private void write(String aName, String aText) throws IOException
	{
		// Files.write with no options creates the file or replaces its content.
		Files.write(file(aName).toPath(), aText.getBytes(StandardCharsets.UTF_8));
	}
}
