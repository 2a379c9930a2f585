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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <ul><li>Failed Automatic Tests</li>
 * <ul><li>There was unit test failure in defect that was resolved in any
 * release except release planned for this iteration.</ul></ul>
 *
 * @see BasePlanCheck
 */
public class FailedAutomaticTests extends BasePlanCheck {

	/**
	 * Whether an upcoming timepoint exists. 
	 */
	protected boolean isCurrentIterationExist;

	/** Unplanned automatic failures count. */
	protected int unplannedAutomaticFailures;

	/** Total automatic test failures count. */
	protected int totalAutomaticFailures;

	/** Flag that show if option select in rule setup exist in Cydevia project. */
	protected boolean isDefectTypeExist = true;	

	/** Flag that show if option select in rule setup exist in Cydevia project. */
	protected boolean isUnitTestFieldExist = true;	

	/** Iteration name of root fact element attribute. */	
	protected static final String PROPERTY_ITERATION = "iteration";
	/** Unit test of root fact element attribute. */	
	protected static final String PROPERTY_UNIT_TEST = "unit test";
	/** Unplanned automatic failures of root fact element attribute. */
	protected static final String PROPERTY_UNPLANNED_AUTOMATIC_FAILURES = "unplannedAutomaticFailures";
	/** Total automatic failures count of root fact element attribute. */
	protected static final String PROPERTY_TOTAL_AUTOMATIC_FAILURES = "totalAutomaticFailures";
	/** Current iteration existence flag of root fact element attribute. */
	protected static final String PROPERTY_IS_CURRENT_ITERATION_EXIST = "isCurrentIterationExist";

	/**
	 * Instantiates a new failed automatic tests.
	 *
	 * @param id the id
	 */
	public FailedAutomaticTests(String id) {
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
		try{
			// Timepoints are checked first. With none upcoming, the rule returns before any work
			// item is read, so totalAutomaticFailures also stays zero.
			List nearestTimepoints = getNearestTimepoints(2);
			if (nearestTimepoints.isEmpty()) {
				isCurrentIterationExist = false;				
				return;
			} else {
				isCurrentIterationExist = true;				
			}

			// totalAutomaticFailures is incremented inside this call for every matching item,
			// whether it is planned or not.
			List wisWithUnitTest = getUnresolvedWisWithUnitTestField();
			if (wisWithUnitTest.isEmpty()) {
				return;
			}

			for (Iterator iter = wisWithUnitTest.iterator(); iter.hasNext();) {
				IWorkitem wi = (IWorkitem) iter.next();
				String wiTmpId = wi.getTimePointId();

				// A work item with no timepoint id always counts as unplanned.
				if (!isContainTimepoint(wiTmpId, nearestTimepoints)) {
					IPlan plan = dataProvider.getPlan();
					ITimePoint wiTmp = plan.getTimepoint(wi.getTimePointId(), configurationHelper
							.getReleasePattern());
					// A timepoint that cannot be found under the release pattern gives an empty
					// iteration name.
					String tmpName = (wiTmp == null ? "" : wiTmp.getName());

					createViolation(wi, tmpName);
				}
			}

		}catch(Exception pe){
			throw new QCentreException(pe);
		}
	}

