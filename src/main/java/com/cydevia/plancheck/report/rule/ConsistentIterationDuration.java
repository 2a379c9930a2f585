/*
 * Checks the open (not closed) timepoints of the current release against configured minimal and
 * maximal durations in days, then checks the remaining ones against the most frequent duration
 * among them. doExecuteRule reads both thresholds and finds the current release for the
 * environment's current date. It collects open timepoints through getOpenIterations, which also
 * counts them, then runs checkIterationsBounds, and runs checkConstantDuration only if some
 * timepoint is still unflagged. The shared iterationViolations set carries state between the two
 * checks: a timepoint flagged for its bounds is left out of choosing the constant and gets no
 * constant-duration violation. doStoreScoreData then reports whether a release was found, the
 * violation count and the open count.
 */
package com.cydevia.plancheck.report.rule;

import com.cydevia.configuration.Environment;
import com.cydevia.plancheck.report.violation.TimePointViolationFact;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IPlan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IRelease;
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rule is intended to find out iterations (timepoints) violating predefined durations
 * 
 */
public class ConsistentIterationDuration extends BasePlanCheck {

    /**
     * Configuration key for the lower bound in days; a duration below it is a bound violation.
     */
    protected static final String PARAMETER_MINIMAL_DURATION_IN_DAYS = "minimal-duration";

    /**
     * Configuration key for the upper bound in days; a duration above it is a bound violation.
     */
    protected static final String PARAMETER_MAXIMAL_DURATION_IN_DAYS = "maximal-duration";

    public static final String PROPERTY_DURATION = "duration";

    public static final String PROPERTY_DURATION_CONSTANT = "duration constant";

    protected static final String PROPERTY_IS_CURRENT_RELEASE_EXIST = "isCurrentReleaseExist";

    protected static final String PROPERTY_VIOLATED_ITERATIONS_COUNT = "violatedIterationCount";

    protected static final String PROPERTY_TOTAL_OPEN_ITERATIONS_COUNT = "totalIterationCount";

    public static final String BOUND_VIOLATION_TYPE = "bound violation";

    public static final String CONSTANT_DURATION_VIOLATION_TYPE = "constant duration violation";

    /**
     * Loaded from configuration at the start of doExecuteRule; a duration equal to a bound passes.
     */
    protected int minimalThreshold;

    protected int maximalThreshold;

    /**
     * Stays false when no current release is found, and the counts then keep their starting
     * values.
     */
    protected boolean isCurrentReleaseExist;

    /**
     * Incremented once per open timepoint by getOpenIterations and compared with the size of
     * iterationViolations in doExecuteRule.
     */
    protected int totalIterationCount;

    /**
     * IDs of timepoints already flagged by either check; being a set, each ID counts once in the
     * reported violation total.
     */
    protected Set iterationViolations = new HashSet();

    /**
     * The constructor.
     * 
     * @param id
     */
    public ConsistentIterationDuration(String id) {
        instanceID = id;
    }

    protected void doExecuteRule() throws QCentreException {
        try {
            // Any exception in the try block, including a failed parameter read, is rethrown
            // wrapped in a QCentreException.
            minimalThreshold =
                configurationHelper.getIntConfigurationParameterValue(PARAMETER_MINIMAL_DURATION_IN_DAYS);

            maximalThreshold =
                configurationHelper.getIntConfigurationParameterValue(PARAMETER_MAXIMAL_DURATION_IN_DAYS);

            IPlan plan = dataProvider.getPlan();

            // The release is picked by the environment's current date and the configured release
            // pattern; null means there is no current release.
            IRelease currentRelease =
                plan.getCurrentRelease(Environment.getInstance().getCurrentDate(),
                    configurationHelper.getReleasePattern());

            if (currentRelease != null) {

                isCurrentReleaseExist = true;

                List tmps = getOpenIterations(currentRelease);

                if ((tmps != null) && (!tmps.isEmpty())) {
                    checkIterationsBounds(plan, tmps);

                    // If every open timepoint already broke the bounds, no timepoint is left to
                    // compare, so the constant check is skipped; e.g. 5 open and 5 flagged.
                    if (iterationViolations.size() != totalIterationCount) {
                        checkConstantDuration(plan, tmps);
                    }
                }
            } else {

                isCurrentReleaseExist = false;
            }
        } catch (Exception pe) {
            throw new QCentreException(pe);
        }
    }

