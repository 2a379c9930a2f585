/*
 * Compares the summed initial estimate of user-story work items in the current release, converted
 * to working days, with the release duration in days. It records a violation when the estimate
 * falls short by more than a configured percentage. doExecuteRule reads the threshold and the
 * user-story type, finds the current release and calls checkUserStories. That method fills
 * userStoriesEstimate and releaseDuration before createViolation reads them.
 * checkCydeviaItemsExistence returns false when the project lacks the user-story type, and clears
 * the flag that scoreExistenceData reports.
 */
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

public class EnoughUserStoriesNumber extends BasePlanCheck {

    protected static final String PARAMETER_MINIMAL_ALLOWED_TIME = "minimal-allowed-time";

    protected static final String PROPERTY_RELEASE_NAME = "release-name";

    protected static final String PROPERTY_ESTIMATION_DIFFERENCE_PERCENT = "estimation-difference-percent";

    protected static final String PROPERTY_IS_CURRENT_RELEASE_EXIST = "isCurrentReleasePlanExist";

    protected static final String PROPERTY_USER_STORIES_ESTIMATE = "userStoriesEstimate";

    protected static final String PROPERTY_RELEASE_DURATION = "releaseDuration";

    /**
     * Shortfall percentage that must be strictly exceeded for a violation.
     */
    protected int timeThreshold;

    /**
     * Set in doExecuteRule and compared with each work item's type ID in getUserStoriesEstimate,
     * which relies on it being set first.
     */
    protected String type;

    protected boolean isCurrentReleasePlanExist;

    /**
     * Set in checkUserStories; stays at 0.0 when no current release exists.
     */
    protected double userStoriesEstimate;

    /**
     * Release duration in days, set in checkUserStories; stays at 0.0 when no current release
     * exists.
     */
    protected double releaseDuration;

    /**
     * Starts true. Set to false only by checkCydeviaItemsExistence and reported by
     * scoreExistenceData.
     */
    protected boolean isUserStoryTypeExist = true;

    /**
     * The constructor.
     * 
     * @param id
     */
    public EnoughUserStoriesNumber(String id) {
        instanceID = id;
    }

    protected void doExecuteRule() throws QCentreException {
        try {
            timeThreshold =
                configurationHelper.getIntConfigurationParameterValue(PARAMETER_MINIMAL_ALLOWED_TIME);

            type = configurationHelper.getWorkitemTypeUserStory();

            IPlan plan = dataProvider.getPlan();

            IRelease currentRelease =
                plan.getCurrentRelease(Environment.getInstance().getCurrentDate(),
                    configurationHelper.getReleasePattern());

            // A null release means no plan for the current date; only the flag is recorded and no
            // check runs.
            if (currentRelease != null) {
                //
                //release plan is available
                //
                isCurrentReleasePlanExist = true;

                checkUserStories(plan, currentRelease);
            } else {
                //
                //releace plan does not exist
                //
                isCurrentReleasePlanExist = false;
            }

        } catch (Exception pe) {
            throw new QCentreException(pe);
        }
    }

    /**
     * The method compares the user stories estimate with the release duration. If the estimate falls short of the
     * release duration by more than the threshold percent, violation is created.
     * 
     * @param plan
     * @param currentRelease
     * @throws Exception
     */
    protected void checkUserStories(IPlan plan, IRelease currentRelease) throws Exception {
        userStoriesEstimate = getUserStoriesEstimate(plan, currentRelease);

        releaseDuration =
            plan.getReleaseDurationInDays(currentRelease.getID(), configurationHelper.getReleasePattern());

        // A zero duration is skipped so the division below never uses it, and an estimate at or
        // above the duration is no shortfall.
        if (releaseDuration != 0.0d && userStoriesEstimate < releaseDuration) {

            // Example: estimate 30 and duration 50 give (1 - 0.6) * 100 = 40; the cast truncates,
            // so 39.9 becomes 39. With a threshold of 30, the 40 is flagged.
            int estimationDifferencePercent = (int) ((1 - userStoriesEstimate / releaseDuration) * 100.0d);

            if (estimationDifferencePercent > timeThreshold) {
                createViolation(currentRelease, estimationDifferencePercent);
            }
        }
    }

    /**
     * Creates correspondent violation fact
     * @param release
     * @param estimationDifferencePercent
     */
    protected void createViolation(IRelease release, int estimationDifferencePercent) {
        // The ID is ruleID:releaseID, giving one violation per release.
        String id = new StringBuffer().append(ruleID).append(":").append(release.getID()).toString();

        // The violation is dated by the release's date.
        Date date = release.getDate();

        String author = dataProvider.getProjectManager();

        IViolationFactElement factElement =
            FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(), getViolationType(),
                Utils.getStrDate(date), ruleFactbase.getRootElement());

        BaseViolationFact fact = new BaseViolationFact(factElement, ruleID, author);

        fact.setProperty(PROPERTY_RELEASE_NAME, release.getName());

        fact.setProperty(PROPERTY_ESTIMATION_DIFFERENCE_PERCENT, String.valueOf(estimationDifferencePercent));

        // Reads the fields that checkUserStories filled just before calling this method.
        fact.setProperty(PROPERTY_RELEASE_DURATION, String.valueOf(releaseDuration));

        fact.setProperty(PROPERTY_USER_STORIES_ESTIMATE, String.valueOf(userStoriesEstimate));
    }

    /**
     * Returns total initial estimate in working days of the user stories in the current release
     * 
     * @param plan
     * @param currentRelease
     * @return
     * @throws CydeviaException
     */
    protected double getUserStoriesEstimate(IPlan plan, IRelease currentRelease) throws CydeviaException {
        double estim = 0.0d;

        List tmpWis = currentRelease.getWorkitems();

        Iterator wiIter = tmpWis.iterator();
        while (wiIter.hasNext()) {
            IWorkitem wi = (IWorkitem) wiIter.next();
            // Only work items whose type ID equals the configured user-story type are summed.
            if (type.equals(wi.getTypeOpt().getId())) {
                // Converts hours to working days, e.g. a 24-hour estimate with 8 hours per day
                // adds 3.
                estim += wi.getInitialEstimateAsTime() / dataProvider.getHoursInWorkingDay();
            }

        }

        // Rounding is applied once to the total, not to each item's share.
        estim = Utils.roundToHundreds(estim);

        return estim;
    }

    protected boolean checkCydeviaItemsExistence() throws QCentreException {

        String wiType = configurationHelper.getWorkitemTypeUserStory();

        boolean canExecute = true;

        // When the project has no work item type with this ID, the rule is reported as unable to
        // execute.
        if (!dataProvider.containWorkitemType(wiType)) {
            isUserStoryTypeExist = false;
            canExecute = false;
        }

        return canExecute;
    }

    protected void doStoreScoreData(IValueFactElement fact) {

        // Reports whether a current release was found, together with the estimate and duration
        // used in the comparison.
        fact.setProperty(PROPERTY_IS_CURRENT_RELEASE_EXIST, String.valueOf(isCurrentReleasePlanExist));

        fact.setProperty(PROPERTY_USER_STORIES_ESTIMATE, String.valueOf(userStoriesEstimate));

        fact.setProperty(PROPERTY_RELEASE_DURATION, String.valueOf(releaseDuration));

    }

    protected void scoreExistenceData(IValueFactElement fact) {
        // Reports true unless checkCydeviaItemsExistence found the user-story type missing.
        fact.setProperty("is-user-story-type-exist", String.valueOf(isUserStoryTypeExist));
    }

}
