/*
 * Splits the plan's timepoints for the release pattern into consecutive blocks of the configured
 * interval size and builds a violation for each block where no work item of the configured type is
 * assigned to any of its timepoints. doExecuteRule walks the timepoints and hands each full block
 * to checkTimepointsInterval. That method compares each work item's timepoint id with the block's
 * ids from getTimepointIdentificators and calls createViolation when none match. createViolation
 * takes its id and iteration list from getId and getTimepointsAsStr. violationCount and
 * totalIntervals grow over the run and are written by doStoreScoreData.
 */
package com.cydevia.plancheck.report.rule.obsolete;

import com.cydevia.plancheck.report.rule.BasePlanCheck;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.BaseViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.CydeviaException;
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WorkitemInTimepointIntervalObsolete extends BasePlanCheck {

    protected static final String PARAMETER_INTERVAL = "interval";

    protected static final String PROPERTY_INTERVAL = "interval";
    protected static final String PROPERTY_WORKITEM_TYPE = "workitem type";
    protected static final String PROPERTY_ITERATIONS = "iterations";
    protected static final String PROPERTY_VIOLATION_COUNT = "violation count";
    protected static final String PROPERTY_TOTAL_INTERVALS = "total";

    protected int totalIntervals;
    protected int violationCount;

    public WorkitemInTimepointIntervalObsolete(String id) {
        instanceID = id;
    }

    protected void doExecuteRule() throws QCentreException {

        try {
            String author = dataProvider.getProjectManager();
            List wis = dataProvider.getWorkitemsByType(configurationHelper.getWorkItemType());
            List tmps = dataProvider.getPlan().getTimePoints(configurationHelper.getReleasePattern());
            int count = 0;
            List intervalTimepoints = new ArrayList<>();
            // timepoints are checked in consecutive groups of the configured interval size
            for (Iterator tmpIter = tmps.iterator(); tmpIter.hasNext();) {
                ITimePoint tmp = (ITimePoint) tmpIter.next();
                ++count;
                intervalTimepoints.add(tmp);
                // The interval is read from the configuration on every pass. A trailing partial
                // block is never checked: 7 timepoints with an interval of 3 give two blocks, and
                // the seventh timepoint is ignored. Because count is at least 1 here, an interval
                // below 1 never matches and no block is checked.
                if (count == getInterval()) {
                    checkTimepointsInterval(intervalTimepoints, wis, author);
                    count = 0;
                    // The same list is cleared and reused, so a block's contents are valid only
                    // during the check call above.
                    intervalTimepoints.clear();
                    ++totalIntervals;
                }
            }
        } catch (CydeviaException pe) {
            // Only CydeviaException is wrapped here; a QCentreException raised by getInterval
            // propagates as it is.
            throw new QCentreException(pe);
        }
    }

    protected void checkTimepointsInterval(List tmps, List wis, String author) throws QCentreException {
        List tmpIds = getTimepointIdentificators(tmps);
        boolean isContainWi = false;
        for (Iterator wiIter = wis.iterator(); wiIter.hasNext();) {
            IWorkitem wi = (IWorkitem) wiIter.next();
            String tmpId = wi.getTimePointId();
            // The loop stops at the first work item whose timepoint id is in the block, so one
            // match is enough to clear the block.
            if (tmpIds.contains(tmpId)) {
                isContainWi = true;
                break;
            }
        }
        if (!isContainWi) {
            createViolation(tmps, author);
        }
    }

    protected List getTimepointIdentificators(List tmps) {
        List res = new ArrayList<>();
        for (Iterator tmpIter = tmps.iterator(); tmpIter.hasNext();) {
            ITimePoint tmp = (ITimePoint) tmpIter.next();
            res.add(tmp.getID());
        }
        return res;
    }

    protected void createViolation(List tmps, String author) throws QCentreException {
        String id = getId(tmps);
        // The block is never empty here, because only full blocks with an interval of at least 1
        // reach this method. Its last timepoint supplies the violation date.
        ITimePoint lastTmp = (ITimePoint) tmps.get(tmps.size() - 1);
        Date date = lastTmp.getDate();
        IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(),
                getViolationType(), Utils.getStrDate(date), ruleFactbase.getRootElement());
        BaseViolationFact fact = new BaseViolationFact(factElement, ruleID, author);
        fact.setProperty(PROPERTY_INTERVAL, String.valueOf(getInterval()));
        fact.setProperty(PROPERTY_WORKITEM_TYPE, configurationHelper.getWorkItemType());
        fact.setProperty(PROPERTY_ITERATIONS, getTimepointsAsStr(tmps));
        ++violationCount;
    }

    protected String getTimepointsAsStr(List tmps) {
        StringBuffer res = new StringBuffer();
        for (Iterator tmpIter = tmps.iterator(); tmpIter.hasNext();) {
            ITimePoint tmp = (ITimePoint) tmpIter.next();
            res.append(tmp.getName());
            // The separator goes only between names, giving for example "Sprint 1, Sprint 2,
            // Sprint 3".
            if (tmpIter.hasNext()) {
                res.append(", ");
            }
        }
        return res.toString();
    }

    protected String getId(List tmps) {
        String res = ruleID;
        for (Iterator tmpIter = tmps.iterator(); tmpIter.hasNext();) {
            ITimePoint tmp = (ITimePoint) tmpIter.next();
            // Each timepoint id is appended after a colon in order, so rule "R" with timepoints T1
            // and T2 gives "R:T1:T2".
            res = (new StringBuffer()).append(res).append(":").append(tmp.getID()).toString();
        }
        return res;
    }

    protected int getInterval() throws QCentreException {
        return configurationHelper.getIntConfigurationParameterValue(PARAMETER_INTERVAL);
    }

    /**
     * Both counters are cumulative for the instance and are not reset inside doExecuteRule.
     */
    protected void doStoreScoreData(IValueFactElement fact) {
        fact.setProperty(PROPERTY_VIOLATION_COUNT, String.valueOf(violationCount));
        fact.setProperty(PROPERTY_TOTAL_INTERVALS, String.valueOf(totalIntervals));
    }

    protected void scoreExistenceData(IValueFactElement fact) {
    }

    protected boolean checkCydeviaItemsExistence() throws QCentreException {
        return true;
    }

}
