/*
 * Reports user stories still sitting in releases whose date has already been reached, with one
 * violation per story, and counts the passed releases and how many of them held such stories.
 * doExecuteRule walks the plan's releases for the configured pattern and hands each passed one to
 * processRelease, which creates the violations and bumps violatedReleases. doStoreScoreData then
 * publishes both counters. Execution only ever increments these instance fields, so they start
 * from zero only on a fresh instance.
 */
package com.cydevia.plancheck.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.WorkitemViolationFact;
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
 * The rule creates violation for each user story which left in finished release
 * before ending of release
 */
public class ReleasesUnfinishedUserStories extends BasePlanCheck {

	protected static final String PROPERTY_RELEASE = "release";

	protected static final String PROPERTY_TOTAL_PASSED_RELEASES_COUNT = "totalPassedReleasesCount";

	protected static final String PROPERTY_VIOLATED_RELEASES = "violatedReleases";

	/** The number of passed releases */
	protected int totalPassedReleasesCount;

	/** The number of passed releases with user storie violations */
	protected int violatedReleases;

	protected boolean isUserStoryTypeExist = true;

	public ReleasesUnfinishedUserStories(String id) {
		instanceID = id;
	}

	protected void doExecuteRule() throws QCentreException {
		try {
			IPlan plan = dataProvider.getPlan();
			List releases = plan.getReleases(configurationHelper.getReleasePattern());

			// A null or empty release list leaves both counters at zero and creates no violations.
			if (releases != null && !releases.isEmpty()) {
				Iterator iter = releases.iterator();
				Date currentDate = Environment.getInstance().getCurrentDate();

				while (iter.hasNext()) {
					IRelease release = (IRelease) iter.next();
					// The loop stops at the first release dated after today, so releases must come
					// in date order. A release dated exactly today counts as passed, because
					// after() is strict. For example, R1 and R2 in the past and R3 in the future
					// give totalPassedReleasesCount 2, and R3 and anything after it are never
					// examined.
					if (release.getDate().after(currentDate)) {
						break;
					}
					totalPassedReleasesCount++;
					processRelease(release);
				}
			}

		}
		catch (CydeviaException pe) {
			throw new QCentreException(pe);
		}
	}

	/**
	 * Search violation within the release.
	 * 
	 * @param release
	 *            the release object
	 * @throws QCentreException
	 */
	protected void processRelease(IRelease release) throws QCentreException {
		Iterator iter = release.getWorkitems().iterator();
		boolean hasViolation = false;

		while (iter.hasNext()) {
			IWorkitem wi = (IWorkitem) iter.next();
			// A story matches when its type equals the configured user story type and its resolved
			// state equals the configured resolution flag.
			if (configurationHelper.getWorkitemTypeUserStory().equals(wi.getTypeOpt().getId()) && configurationHelper.isWorkItemResolved() == wi.isResolved()) {
				hasViolation = true;
				createViolation(wi, release);
			}
		}

		// Counted once per release however many stories it holds: a release with three matching
		// stories adds 1 here but produces three violations.
		if (hasViolation) {
			violatedReleases++;
		}
	}

	protected boolean checkCydeviaItemsExistence() throws QCentreException {
		boolean canExecute = true;
		// Execution is refused when the project lacks the user story type; scoreExistenceData
		// later writes out the flag set here.
		if (!dataProvider.containWorkitemType(configurationHelper.getWorkitemTypeUserStory())) {
			isUserStoryTypeExist = false;
			canExecute = false;
		}
		return canExecute;
	}

	/**
	 * Create violation regarding passed workitem object in passed release
	 * related object.
	 * 
	 * @param wi
	 * @param release
	 */
	protected void createViolation(IWorkitem wi, IRelease release) {
		// The id joins the rule, release and work item ids with colons, so each story in each
		// release gets its own violation. The violation is dated today, not with the release date.
		String id = new StringBuffer().append(ruleID).append(":").append(release.getID()).append(":").append(wi.getID()).toString();

		String author = dataProvider.getProjectManager();
		Date date = Environment.getInstance().getCurrentDate();

		IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id,
							getProvider(), getViolationType(), Utils.getStrDate(date), ruleFactbase.getRootElement());

		WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, author, ruleID);
		fact.setProperty(PROPERTY_RELEASE, release.getName());
	}

	protected void doStoreScoreData(IValueFactElement fact) {
		fact.setProperty(PROPERTY_TOTAL_PASSED_RELEASES_COUNT, String.valueOf(totalPassedReleasesCount));
		fact.setProperty(PROPERTY_VIOLATED_RELEASES, String.valueOf(violatedReleases));
	}

	protected void scoreExistenceData(IValueFactElement fact) {
		fact.setProperty("is-user-story-type-exist", String.valueOf(isUserStoryTypeExist));
	}

}
