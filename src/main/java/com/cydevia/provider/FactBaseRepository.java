/*
 * Serialises a factbase's whole DOM document to an indented XML file in one folder, naming the
 * file from the root's type, project and tag attributes.
 */
package com.cydevia.provider;

import com.cydevia.qcentre.factbase.IFactBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Stores factbases as XML files in the temporary storage folder.
 */
public class FactBaseRepository
{
	private final File folder;

	public FactBaseRepository(String aFolder)
	{
		folder = new File(aFolder);
	}

	/**
	 * Write the factbase to <code>&lt;type&gt;-&lt;project&gt;-&lt;tag&gt;.xml</code>, creating the
	 * folder if missing. Nothing reads the two flags.
	 */
	public void storeFactBase(IFactBase aFactBase, boolean aFirstFlag, boolean aSecondFlag) throws Exception
	{
		Element root = aFactBase.getRootElement();
		// mkdirs just returns false when the folder exists, so repeated stores go on to write.
		folder.mkdirs();
		// Type plan, project P1 and tag T give plan-P1-T.xml; storing the same attributes again
		// overwrites it.
		File file = new File(folder, root.getAttribute("type") + "-" + root.getAttribute("project") + "-" + root.getAttribute("tag") + ".xml");
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		OutputStream out = new FileOutputStream(file);
		try
		{
			transformer.transform(new DOMSource(root.getOwnerDocument()), new StreamResult(out));
		}
		finally
		{
			// Closing in finally releases the file even when the transform throws.
			out.close();
		}
	}
}
