package com.cydevia.plancheck.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.plancheck.report.violation.TimePointViolationFact;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IPlan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Declaration of class which checks whether the current iteration
 * has user stories and tasks assigned
 */
public class SpecificWorkitemsCreatedOnTimepoints extends BasePlanCheck
{
	protected static final String PROPERTY_IS_CURRENT_ITERATION_EXIST="isCurrentIterationExist";
	protected static final String PROPERTY_IS_USER_STORY_EXIST="isUserStoryExist";
	protected static final String PROPERTY_IS_TASK_EXIST="isTaskExist";
	protected static final String PROPERTY_ASSIGNED_USER_STORIES="assignedUserStories";
	protected static final String PROPERTY_ASSIGNED_TASKS="assignedTasks";

	protected static final String USER_STORIES_VIOLATION_TYPE="user-stories-violation";
	protected static final String TASKS_VIOLATION_TYPE="tasks-violation";
	
	protected boolean isCurrentIterationExist;
	protected boolean isUserStoryExist;
	protected boolean isTaskExist;
	protected int assignedUserStories;
	protected int assignedTasks;

	protected boolean isUserStoryTypeExist=true;
	protected boolean isTaskTypeExist=true;

	/**
	 * Constructor for the class
	 * 
	 * @param id rule id
	 */
	public SpecificWorkitemsCreatedOnTimepoints(String id)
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
		// Looks up the timepoint current on today's date under the release pattern, then runs the
		// check twice, user stories first and tasks second. Any exception is rethrown wrapped in
		// QCentreException.
		try
		{
			IPlan plan=dataProvider.getPlan();
			ITimePoint currentTimepoint=plan.getCurrentTimepoint(Environment.getInstance().getCurrentDate(),configurationHelper.getReleasePattern());
			if (currentTimepoint!=null)
			{
				isCurrentIterationExist=true;
			}
			else
			{
				isCurrentIterationExist=false;
			}
			// The flag has to be set before these calls: checkWorkitems reads it to decide whether
			// currentTimepoint may be used, and it is false exactly when the timepoint is null.
			checkWorkitems(plan,currentTimepoint,true);
			checkWorkitems(plan,currentTimepoint,false);
		}
		catch(Exception pe)
		{
			throw new QCentreException(pe);
		}
	}

	/**
	 * Checks existance of workitems for given timepoint
	 * 
	 * @param plan cydevia plan
	 * @param currentTimepoint current timepoint
	 * @param isUserStoryCheck shows is exist user story or task
	 * @throws Exception if something goes wrong
	 */
	protected void checkWorkitems(IPlan plan,ITimePoint currentTimepoint,boolean isUserStoryCheck) throws Exception
	{
		String wiType=isUserStoryCheck ? configurationHelper.getWorkitemTypeUserStory() : configurationHelper.getWorkitemTypeTask();
		boolean isWiResolved=configurationHelper.isWorkItemResolved();
		// The existence flags cover work items of the type with the configured resolution across
		// the whole project, not only the current iteration.
		List totalWis=dataProvider.getTypeWorkitemsByResolution(wiType,isWiResolved);
		if (isUserStoryCheck)
		{
			isUserStoryExist=!totalWis.isEmpty();
		}
		else
		{
			isTaskExist=!totalWis.isEmpty();
		}
		// With no current iteration no violation is made, and the assigned counts keep their
		// earlier values, zero on a fresh instance.
		if (isCurrentIterationExist)
		{
			int iterationWis=0;
			List tmpWis=plan.getWorkitems(currentTimepoint.getID(),configurationHelper.getReleasePattern());
			Iterator wiIter=tmpWis.iterator();
			while (wiIter.hasNext())
			{
				IWorkitem wi=(IWorkitem)wiIter.next();
				// An item counts only if both its type id and its resolved state match. With
				// isWorkItemResolved false, only unresolved items of the type are counted.
				if ((wiType.equals(wi.getTypeOpt().getId())) && (isWiResolved==wi.isResolved()))
				{
					iterationWis++;
				}
			}
			// An empty iteration gives one violation per check, so an iteration lacking both
			// stories and tasks gets two.
			if (iterationWis==0)
			{
				createViolation(currentTimepoint,isUserStoryCheck);
			}
			if (isUserStoryCheck)
			{
				assignedUserStories=iterationWis;
			}
			else
			{
				assignedTasks=iterationWis;
			}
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
		// Both types are checked with no early return, so every missing type is flagged for
		// scoreExistenceData.
		boolean canExecute=true;
		if (!dataProvider.containWorkitemType(configurationHelper.getWorkitemTypeUserStory()))
		{
			isUserStoryTypeExist=false;
			canExecute=false;
		}
		if (!dataProvider.containWorkitemType(configurationHelper.getWorkitemTypeTask()))
		{
			isTaskTypeExist=false;
			canExecute=false;
		}
		return canExecute;
	}

	/**
	 * Create violation
	 * 
	 * @param tmp timepoint to create violation on it
	 * @param isUserStoryCheck true for a user story violation, false for a task violation
	 */
	protected void createViolation(ITimePoint tmp,boolean isUserStoryCheck)
	{
		String violationType=isUserStoryCheck ? USER_STORIES_VIOLATION_TYPE : TASKS_VIOLATION_TYPE;
		// Id is ruleID:timepointID, e.g. "r1:it4". The user-story and task violations for one
		// timepoint get the same id and differ only in the "violation type" property.
		String id=new StringBuffer().append(ruleID).append(":").append(tmp.getID()).toString();
		// The violation is dated at the timepoint's date, not at today's date.
		Date date=tmp.getDate();
		String author=dataProvider.getProjectManager();
		IViolationFactElement factElement=FactBaseFactory.getInstance().createViolationFactElement(id,getProvider(),getViolationType(),Utils.getStrDate(date),ruleFactbase.getRootElement());
		TimePointViolationFact fact=new TimePointViolationFact(factElement,tmp,author,ruleID);
		fact.setProperty("violation type",violationType);		
	}

	/**
	 * Store aditional data
	 * 
	 * @param fact fact to store data into it
	 */
	protected void doStoreScoreData(IValueFactElement fact)
	{
		fact.setProperty(PROPERTY_IS_CURRENT_ITERATION_EXIST,String.valueOf(isCurrentIterationExist));
		fact.setProperty(PROPERTY_IS_USER_STORY_EXIST,String.valueOf(isUserStoryExist));
		fact.setProperty(PROPERTY_IS_TASK_EXIST,String.valueOf(isTaskExist));
		fact.setProperty(PROPERTY_ASSIGNED_USER_STORIES,String.valueOf(assignedUserStories));
		fact.setProperty(PROPERTY_ASSIGNED_TASKS,String.valueOf(assignedTasks));
	}

	/**
	 * Store data about expected items existence
	 * @param fact node for saving data
	 */
	protected void scoreExistenceData(IValueFactElement fact)
	{
		fact.setProperty("is-user-story-type-exist",String.valueOf(isUserStoryTypeExist));
		fact.setProperty("is-task-type-exist",String.valueOf(isTaskTypeExist));
	}
	
}