    /**
     * Performs check on whether iterations are in accepted bounds
     * 
     * @param plan
     * @param tmps
     * @throws Exception
     */
    protected void checkIterationsBounds(IPlan plan, List tmps) throws Exception {
        Iterator iter = tmps.iterator();
        while (iter.hasNext()) {

            ITimePoint tmp = (ITimePoint) iter.next();

            int durationInDays =
                plan.getTimepointDurationInDays(tmp.getID(), configurationHelper.getReleasePattern());

            logger.debug(new StringBuffer().append("Timepoint ").append(tmp.getID()).append(" duration: ").append(
                durationInDays).toString());

            // Example with minimal 10 and maximal 14: durations 9 and 15 are flagged, while 10 and
            // 14 pass.
            if (durationInDays < minimalThreshold || durationInDays > maximalThreshold) {

                iterationViolations.add(tmp.getID());

                createBoundViolation(tmp, durationInDays);
            }
        }
    }

    /**
     * Performs check on whether iterations have constant duration
     * 
     * @param plan
     * @param tmps
     * @throws Exception
     */
    protected void checkConstantDuration(IPlan plan, List tmps) throws Exception {
        // The constant is taken only from timepoints that passed the bounds check, so out-of-range
        // durations do not affect it.
        int durationConstant = getDurationConstant(plan, tmps);

        Iterator iter = tmps.iterator();
        while (iter.hasNext()) {

            ITimePoint tmp = (ITimePoint) iter.next();
            String tmpId = tmp.getID();

            if (!iterationViolations.contains(tmpId)) {

                int duration =
                    plan.getTimepointDurationInDays(tmpId, configurationHelper.getReleasePattern());

                // Example: unflagged durations 14, 14 and 10 give a constant of 14, so the
                // timepoint lasting 10 days is flagged.
                if (duration != durationConstant) {

                    iterationViolations.add(tmp.getID());

                    createConstantDurationViolation(tmp, duration, durationConstant);
                }
            }
        }
    }

    /**
     * Returns most frequent duration
     * 
     * @param plan
     * @param tmps
     * @return
     * @throws Exception
     */
    protected int getDurationConstant(IPlan plan, List tmps) throws Exception {
        // Maps each duration (Integer) to the number of unflagged timepoints with that duration.
        Map durationFrequency = new HashMap();

        Iterator iter = tmps.iterator();
        while (iter.hasNext()) {

            ITimePoint tmp = (ITimePoint) iter.next();
            String tmpId = tmp.getID();

            if (!iterationViolations.contains(tmpId)) {

                int duration =
                    plan.getTimepointDurationInDays(tmpId, configurationHelper.getReleasePattern());

                Integer frequency = (Integer) durationFrequency.get(new Integer(duration));

                if (frequency != null) {
                    durationFrequency.put(new Integer(duration), new Integer(frequency.intValue() + 1));
                } else {
                    durationFrequency.put(new Integer(duration), new Integer(1));
                }
            }

        }

        Iterator freqIter = durationFrequency.entrySet().iterator();

        int maxIterDuration = 0;
        int maxFrequency = 0;

        // The first entry seeds the maximum; if the map is empty, the method returns 0.
        if (freqIter.hasNext()) {
            Map.Entry entry = (Map.Entry) freqIter.next();
            maxIterDuration = ((Integer) entry.getKey()).intValue();
            maxFrequency = ((Integer) entry.getValue()).intValue();
        }

        while (freqIter.hasNext()) {
            Map.Entry entry = (Map.Entry) freqIter.next();

            int duration = ((Integer) entry.getKey()).intValue();
            int frequency = ((Integer) entry.getValue()).intValue();
            // Strict comparison keeps the earlier entry on a tie, and HashMap iteration order is
            // unspecified, so with {14:2, 10:2} the code does not fix which duration is returned.
            if (maxFrequency < frequency) {
                maxIterDuration = duration;
                maxFrequency = frequency;
            }
        }

        return maxIterDuration;
    }

