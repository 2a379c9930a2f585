/*
 * Checks that a coding guidelines file exists in the project's repository. The rule joins the
 * project URL with the configured "coding-file-path" parameter and asks the SVN data provider
 * whether that resource exists. If the resource is missing, it adds one violation fact.
 * doStoreScoreData writes the resulting flag as score data, so it reports false unless
 * doExecuteRule ran first and found the file.
 */
package com.cydevia.plancheck.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.provider.FactoryProvider;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.BaseViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;

import java.util.Date;

public class CodingGuidelines
	extends BasePlanCheck
{
	protected static final String PARAMETER_CODING_FILE_PATH = "coding-file-path";
	
	protected static final String PROPERTY_CODING_URL = "file coding url";
	protected static final String PROPERTY_IS_CODE_GUIDE_LINES_EXIST = "isGuidelinesExist";
	
	
	protected boolean isCodeGuideLinesExist;
	
	/**
	 * The constructor for the {@link CodingGuidelines} object. Initiate basic info, set the rule ID.
	 * 
	 * @param id
	 *          the ID of rule
	 */
	public CodingGuidelines(String id)
	{
		instanceID = id;
	}

	@Override
	protected void doExecuteRule() throws QCentreException
	{
		try
		{
			String codingFilePath = configurationHelper.getConfigurationParameterValue(PARAMETER_CODING_FILE_PATH);
			String projectUrl = dataProvider.getProjectUrl();
			projectUrl = Utils.normalizePath(projectUrl);
			codingFilePath = Utils.normalizePath(codingFilePath);
			// Both parts are normalized first and then joined with one slash. For example, a
			// project URL "svn/proj" and a parameter "doc/guide.txt" give
			// "svn/proj/doc/guide.txt".
			String codingUrl = new StringBuffer().append(projectUrl).append("/").append(codingFilePath).toString();

			// The field is assigned before the branch, so the score stored later reflects this
			// check.
			isCodeGuideLinesExist = FactoryProvider.getDataProviderFactory().getSVNDataProvider().checkResourceExistence(codingUrl);
			if(!isCodeGuideLinesExist)
			{
				createViolation(codingUrl);
			}
		}
		catch (Exception e)
		{
			// Any failure, from the parameter lookup, the URL building or the existence query,
			// surfaces as a QCentreException.
			throw new QCentreException(e);
		}
	}

	/**
	 * Check whether the Tracker items exist. To do nothing is mean to exist in thi rule type.
	 */
	protected boolean checkCydeviaItemsExistence() throws QCentreException
	{
		return true;
	}
	
	protected void scoreExistenceData(IValueFactElement fact)
	{
		// do nothing, as no need for existence score
	}
	
	@Override
	protected void doStoreScoreData(IValueFactElement fact)
	{
		fact.setProperty(PROPERTY_IS_CODE_GUIDE_LINES_EXIST, String.valueOf(isCodeGuideLinesExist));
	}

	protected void createViolation(String aCodingUrl)
	{
		String author = dataProvider.getProjectManager();
		// The violation ID is the bare rule ID, with no per-item suffix, so a run produces at most
		// one violation.
		String id = ruleID;
		Date date = Environment.getInstance().getCurrentDate();
		IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(), getViolationType(), Utils.getStrDate(date), ruleFactbase.getRootElement());
		BaseViolationFact fact = new BaseViolationFact(factElement, ruleID, author);
		// Records the exact URL that was checked, so the violation shows where the file was
		// expected.
		fact.setProperty(PROPERTY_CODING_URL, aCodingUrl);
	}
}
