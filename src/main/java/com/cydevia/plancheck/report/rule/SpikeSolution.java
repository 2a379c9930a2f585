package com.cydevia.plancheck.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.WorkitemViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IEnumOption;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitemRelation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Check if all high risk items has Spike Solution work item linked  
 */
public class SpikeSolution extends BasePlanCheck
{
	protected static final String PROPERTY_RISK="risk";
	protected static final String PROPERTY_VIOLATION_COUNT="violationCount";
	protected static final String PROPERTY_TOTAL_WORKITEMS="totalUserStories";

	public static final String TRACEABILITY_VIOLATION_TYPE="traceablity violation";
	
	protected int violationCount;
	protected int totalWis;
	
	protected boolean isUserStoryTypeExist=true;
	protected boolean isSpikeSolutionTypeExist=true;
	protected boolean isRiskFieldExist=true;
	protected boolean isRelationExist=true;
	
	protected String relationType;

	/**
	 * Constructor for the class
	 *  
	 * @param id instance id
	 */
	public SpikeSolution(String id)
	{
		instanceID=id;
	}

	/**
	 * Performs rule execution
	 * 
	 * @throws QCentreException if smth goes wrong
	 */
	protected void doExecuteRule() throws QCentreException
	{
		// Items are of the configured "from" type with the configured resolution. An empty list
		// leaves both counters unchanged.
		try
		{
			List userStories=dataProvider.getTypeWorkitemsByResolution(configurationHelper.getWorkItemFrom(),configurationHelper.isWorkItemResolved());
			if (!userStories.isEmpty())
			{
				checkSpikeSolutionTraceability(userStories);
			}
		}
		catch(Exception pe)
		{
			throw new QCentreException(pe);
		}
	}

	/**
	 * Check if each high risk user story has linked spike solution
	 * 
	 * @param wis wis to check for links
	 * @throws QCentreException if something goes wrong
	 */
	protected void checkSpikeSolutionTraceability(List wis) throws QCentreException
	{
		// Items with no risk value, or with any value other than the configured high value, are
		// skipped and not counted. totalWis is therefore the number of high-risk items checked,
		// and violationCount never exceeds it: 5 high-risk items with 2 unlinked give 5 and 2.
		Iterator iter=wis.iterator();
		while (iter.hasNext())
		{
			IWorkitem wi=(IWorkitem)iter.next();
			IEnumOption risk=wi.getRisk(configurationHelper.getRiskType());
			if ((risk!=null) && (configurationHelper.getRiskHighValue().equals(risk.getId())))
			{
				totalWis++;
				if (!hasTraceabilityToSpikeSolution(wi))
				{
					createSpikeSolutionTraceabilityViolation(wi);
				}
			}
		}
	}

	/**
	 * Check is work item has linked spike solutions
	 * 
	 * @param wi wi to check links
	 * @return true if has
	 * @throws QCentreException if smth goes wrong
	 */
	protected boolean hasTraceabilityToSpikeSolution(IWorkitem wi) throws QCentreException
	{
		List linked=getLinkedSpikeSolutions(wi);
		return !linked.isEmpty();
	}

	/**
	 * Get linked to work item spike solution work items
	 * 
	 * @param wi work items to check 
	 * @return list of linked spike solutions
	 * @throws QCentreException if smth goes wrong
	 */
	protected List getLinkedSpikeSolutions(IWorkitem wi) throws QCentreException
	{
		List res=new ArrayList();
		// Only direct links are considered. A null or empty list gives no spike solutions.
		List linkedwIs=wi.getLinkedWorkitemsDirect();
		if ((linkedwIs!=null) && (!linkedwIs.isEmpty()))
		{
			Iterator iter=linkedwIs.iterator();
			while (iter.hasNext())
			{
				IWorkitemRelation wiRelation=(IWorkitemRelation)iter.next();
				// A link counts only when its role id equals the configured relation and the
				// linked item's type equals the configured "to" type. A link with the right role
				// to another type is ignored.
				if ((configurationHelper.getRelation().equals(wiRelation.getRoleOpt().getId())) && (configurationHelper.getWorkItemTo().equals(wiRelation.getWorkitem().getTypeOpt().getId())))
				{
					res.add(wiRelation.getWorkitem());
				}
			}
		}
		return res;
	}

