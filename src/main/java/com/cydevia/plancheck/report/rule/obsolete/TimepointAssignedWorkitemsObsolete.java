/*
 * Checks that the plan timepoint current for the environment's date and the release pattern holds
 * at least a configured minimum of work items of the configured type, and builds a violation fact
 * when it holds fewer. doExecuteRule reads the configuration and finds the current timepoint; only
 * when one exists does checkIteration count the matches through getUserStoriesNumber and call
 * createViolation. The count, the minimum and the existence flag stay in fields so that
 * doStoreScoreData can write them, which means doExecuteRule has to run first.
 */
package com.cydevia.plancheck.report.rule.obsolete;

import com.cydevia.configuration.Environment;
import com.cydevia.plancheck.report.rule.BasePlanCheck;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentreinteraction.BaseViolationFact;
import com.cydevia.qcentreinteraction.audit.model.QCentreException;
import com.cydevia.qcentreinteraction.audit.util.Utils;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IPlan;
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TimepointAssignedWorkitemsObsolete extends BasePlanCheck {

    protected static final String PARAMETER_MINIMAL_USER_STORIES_NUMBER = "minimal-user-stories-number";
    protected static final String PROPERTY_IS_CURRENT_ITERATION_EXIST = "is current iteration exist";
    protected static final String PROPERTY_ITERATION_NAME = "iteration-name";
    protected static final String PROPERTY_MINIMAL_USER_STORIES_NUMBER = "minimal-user-stories-number";
    protected static final String PROPERTY_USER_STORIES_NUMBER = "user-stories-number";

    protected int minimalUserStoriesNumber;
    protected String type;
    protected boolean isCurrentTimepointExist;
    protected int userStoriesNumber;

    public TimepointAssignedWorkitemsObsolete(String id) {
        instanceID = id;
    }

    protected void doExecuteRule() throws QCentreException {

        try {
            minimalUserStoriesNumber = configurationHelper
                    .getIntConfigurationParameterValue(PARAMETER_MINIMAL_USER_STORIES_NUMBER);
            type = configurationHelper.getWorkItemType();
            IPlan plan = dataProvider.getPlan();
            // The current timepoint is chosen from the environment's date and the release pattern,
            // and null means there is none, so no count is made.
            ITimePoint currentTmp = plan.getCurrentTimepoint(Environment.getInstance().getCurrentDate(),
                    configurationHelper.getReleasePattern());
            if (currentTmp != null) {
                isCurrentTimepointExist = true;
                checkIteration(plan, currentTmp);
            } else {
                isCurrentTimepointExist = false;
            }
        } catch (Exception pe) {
            // Every exception, including one from the configuration lookups, is wrapped so callers
            // see only QCentreException.
            throw new QCentreException(pe);
        }
    }

    protected void checkIteration(IPlan plan, ITimePoint currentTmp) throws Exception {
        List tmpWis = plan.getWorkitems(currentTmp.getID(), configurationHelper.getReleasePattern());
        userStoriesNumber = getUserStoriesNumber(tmpWis);
        // The test is strict: with a minimum of 3, a timepoint with 3 matching items passes and
        // one with 2 gets a violation.
        if (userStoriesNumber < minimalUserStoriesNumber) {
            createViolation(currentTmp);
        }
    }

    protected void createViolation(ITimePoint currentTmp) {
        // The id is the rule id and the timepoint id, for example "R1:T5", so there is one
        // violation id per rule and timepoint.
        String id = (new StringBuffer()).append(ruleID).append(":").append(currentTmp.getID()).toString();
        Date date = currentTmp.getDate();
        String author = dataProvider.getProjectManager();
        // The violation is dated with the timepoint's date and attached under the root element of
        // the rule's fact base.
        IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id, getProvider(),
                getViolationType(), Utils.getStrDate(date), ruleFactbase.getRootElement());
        BaseViolationFact fact = new BaseViolationFact(factElement, ruleID, author);
        fact.setProperty(PROPERTY_ITERATION_NAME, currentTmp.getName());
        fact.setProperty(PROPERTY_USER_STORIES_NUMBER, String.valueOf(userStoriesNumber));
        fact.setProperty(PROPERTY_MINIMAL_USER_STORIES_NUMBER, String.valueOf(minimalUserStoriesNumber));
    }

    protected int getUserStoriesNumber(List tmpWis) {
        int res = 0;
        for (Iterator iter = tmpWis.iterator(); iter.hasNext();) {
            IWorkitem wi = (IWorkitem) iter.next();
            // The configured type is the receiver of equals, so a work item whose type id is null
            // is simply not counted.
            if (type.equals(wi.getTypeOpt().getId())) {
                ++res;
            }
        }
        return res;
    }

    /**
     * If no current timepoint was found, userStoriesNumber keeps its earlier value, 0 on a fresh
     * instance.
     */
    protected void doStoreScoreData(IValueFactElement fact) {
        fact.setProperty(PROPERTY_IS_CURRENT_ITERATION_EXIST, String.valueOf(isCurrentTimepointExist));
        fact.setProperty(PROPERTY_USER_STORIES_NUMBER, String.valueOf(userStoriesNumber));
        fact.setProperty(PROPERTY_MINIMAL_USER_STORIES_NUMBER, String.valueOf(minimalUserStoriesNumber));
    }

    protected void scoreExistenceData(IValueFactElement fact) {
    }

    /**
     * Returns true without any lookup, so this rule always passes the existence check.
     */
    protected boolean checkCydeviaItemsExistence() throws QCentreException {
        return true;
    }

}
