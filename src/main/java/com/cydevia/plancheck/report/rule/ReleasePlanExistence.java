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
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The rule checks if the current release exists and if it does then its plan
 * must have minimal number of user stories assigned.
 */
public class ReleasePlanExistence extends BasePlanCheck {

	protected static final String PARAMETER_MINIMAL_USER_STORIES_NUMBER = "minimal-user-stories-number";

	protected static final String PROPERTY_IS_CURRENT_RELEASE_EXIST = "isCurrentReleaseExist";

	protected static final String PROPERTY_IS_USER_STORY_EXIST = "isUserStoryExist";

	protected static final String PROPERTY_USER_STORIES_NUMBER = "assignedUserStories";

	protected static final String PROPERTY_RELEASE_NAME = "release-name";

	protected static final String PROPERTY_MINIMAL_USER_STORIES_NUMBER = "minimal-user-stories-number";

	/** Minimal number of user stories in iteration */
	protected int minimalUserStoriesNumber;

	/** User story type */
	protected String type;

	/** Resolution of user story type */
	protected boolean isWorkItemResolved;

	protected boolean isCurrentReleaseExist;

	protected boolean isUserStoryExist;

	/** Real number of user stories assigned to release plan */
	protected int userStoriesNumber;

	protected boolean isUserStoryTypeExist = true;

	public ReleasePlanExistence(String id) {
		instanceID = id;
	}

	protected void doExecuteRule() throws QCentreException {
		try {
			// Must run before isUserStoryExist and getUserStoriesNumber, which read type and
			// isWorkItemResolved. Both need type to be non-null.
			type = configurationHelper.getWorkItemType();
			isWorkItemResolved = configurationHelper.isWorkItemResolved();
			minimalUserStoriesNumber = configurationHelper.getIntConfigurationParameterValue(PARAMETER_MINIMAL_USER_STORIES_NUMBER);

			IPlan plan = dataProvider.getPlan();
			IRelease currentRelease = plan.getCurrentRelease(Environment.getInstance().getCurrentDate(),
								configurationHelper.getReleasePattern());

			// if current release exists then check its plan
			if (currentRelease != null) {
				isCurrentReleaseExist = true;

				// if any user stories exists then check current release plan
				if (isUserStoryExist()) {
					checkReleasePlan(plan, currentRelease);
				}
			}
			else {
				isCurrentReleaseExist = false;
			}

		}
		catch (CydeviaException pe) {
			throw new QCentreException(pe);
		}
	}

	/**
	 * Looks if any user story exists.
	 * 
	 * @return true if any user stories show otherwise false
	 * @throws CydeviaException
	 */
	protected boolean isUserStoryExist() throws CydeviaException {
		List userStories = dataProvider.getTypeWorkitemsByResolution(type, isWorkItemResolved);
		// Expects a non-null list. If no current release exists, this is never called and the
		// field keeps its earlier value.
		isUserStoryExist = !userStories.isEmpty();
		return isUserStoryExist;
	}

	/**
	 * Finds out the number of user stories in the current release plan and
	 * compares it with minimal user stories number.
	 * 
	 * @param plan
	 *            plan opbject
	 * @param currentRelease
	 *            the current release
	 * @throws QCentreException
	 */
	protected void checkReleasePlan(IPlan plan, IRelease currentRelease) throws QCentreException {

		List tmpWis = currentRelease.getWorkitems();
		// Adds to the field instead of assigning; a new instance starts at 0.
		userStoriesNumber += getUserStoriesNumber(tmpWis);

		// Strictly less: a release with exactly the minimal number of stories passes.
		if (userStoriesNumber < minimalUserStoriesNumber) {
			createViolation(currentRelease);
		}
	}

	/**
	 * Creates violation object if real user stories number is less than minimal
	 * value. Violation object is connected to passed time point object.
	 * 
	 * @param release
	 *            time point object which points of iteration
	 */
	protected void createViolation(IRelease release) {
		// The id has the form "ruleID:releaseID", giving at most one violation per release.
		String id = new StringBuffer().append(ruleID).append(":").append(release.getID()).toString();
		// Dated with the release date, not the run date as the other rules do.
		Date date = release.getDate();

		String author = dataProvider.getProjectManager();
		IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id,
							getProvider(), getViolationType(), Utils.getStrDate(date), ruleFactbase.getRootElement());

		BaseViolationFact fact = new BaseViolationFact(factElement, ruleID, author);

		fact.setProperty(PROPERTY_RELEASE_NAME, release.getName());
		fact.setProperty(PROPERTY_USER_STORIES_NUMBER, String.valueOf(userStoriesNumber));
		fact.setProperty(PROPERTY_MINIMAL_USER_STORIES_NUMBER, String.valueOf(minimalUserStoriesNumber));
	}

	/**
	 * Calculates number of user stories assigned in plan of iteration.
	 * 
	 * @param tmpWis
	 *            list of the workitem objects assigned to release
	 * @return number of user stories assigned in release plan
	 * @throws QCentreException
	 */
	protected int getUserStoriesNumber(List tmpWis) throws QCentreException {
		int res = 0;

		Iterator iter = tmpWis.iterator();
		while (iter.hasNext()) {
			IWorkitem wi = (IWorkitem) iter.next();
			// Only items of the configured type whose resolution equals the configured flag are
			// counted.
			if (type.equals(wi.getTypeOpt().getId()) && isWorkItemResolved == wi.isResolved()) {
				res++;
			}
		}

		return res;
	}

	protected boolean checkCydeviaItemsExistence() throws QCentreException {
		// Only the single configured user story type is checked.
		String wiType = configurationHelper.getWorkItemType();
		boolean canExecute = true;
		if (!dataProvider.containWorkitemType(wiType)) {
			isUserStoryTypeExist = false;
			canExecute = false;
		}
		return canExecute;
	}

	protected void doStoreScoreData(IValueFactElement fact) {
		// isUserStoryExist reads false both when no stories exist and when there was no current
		// release to check.
		fact.setProperty(PROPERTY_IS_CURRENT_RELEASE_EXIST, String.valueOf(isCurrentReleaseExist));
		fact.setProperty(PROPERTY_USER_STORIES_NUMBER, String.valueOf(userStoriesNumber));
		fact.setProperty(PROPERTY_MINIMAL_USER_STORIES_NUMBER, String.valueOf(minimalUserStoriesNumber));
		fact.setProperty(PROPERTY_IS_USER_STORY_EXIST, String.valueOf(isUserStoryExist));
	}

	protected void scoreExistenceData(IValueFactElement fact) {
		fact.setProperty("is-user-story-type-exist", String.valueOf(isUserStoryTypeExist));
	}

}