    /**
     * Returns all open (i.e. not closed) iterations within given release
     * 
     * @param release
     * @return
     */
    protected List getOpenIterations(IRelease release) {
        List res = new ArrayList();

        Iterator iter = release.getTimepoints().iterator();

        while (iter.hasNext()) {

            ITimePoint tmp = (ITimePoint) iter.next();

            // Only timepoints that are not closed are returned, and each one also bumps
            // totalIterationCount as a side effect.
            if (!tmp.isClosed()) {

                totalIterationCount++;

                res.add(tmp);
            }
        }

        return res;
    }

    /**
     * Creates bound violation
     * 
     * @param tmp
     * @param durationInDays
     */
    protected void createBoundViolation(ITimePoint tmp, int durationInDays) {
        // The ID has the form ruleID:bound violation:timepointID; the type segment keeps it apart
        // from a constant-duration ID for the same timepoint.
        String id =
            new StringBuffer().append(ruleID).append(":").append(BOUND_VIOLATION_TYPE).append(":").append(
                tmp.getID()).toString();

        String author = dataProvider.getProjectManager();

        // The violation is dated by the timepoint's own date.
        Date date = tmp.getDate();

        IViolationFactElement factElement =
            FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(), getViolationType(),
                Utils.getStrDate(date), ruleFactbase.getRootElement());

        TimePointViolationFact fact = new TimePointViolationFact(factElement, tmp, author, ruleID);

        // The "violation type" property lets consumers tell the two kinds of fact apart, since
        // both use the same rule ID and violation type.
        fact.setProperty("violation type", BOUND_VIOLATION_TYPE);

        fact.setProperty(PROPERTY_DURATION, String.valueOf(durationInDays));
    }

    /**
     * Creates constant duration violation
     * 
     * @param tmp
     * @param durationInDays
     * @param durationConstant
     */
    protected void createConstantDurationViolation(ITimePoint tmp, int durationInDays, int durationConstant) {
        // The ID has the form ruleID:constant duration violation:timepointID.
        String id =
            new StringBuffer().append(ruleID).append(":").append(CONSTANT_DURATION_VIOLATION_TYPE).append(":").append(
                tmp.getID()).toString();

        String author = dataProvider.getProjectManager();

        Date date = tmp.getDate();

        IViolationFactElement factElement =
            FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(), getViolationType(),
                Utils.getStrDate(date), ruleFactbase.getRootElement());

        TimePointViolationFact fact = new TimePointViolationFact(factElement, tmp, author, ruleID);

        fact.setProperty("violation type", CONSTANT_DURATION_VIOLATION_TYPE);

        fact.setProperty(PROPERTY_DURATION, String.valueOf(durationInDays));

        // Stores the most frequent duration beside the actual one, so the size of the deviation
        // can be read from the fact.
        fact.setProperty(PROPERTY_DURATION_CONSTANT, String.valueOf(durationConstant));
    }

    /**
     * Writes the release flag, the number of distinct flagged timepoint IDs and the open-timepoint
     * count as string properties.
     */
    protected void doStoreScoreData(IValueFactElement fact) {

        fact.setProperty(PROPERTY_IS_CURRENT_RELEASE_EXIST, String.valueOf(isCurrentReleaseExist));

        fact.setProperty(PROPERTY_VIOLATED_ITERATIONS_COUNT, String.valueOf(iterationViolations.size()));

        fact.setProperty(PROPERTY_TOTAL_OPEN_ITERATIONS_COUNT, String.valueOf(totalIterationCount));
    }

    /**
     * This rule records no existence data.
     */
    protected void scoreExistenceData(IValueFactElement fact) {
        return;
    }

    /**
     * No Cydevia items are required, so the rule always runs.
     */
    protected boolean checkCydeviaItemsExistence() throws QCentreException {
        return true;
    }
}
