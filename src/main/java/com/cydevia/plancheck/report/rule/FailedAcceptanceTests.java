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
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;
import com.cydevia.qcentreinteraction.polarioninteraction.model.IWorkitem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <ul>
 * <li> Failed Acceptance Tests </li>
 * <ul><li>   There was acceptance failure in defect that was resolved in any release except release planned for this iteration. </li></ul>
 * </ul>
 *
 * @see BasePlanCheck
 */
public class FailedAcceptanceTests extends BasePlanCheck {

/** Iteration name of root fact element attribute. */
protected static final String PROPERTY_ITERATION = "iteration";

/** Unplanned acceptance failures of root fact element attribute. */
protected static final String PROPERTY_UNPLANNED_ACCEPTANCE_FAILURES = "unplannedAcceptanceFailures";

/** Total acceptance test failures count of root fact element attribute. */
protected static final String PROPERTY_TOTAL_ACCEPTANCE_TEST_FAILURES = "totalAcceptanceFailures";

/** Current iteration existence flag of root fact element attribute. */
protected static final String PROPERTY_IS_CURRENT_ITERATION_EXIST = "isCurrentIterationExist";

/** Acceptance tests existence flag of root fact element attribute. */
protected static final String PROPERTY_IS_ACCEPTANCE_TESTS_EXIST = "isAcceptanceTestsExist";

/** Unplanned acceptance failures count. */
protected int unplannedAcceptanceFailures;

/** Total acceptance test failures count. */
protected int totalAcceptanceFailures;

/** Whether an upcoming timepoint exists. */
protected boolean isCurrentIterationExist;

/** Whether any acceptance test work items exist. */
protected boolean isAcceptanceTestsExist;

/** Flag that show if option select in rule setup exist in Cydevia project. */
protected boolean isDefectTypeExist = true;

/** Flag that show if option select in rule setup exist in Cydevia project. */
protected boolean isTestCaseTypeExist = true;

/** Flag that show if option select in rule setup exist in Cydevia project. */
protected boolean isRelationExist = true;

/** Relation type selected in rule setup. */
protected String relationType;


  /**
   * Instantiates a new failed acceptance tests.
   *
   * @param id the id
   */
  public FailedAcceptanceTests(String id) {
    super();
    instanceID = id;
  }

  /**
   * Do execute rule.
   *
   * @throws QCentreException the q centre exception
   * @see com.cydevia.qcentreinteraction.audit.model.impl.AbstractRule#doExecuteRule()
   */
  protected void doExecuteRule() throws QCentreException {
    // Any exception, including a QCentreException raised inside performCheck, is rethrown wrapped
    // in a new QCentreException.
    try {
      List acceptanceTests = dataProvider.getWorkitemsByType(configurationHelper.getWorkItemTo());
      // With no acceptance test work items the rule stops here. No timepoints are read and no
      // violations are created, so both counters stay at zero and isCurrentIterationExist keeps
      // its default false.
      if (acceptanceTests == null || acceptanceTests.isEmpty()) {
        isAcceptanceTestsExist = false;
        return;
      } else {
        isAcceptanceTestsExist = true;
      }

      // Only the next two upcoming timepoints count as the iteration a work item may be planned
      // for.
      List nearestTimepoints = getNearestTimepoints(2);
      // With no upcoming timepoint nothing can count as planned, so no linked work item is checked
      // or counted.
      if (nearestTimepoints.isEmpty()) {
        isCurrentIterationExist = false;        
        return;
      } else {
        isCurrentIterationExist = true;        
      }

      performCheck(nearestTimepoints);
    } catch (Exception pe) {
      throw new QCentreException(pe);
    }
  }

  /**
   * Counts linked work items whose resolution matches the rule setup and
   * creates a violation for each one that is not planned in the given
   * timepoints.
   *
   * @param nearestTimepoints
   * @throws QCentreException
   * @throws CydeviaException target is inaccessible
   */
  protected void performCheck(List nearestTimepoints) throws QCentreException,
    CydeviaException {
    // Only from-type work items linked to to-type work items through the configured relation are
    // examined.
    List wis = dataProvider.getWorkitemsWithLinks(configurationHelper.getWorkItemFrom(),
      configurationHelper.getWorkItemTo(), configurationHelper.getRelation());
    if (!wis.isEmpty()) {
      Iterator iter = wis.iterator();
      while (iter.hasNext()) {
        IWorkitem wi = (IWorkitem) iter.next();

        // The total counts every item whose resolution matches the setup, planned or not. Only the
        // unplanned ones get a violation, so the unplanned count never exceeds the total.
        if (wi.isResolved() == configurationHelper.isWorkItemResolved()) {
          totalAcceptanceFailures++;

          String wiTmpId = wi.getTimePointId();

          // A work item with no timepoint id never matches and always becomes a violation.
          if (!isContainTimepoint(wiTmpId, nearestTimepoints)) {
            IPlan plan = dataProvider.getPlan();
            ITimePoint wiTmp = plan.getTimepoint(wi.getTimePointId(), configurationHelper.getReleasePattern());
            // A timepoint that cannot be found under the release pattern gives an empty iteration
            // name rather than an error.
            String tmpName = (wiTmp == null ? "" : wiTmp.getName());

            createViolation(wi, tmpName);
          }
        }
      }
    }
  }

