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
 * Change release/iteration plan can violate the team process
 */
public class ChangeTimepointPlan
	extends BasePlanCheck
{
	protected static final String PROPERTY_OVERDUE_COUNT = "overdueCount";
	protected static final String PROPERTY_TOTAL_WORKITEMS_COUNT = "totalWorkitemsCount";
	

	/**
	 * Neither counter is reset in doExecuteRule(). Running the same instance twice adds to
	 * overdueCount, while totalWorkitemsCount is only overwritten when work items are found.
	 */
	protected int totalWorkitemsCount;
	protected int overdueCount;
	
	/**
	 * The constructor for the {@link ChangeTimepointPlan} object. Initiate basic info, set the rule ID.
	 * 
	 * @param id
	 *          the ID of rule
	 */
	public ChangeTimepointPlan(String id)
	{
		instanceID = id;
	}

	
	protected void doExecuteRule() throws QCentreException
	{
		try
		{
			IPlan plan = dataProvider.getPlan();
			String releasePattern = configurationHelper.getReleasePattern();
			// With no current timepoint for the environment's date and release pattern, no
			// violations are created and both counts stay at their previous values.
			ITimePoint currentTmp = plan.getCurrentTimepoint(Environment.getInstance().getCurrentDate(), releasePattern);

			if (currentTmp != null)
			{
				List wis = plan.getWorkitems(currentTmp.getID(), releasePattern);
				if ((wis != null) && !wis.isEmpty())
				{
					// The total counts every work item, and the overdue count only the flagged
					// ones. For example, 10 items with 3 finished late are stored as 3 and 10.
					totalWorkitemsCount = wis.size();
					for(Iterator iter = wis.iterator(); iter.hasNext();)
					{
						IWorkitem wi = (IWorkitem)iter.next();
						if(isOverdueWi(wi, currentTmp))
						{
							createViolation(wi);
						}
					}
					
				}
			}
			
		}
		catch (Exception e)
		{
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
	
	protected boolean isOverdueWi(IWorkitem wi, ITimePoint tmp) throws  QCentreException
	{
		// A work item without its own due date is measured against the timepoint's date.
		Date dueDate = wi.getDueDate() == null ? tmp.getDate() : wi.getDueDate();
		Date endDate = wi.getEndDate() ;
		
		// Only items whose resolved state equals the configured flag are checked. Items in the
		// other state are never overdue.
		if(configurationHelper.isWorkItemResolved() == wi.isResolved())
		{
			// A missing end date never counts as overdue, and ending exactly on the due date does
			// not either, because after() is strict.
			if(endDate != null && endDate.after(dueDate))
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Create the rule fact if violation occurred.
	 * 
	 * @param wi
	 *          the overdue work item
	 */
	protected void createViolation(IWorkitem wi)
	{
		// increment the overdue count
		overdueCount++;
		
		// The fact ID is the rule ID, a colon and the work item ID, so each overdue item gets its
		// own fact.
		String id = new StringBuffer().append(ruleID).append(":").append(wi.getID()).toString();
		String author = dataProvider.getProjectManager();
		Date date = Environment.getInstance().getCurrentDate();
		IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(), getViolationType(), Utils.getStrDate(date), ruleFactbase.getRootElement());
		new WorkitemViolationFact(factElement, wi, author, ruleID);
	}

	@Override
	protected void scoreExistenceData(IValueFactElement fact)
	{
		// do nothing, as no need for existence score

	}

	@Override
	protected void doStoreScoreData(IValueFactElement fact)
	{
		// Counts are stored as decimal strings.
		fact.setProperty(PROPERTY_OVERDUE_COUNT, String.valueOf(overdueCount));
		fact.setProperty(PROPERTY_TOTAL_WORKITEMS_COUNT, String.valueOf(totalWorkitemsCount));
		
	}

}
