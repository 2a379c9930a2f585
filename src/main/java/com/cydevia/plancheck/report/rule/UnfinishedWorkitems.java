package com.cydevia.plancheck.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.WorkitemViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IPlan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Declaration of class which checks for unfinished workitems
 * in closed iterations
 */
public class UnfinishedWorkitems extends BasePlanCheck
{
	protected static final String PARAMETER_WORK_ITEM_EXCLUDE = "work-item-exclude";
	
	protected static final String PROPERTY_ITERATION_NAME="iteration-name";
	protected static final String PROPERTY_TOTAL_PASSED_ITERATIONS_COUNT="totalPassedIterationsCount";
	protected static final String PROPERTY_VIOLATED_ITERATIONS="violatedIterations";
	
	protected int totalPassedIterationsCount;
	protected int violatedIterations;
	protected boolean isWorkItemTypeExist=true;
	
	protected String workItemType;

	/**
	 * Constructor for the class
	 * 
	 * @param id rule id
	 */
	public UnfinishedWorkitems(String id)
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
		try
		{
			IPlan plan=dataProvider.getPlan();
			// Timepoints are taken in list order. The loop ends at the first one dated after
			// today, so later entries are not processed even if they are dated in the past. A
			// timepoint dated exactly now counts as passed.
			List timepoints=plan.getTimePoints(configurationHelper.getReleasePattern());
			Date currentDate=Environment.getInstance().getCurrentDate();
			if ((timepoints!=null) && (!timepoints.isEmpty()))
			{
				Iterator tmpIter=timepoints.iterator();
				while (tmpIter.hasNext())
				{
					ITimePoint tmp=(ITimePoint)tmpIter.next();
					if (tmp.getDate().after(currentDate))
					{
						return;
					}
					processTimepoint(plan,tmp);
				}
			}
		}
		catch(Exception pe)
		{
			throw new QCentreException(pe);
		}
	}

	/**
	 * Processes timepoint
	 * 
	 * @param plan active plan
	 * @param tmp tmp to process
	 * @throws QCentreException if something goes wrong
	 */
	protected void processTimepoint(IPlan plan, ITimePoint tmp) throws QCentreException
	{
		try
		{
			// Counted before the work items are looked at, so an iteration with no work items
			// still counts as passed.
			totalPassedIterationsCount++;
			// The excluded type is read again for every timepoint. It is compared with each item's
			// type id, and its existence is checked in checkCydeviaItemsExistence.
			String excludeWiType=configurationHelper.getConfigurationParameterValue(PARAMETER_WORK_ITEM_EXCLUDE); 
			boolean hasViolations=false;
			List wis=plan.getWorkitems(tmp.getID(),configurationHelper.getReleasePattern());
			if ((wis!=null) && (!wis.isEmpty()))
			{
				Iterator iter=wis.iterator();
				while (iter.hasNext())
				{
					IWorkitem wi=(IWorkitem)iter.next();
					// An item is a violation when its resolved state equals the configured one and
					// its type is not the excluded one. Each such item gets its own violation.
					if ((configurationHelper.isWorkItemResolved()==wi.isResolved()) && (!excludeWiType.equals(wi.getTypeOpt().getId())))
					{
						createViolation(wi,tmp);
						hasViolations=true;
					}
				}
			}
			// violatedIterations counts iterations with at least one violation, not the
			// violations: 3 passed iterations with 4 violating items, all in one iteration, give 3
			// and 1.
			if (hasViolations)
			{
				violatedIterations++;
			}
		}
		catch (Exception e)
		{
			throw new QCentreException(e);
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
		boolean canExecute=true;
		workItemType=configurationHelper.getConfigurationParameterValue(PARAMETER_WORK_ITEM_EXCLUDE);
		if (!dataProvider.containWorkitemType(workItemType))
		{
			isWorkItemTypeExist=false;
			canExecute=false;
		}
		return canExecute;
	}
	
	/**
	 * Create violation for workitem in the timepoint
	 * 
	 * @param wi work itemm to create violation for it
	 * @param tmp timepoint to create violation based on it
	 * @throws QCentreException if something goes wrong
	 */
	protected void createViolation(IWorkitem wi, ITimePoint tmp) throws QCentreException
	{
		Date date=Environment.getInstance().getCurrentDate();
		// Id is ruleID:timepointID:workitemID, e.g. "r1:it2:WI-5", so one item found in two
		// iterations gives two violations.
		String id=new StringBuffer().append(ruleID).append(":").append(tmp.getID()).append(":").append(wi.getID()).toString();
		String author=dataProvider.getProjectManager();
		IViolationFactElement factElement=FactBaseFactory.getInstance().createViolationFactElement(id,getProvider(),getViolationType(),Utils.getStrDate(date),ruleFactbase.getRootElement());
		WorkitemViolationFact fact=new WorkitemViolationFact(factElement,wi,author,ruleID);
		fact.setProperty(PROPERTY_ITERATION_NAME,tmp.getName());
	}


	/**
	 * Store aditional data
	 * 
	 * @param fact fact to store data into it
	 */
	protected void doStoreScoreData(IValueFactElement fact)
	{
		fact.setProperty(PROPERTY_VIOLATED_ITERATIONS,String.valueOf(violatedIterations));
		fact.setProperty(PROPERTY_TOTAL_PASSED_ITERATIONS_COUNT,String.valueOf(totalPassedIterationsCount));
	}

	/**
	 * Store existence data
	 * @param fact fact for storing
	 */
	protected void scoreExistenceData(IValueFactElement fact)
	{
		fact.setProperty("is-work-item-type-exist",String.valueOf(isWorkItemTypeExist));
		fact.setProperty("work-item-type",String.valueOf(workItemType));
	}

}