  /**
   * Gets the nearest timepoints.
   *
   * @param timepointCount the timepoint count
   * @return the nearest timepoints
   * @throws Exception the exception
   */
  protected List getNearestTimepoints(int timepointCount) throws Exception {
    List res = new ArrayList();

    int count = 1;
    IPlan plan = dataProvider.getPlan();
    for (Iterator iter = plan.getTimePoints(configurationHelper.getReleasePattern()).iterator(); iter.hasNext();) {
      ITimePoint tmp = (ITimePoint) iter.next();
      // The test uses a strict "after", so a timepoint dated exactly at the current date is not
      // upcoming. The result keeps the order that getTimePoints returns.
      if (!tmp.getDate().after(Environment.getInstance().getCurrentDate())) continue;

      res.add(tmp);

      // The count is compared before it is incremented, so the loop stops once timepointCount
      // items are collected. With 2, the first add tests 1 >= 2 and goes on, and the second tests
      // 2 >= 2 and stops. A count below 1 still lets one timepoint through.
      if (count++ >= timepointCount) break;
    }

    return res;
  }

  /**
   * Checks if is contain timepoint.
   *
   * @param tmpId the string id
   * @param timepoints the list of timepoints
   * @return the boolean value
   */
  protected boolean isContainTimepoint(String tmpId, List timepoints) {
    boolean isContain = false;

    // A null id or an empty list gives false, which callers treat as unplanned.
    if (tmpId == null || timepoints.isEmpty()) return isContain;

    for (Iterator iter = timepoints.iterator(); iter.hasNext();) {
      ITimePoint tmp = (ITimePoint) iter.next();
      // Timepoints match only by exact, case-sensitive ID equality.
      if (tmpId.equals(tmp.getID())) {
        isContain = true;
        break;
      }
    }

    return isContain;
  }

  /**
   * {@inheritDoc}
   * <br><br>Checks if option workItemTypeFrom exist in Cydevia project,
   * workItemTypeTo exist in Cydevia project and workItemRelationType
   * exist in Cydevia project.
   *
   * @return the boolean value
   * @throws QCentreException
   */
  protected boolean checkCydeviaItemsExistence() throws QCentreException {
    boolean canExecute = true;
    String defectWi = configurationHelper.getWorkItemFrom();
    String testCaseWi = configurationHelper.getWorkItemTo();

    // All three checks run even after one fails, so every missing item gets its own flag for
    // scoreExistenceData.
    if (!dataProvider.containWorkitemType(defectWi)) {
      isDefectTypeExist = false;
      canExecute = false;
    }

    if (!dataProvider.containWorkitemType(testCaseWi)) {
      isTestCaseTypeExist = false;
      canExecute = false;
    }

    // This is kept so scoreExistenceData can report which relation was looked up.
    relationType = configurationHelper.getRelation();
    if (!dataProvider.containWorkItemRelation(relationType)) {
      isRelationExist = false;
      canExecute = false;
    }

    return canExecute;
  }

  /**
   * Creates the violation.
   *
   * @param wi the wi
   * @param iterationName the iteration name
   * @throws QCentreException the q centre exception
   */
  protected void createViolation(IWorkitem wi, String iterationName)
    throws QCentreException {
    // The count rises once per violation, so it equals the number of violations created.
    unplannedAcceptanceFailures++;
    
    // The violation id joins the rule id and the work item id, e.g. rule "R1" and item "WI-7" give
    // "R1:WI-7".
    String id = new StringBuffer().append(ruleID).append(":")
        .append(wi.getID()).toString();
    String author = dataProvider.getProjectManager();
    String strDate = Utils.getStrDate(Environment.getInstance().getCurrentDate());
    IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(
      id, getProvider(), getViolationType(), strDate, ruleFactbase.getRootElement());

    WorkitemViolationFact fact = new WorkitemViolationFact(factElement,
      wi, author, ruleID);
    fact.setProperty(PROPERTY_ITERATION, iterationName);
  }

  /**
   * {@inheritDoc}
   * <br><br>Sets to root fact element attributes values of unplanned and
   * total acceptance failures, is current iteration exist and is acceptance
   * tests exist.
   *
   * @param fact
   */
  protected void doStoreScoreData(IValueFactElement fact) {
    // All values are stored as strings, and the booleans become "true" or "false".
    fact.setProperty(PROPERTY_UNPLANNED_ACCEPTANCE_FAILURES,
      String.valueOf(unplannedAcceptanceFailures));
    fact.setProperty(PROPERTY_TOTAL_ACCEPTANCE_TEST_FAILURES,
      String.valueOf(totalAcceptanceFailures));
    fact.setProperty(PROPERTY_IS_CURRENT_ITERATION_EXIST, String.valueOf(isCurrentIterationExist));
    fact.setProperty(PROPERTY_IS_ACCEPTANCE_TESTS_EXIST, String.valueOf(isAcceptanceTestsExist));
  }

  /**
   * {@inheritDoc}
   * <br><br>Sets to root fact element attribute value of isDefectTypeExist,
   * isTestCaseTypeExist, isRelationExist and relationType.
   *
   * @param fact
   */
  protected void scoreExistenceData(IValueFactElement fact) {
    fact.setProperty("is-defect-type-exist", String.valueOf(isDefectTypeExist));
    fact.setProperty("is-test-case-type-exist", String.valueOf(isTestCaseTypeExist));
    fact.setProperty("is-work-item-relation-exist", String.valueOf(isRelationExist));
    fact.setProperty("work-item-relation-type", relationType);
  }

}