	/**
	 * Checks existance of mandatory items in Cydevia
	 * (workItem types etc)
	 * 
	 * @return true in case when all items exist
	 */
	protected boolean checkCydeviaItemsExistence() throws QCentreException
	{
		// All four checks run with no early return, so every missing item is recorded for
		// scoreExistenceData.
		String userStoryWi=configurationHelper.getWorkItemFrom();
		String spikeSolutionWi=configurationHelper.getWorkItemTo();
		boolean canExecute=true;
		if (!dataProvider.containWorkitemType(userStoryWi))
		{
			isUserStoryTypeExist=false;
			canExecute=false;
		}
		else
		{
			isUserStoryTypeExist=true;
		}
		if (!dataProvider.containWorkitemType(spikeSolutionWi))
		{
			isSpikeSolutionTypeExist=false;
			canExecute=false;
		}
		else
		{
			isSpikeSolutionTypeExist=true;
		}
		if (!dataProvider.containRiskField(configurationHelper.getRiskType()))
		{
			isRiskFieldExist=false;
			canExecute=false;
		}
		// relationType is kept even when the relation is missing, so the existence data can report
		// which relation was looked for.
		relationType=configurationHelper.getRelation();
		if (!dataProvider.containWorkItemRelation(relationType))
		{
			isRelationExist=false;
			canExecute=false;
		}
		return canExecute;
	}

	/**
	 * Performs creation of the violation connected with given workitem have no linked spike solution
	 * 
	 * @param wi workitem to create violation for it
	 * @throws QCentreException if something fails
	 */
	protected void createSpikeSolutionTraceabilityViolation(IWorkitem wi) throws QCentreException
	{
		// Counted here rather than in the caller, so violationCount equals the number of
		// violations created.
		violationCount++;
		String author=getAssigneesAsString(wi.getAssignees());
		// Id is ruleID:traceablity violation:workitemID, e.g. "r1:traceablity violation:WI-7".
		String id=new StringBuffer().append(ruleID).append(":").append(TRACEABILITY_VIOLATION_TYPE).append(":").append(wi.getID()).toString();
		// Dated at today's date, since the violation belongs to a work item rather than a
		// timepoint.
		IViolationFactElement factElement=FactBaseFactory.getInstance().createViolationFactElement(id,getProvider(),getViolationType(),Utils.getStrDate(Environment.getInstance().getCurrentDate()),ruleFactbase.getRootElement());
		WorkitemViolationFact fact=new WorkitemViolationFact(factElement,wi,author,ruleID);
		fact.setProperty(PROPERTY_RISK,configurationHelper.getRiskHighValue());
		fact.setProperty("violation type",TRACEABILITY_VIOLATION_TYPE);
	}

	/**
	 * Store additional data
	 * 
	 * @param fact fact for storing
	 */
	protected void doStoreScoreData(IValueFactElement fact)
	{
		fact.setProperty(PROPERTY_VIOLATION_COUNT,String.valueOf(violationCount));
		fact.setProperty(PROPERTY_TOTAL_WORKITEMS,String.valueOf(totalWis));
	}

	/**
	 * Store existence data
	 * @param fact fact for storing
	 */
	protected void scoreExistenceData(IValueFactElement fact)
	{
		fact.setProperty("is-user-story-type-exist",String.valueOf(isUserStoryTypeExist));
		fact.setProperty("is-spike-solution-type-exist",String.valueOf(isSpikeSolutionTypeExist));
		fact.setProperty("is-risk-field-exist",String.valueOf(isRiskFieldExist));
		fact.setProperty("is-work-item-relation-exist",String.valueOf(isRelationExist));
		fact.setProperty("work-item-relation-type",relationType);
	}

}
