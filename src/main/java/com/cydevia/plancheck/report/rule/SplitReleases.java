package com.cydevia.plancheck.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.BaseViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IPlan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IRelease;

import java.util.Date;
import java.util.List;

/**
 * Declaration of class which checks whether the current release
 * is split into iterations
 */
public class SplitReleases extends BasePlanCheck
{
	protected static final String PROPERTY_IS_CURRENT_RELEASE_EXIST="isCurrentReleaseExist";
	protected static final String PROPERTY_ITERATION_NUMBER="iterations";
	
	protected boolean isCurrentReleaseExist;
	protected int iterationNumber;
	
	/**
	 * Constructor for the class
	 * 
	 * @param id rule id
	 */
	public SplitReleases(String id)
	{
		instanceID=id;
	}

	/**
	 * Does rule execution
	 * 
	 * @throws QCentreException if something goes wrong
	 */
	protected void doExecuteRule() throws QCentreException
	{
		// Only CydeviaException is wrapped into QCentreException; other exceptions pass through
		// unchanged.
		try
		{
			IPlan plan=dataProvider.getPlan();
			// With no current release nothing is checked, and iterationNumber keeps its earlier
			// value, zero on a fresh instance.
			String author=dataProvider.getProjectManager();
			IRelease currentRelease=plan.getCurrentRelease(Environment.getInstance().getCurrentDate(),configurationHelper.getReleasePattern());
			if (currentRelease!=null)
			{
				isCurrentReleaseExist=true;
				checkIterationsCount(currentRelease,author);
			}
			else
			{
				isCurrentReleaseExist=false;
			}
		}
		catch(CydeviaException pe)
		{
			throw new QCentreException(pe);
		}
	}

	/**
	 * Checks the number of iterations in the given release
	 * 
	 * @param release to check subtimepoints on it
	 * @param author author of the violation
	 */
	protected void checkIterationsCount(IRelease release,String author)
	{
		List timepoints=release.getTimepoints();
		iterationNumber=timepoints.size();
		// A violation is made only when the release has no timepoints at all; a single timepoint
		// is enough to pass. Id is ruleID:releaseID, e.g. "r1:rel2", dated today.
		if (iterationNumber<1)
		{
			String id=new StringBuffer().append(ruleID).append(":").append(release.getID()).toString();
			Date date=Environment.getInstance().getCurrentDate();
			IViolationFactElement factElement=FactBaseFactory.getInstance().createViolationFactElement(id,getProvider(),getViolationType(),Utils.getStrDate(date),ruleFactbase.getRootElement());
			BaseViolationFact fact=new BaseViolationFact(factElement,ruleID,author);
			fact.setProperty("release",release.getName());
		}
	}
	
	/**
	 * Checks existance of mandatory items in Cydevia
	 * (workItem types etc)
	 * 
	 * @return true in case when all items exist
	 */
	protected boolean checkCydeviaItemsExistence() throws QCentreException
	{
		// This rule needs no Cydevia items, so the check always passes.
		return true;
	}

	/**
	 * Store aditional data
	 * 
	 * @param fact fact to store data into it
	 */
	protected void doStoreScoreData(IValueFactElement fact)
	{
		fact.setProperty(PROPERTY_IS_CURRENT_RELEASE_EXIST,String.valueOf(isCurrentReleaseExist));
		fact.setProperty(PROPERTY_ITERATION_NUMBER,String.valueOf(iterationNumber));
	}

	/**
	 * Store existence data
	 * @param fact fact for storing
	 */
	protected void scoreExistenceData(IValueFactElement fact)
	{
	}

}