	/**
	 * Gets the workitems of option work item type and option resolution
	 * that have a non-empty unit test field.
	 *
	 * @return the unresolved wis with unit test field
	 * @throws QCentreException the q centre exception
	 */
	protected List getUnresolvedWisWithUnitTestField() throws QCentreException {
		List res = new ArrayList();		
		// The filter follows the configured resolution, so resolved items are kept when the setup
		// asks for resolved ones.
		List wis = dataProvider.getTypeWorkitemsByResolution(configurationHelper.getWorkItemType(),
				configurationHelper.isWorkItemResolved());	
		boolean isWorkItemResolved = configurationHelper.isWorkItemResolved();
		for(Iterator iter = wis.iterator(); iter.hasNext();){
			IWorkitem wi = (IWorkitem) iter.next();
			String unitTest = wi.getUnitTest(configurationHelper.getUnitTestField());

			// Resolution is checked again on each item, so items returned with another resolution
			// are dropped. A null or empty unit test value keeps the item out of both the total
			// and the violations.
			if (isWorkItemResolved != wi.isResolved() || unitTest == null || "".equals(unitTest))
				continue;

			totalAutomaticFailures++;

			res.add(wi);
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
		// A null id or an empty list gives false, which the caller treats as unplanned.
		if (tmpId == null || timepoints.isEmpty()) return isContain;

		for (Iterator iter = timepoints.iterator(); iter.hasNext();) {
			ITimePoint tmp = (ITimePoint) iter.next();

			if (tmpId.equals(tmp.getID())) {
				isContain = true;
				break;
			}
		}

		return isContain;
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

		for (Iterator iter = plan.getTimePoints(configurationHelper.getReleasePattern()).iterator(); iter
				.hasNext();) {
			ITimePoint tmp = (ITimePoint) iter.next();
			// The test uses a strict "after", so a timepoint dated exactly at the current date is
			// skipped.
			if (!tmp.getDate().after(Environment.getInstance().getCurrentDate()))
				continue;

			res.add(tmp);

			// The count is compared before it is incremented, so at most timepointCount items are
			// collected, e.g. 2 stops after the second add. A count below 1 still admits one.
			if (count++ >= timepointCount)
				break;
		}

		return res;
	}

	/**
	 * {@inheritDoc}
	 * <br><br>To check option workItemType from Cydevia project then check
	 * option unitTestField from Cydevia project. 
	 *
	 * @return the boolean value
	 * @throws QCentreException
	 */
	protected boolean checkCydeviaItemsExistence() throws QCentreException {
		boolean canExecute = true;		

		// Both checks run even after the first fails, so each missing item sets its own flag.
		if (!dataProvider.containWorkitemType(configurationHelper.getWorkItemType())) {
			canExecute = false;
			isDefectTypeExist = false;			
		}

		if (!dataProvider.containUnitTestField(configurationHelper.getUnitTestField())) {
			isUnitTestFieldExist = false;
			canExecute = false;
		}

		return canExecute;
	}

	/**
	 * Creates the violation.
	 *
	 * @param wi the work item
	 * @param timePointName the time point name
	 * @throws QCentreException the q centre exception
	 */
	protected void createViolation(IWorkitem wi, String timePointName)
	throws QCentreException {
		// The count rises once per violation, so it equals the number of violations created.
		unplannedAutomaticFailures++;

		String id = new StringBuffer().append(ruleID).append(":")
		.append(wi.getID()).toString();
		String author = dataProvider.getProjectManager();
		String strDate = Utils.getStrDate(Environment.getInstance().getCurrentDate());
		IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(
				id, getProvider(), getViolationType(), strDate, ruleFactbase.getRootElement());

		WorkitemViolationFact fact = new WorkitemViolationFact(factElement, wi, author, ruleID);	
		// The value is read from the same configured field that was used for filtering, so it is
		// never null or empty here.
		fact.setProperty(PROPERTY_UNIT_TEST, wi.getUnitTest(configurationHelper.getUnitTestField()));
		fact.setProperty(PROPERTY_ITERATION, timePointName);
	}

	/**
	 * {@inheritDoc}
	 * <br><br>Sets to root fact element attributes values of unplanned and
	 * total automatic failures and is current iteration exist.
	 *
	 * @param fact
	 */
	protected void doStoreScoreData(IValueFactElement fact) {
		fact.setProperty(PROPERTY_UNPLANNED_AUTOMATIC_FAILURES, 
				String.valueOf(unplannedAutomaticFailures));
		fact.setProperty(PROPERTY_TOTAL_AUTOMATIC_FAILURES, 
				String.valueOf(totalAutomaticFailures));
		fact.setProperty(PROPERTY_IS_CURRENT_ITERATION_EXIST, String.valueOf(isCurrentIterationExist));
	}

	/**
	 * {@inheritDoc}
	 * <br><br>Sets to root fact element attribute value of isDefectTypeExist
	 * and isUnitTestFieldExist.
	 *
	 * @param fact
	 */
	protected void scoreExistenceData(IValueFactElement fact) {
		fact.setProperty("is-defect-type-exist", String.valueOf(isDefectTypeExist));		
		fact.setProperty("is-unit-test-field-exist", String.valueOf(isUnitTestFieldExist));
	}

}
