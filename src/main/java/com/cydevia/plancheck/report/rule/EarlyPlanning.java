/*
 * For the current release, walks its timepoints in list order and skips the first timepoint dated
 * after the current date. For each later future timepoint, it flags the work items planned in it
 * whose resolved state matches the configured one, unless isReleaseExclude exempts them.
 * isReleaseExclude reads the currentRelease field set by doExecuteRule, so it relies on that
 * method having run first. The counts totalIterations and advanceScheduledIterations are written
 * out by doStoreScoreData.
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
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The rule is intended to find out work items planned in iterations of the current release
 * that lie beyond the next upcoming iteration.
 * 
 */
public class EarlyPlanning extends BasePlanCheck {

    public static final String EARLY_PLANNING_RULE = "EarlyPlanning";

    protected static final String PROPERTY_ITERATION = "iteration";

    protected static final String PARAMETER_WORK_ITEM_RELEASE_EXCLUDE = "work-item-release-exclude";

    protected static final String PROPERTY_TOTAL_ITERATIONS = "totalIterations";

    protected static final String PROPERTY_ADVANCE_SCHEDULE_ITERATIONS = "advanceScheduledIterations";

    /**
     * Size of the release's whole timepoint list, past and future, closed or not.
     */
    protected int totalIterations;

    /**
     * Number of processed future timepoints that produced at least one violation.
     */
    protected int advanceScheduledIterations;

    /**
     * Set in doExecuteRule and read by isReleaseExclude.
     */
    protected IRelease currentRelease;

    /**
     * The constructor.
     * 
     * @param id
     */
    public EarlyPlanning(String id) {
        instanceID = id;
    }

    protected void doExecuteRule() throws QCentreException {
        try {
            Date currentDate = Environment.getInstance().getCurrentDate();

            IPlan plan = dataProvider.getPlan();

            currentRelease = plan.getCurrentRelease(currentDate, configurationHelper.getReleasePattern());

            if (currentRelease != null) {

                List tmps = currentRelease.getTimepoints();

                if ((tmps != null) && (!tmps.isEmpty())) {

                    totalIterations = tmps.size();

                    Iterator tmpIter = tmps.iterator();

                    //
                    //the first future iteration is skipped, the following ones are processed
                    //
                    int nextTimepoint = 0;

                    // Example: with timepoints T1 to T5 in the list and the current date between
                    // T2 and T3, T3 is skipped and only T4 and T5 are processed.
                    boolean isAdvancedTimepoint = false;

                    while (tmpIter.hasNext()) {

                        ITimePoint tmp = (ITimePoint) tmpIter.next();

                        // Strict comparison: a timepoint dated exactly at the current date does
                        // not count as future.
                        if (tmp.getDate().after(currentDate)) {

                            // After the first future timepoint has set the flag, every later
                            // future one is processed; before that, the else branch only counts
                            // and sets the flag.
                            if (isAdvancedTimepoint) {

                                processAdancedIteration(plan, tmp);

                            } else if (++nextTimepoint == 1) {
                                isAdvancedTimepoint = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception pe) {
            throw new QCentreException(pe);
        }
    }

    /**
     * Process scheduled iteration (if it contains planned workitem)
     * 
     * @param plan
     * @param tmp
     * @throws QCentreException
     */
    protected void processAdancedIteration(IPlan plan, ITimePoint tmp) throws QCentreException {
        try {
            // Configured resolved state that a work item must match to be counted.
            boolean isWorkItemResolved = configurationHelper.isWorkItemResolved();

            List wis = plan.getWorkitems(tmp.getID(), configurationHelper.getReleasePattern());

            boolean hasViolation = false;

            Iterator iter = wis.iterator();

            while (iter.hasNext()) {

                IWorkitem wi = (IWorkitem) iter.next();
                //
                //only work items whose resolution matches the configured state are taken into account
                //
                if (isWorkItemResolved == wi.isResolved() && !isReleaseExclude(wi)) {

                    createViolation(wi, tmp);

                    hasViolation = true;
                }
            }

            // The timepoint is counted once, however many of its work items were flagged.
            if (hasViolation) {

                advanceScheduledIterations++;
            }

        } catch (CydeviaException pe) {
            throw new QCentreException(pe);
        }
    }

    /**
     * Checks whether work item needs to be excluded from checking.
     * 
     * @param wi
     * @return
     * @throws QCentreException
     */
    protected boolean isReleaseExclude(IWorkitem wi) throws QCentreException {

        boolean isExclude = false;

        // Configured work item type IDs that may be exempted.
        List excludes = configurationHelper.getConfigurationParameterValues(PARAMETER_WORK_ITEM_RELEASE_EXCLUDE);

        // Exemption needs both conditions: the item's type is in the list and its time point ID
        // equals the current release's ID.
        if (excludes.contains(wi.getTypeOpt().getId())) {
            if (currentRelease.getID().equals(wi.getTimePointId())) {
                isExclude = true;
            }
        }

        return isExclude;
    }

    protected boolean checkCydeviaItemsExistence() throws QCentreException {
        return true;
    }

    /**
     * Creates violation
     * 
     * @param wi
     * @param tmp
     */
    protected void createViolation(IWorkitem wi, ITimePoint tmp) {
        // The ID is ruleID:workitemID, with no timepoint part, so it depends only on the work
        // item.
        String id = new StringBuffer().append(ruleID).append(":").append(wi.getID()).toString();

        String author = dataProvider.getProjectManager();

        // Dated by the current date, not by the timepoint's date.
        Date date = Environment.getInstance().getCurrentDate();

        IViolationFactElement factElement =
            FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(), getViolationType(),
                Utils.getStrDate(date), ruleFactbase.getRootElement());

        WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, author, ruleID);

        // Records the name of the future timepoint the item is planned in.
        fact.setProperty(PROPERTY_ITERATION, tmp.getName());
    }

    protected void doStoreScoreData(IValueFactElement fact) {
        // Reports the release's timepoint total and the count of timepoints that produced
        // violations.
        fact.setProperty(PROPERTY_TOTAL_ITERATIONS, String.valueOf(totalIterations));
        fact.setProperty(PROPERTY_ADVANCE_SCHEDULE_ITERATIONS, String.valueOf(advanceScheduledIterations));
    }

    /**
     * This rule records no existence data.
     */
    protected void scoreExistenceData(IValueFactElement fact) {
        return;
    }
}
