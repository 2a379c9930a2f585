/*
 * Flags a violation when the plan has no current release for the present date under the configured
 * release pattern, and records that outcome as score data. doExecuteRule sets
 * isCurrentReleaseExist and calls createViolation only when the release is missing.
 * doStoreScoreData then reports the flag, so it must run after execution or it reports the default
 * false.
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

import java.util.Date;

/**
 * The rule creates violation if the current release doesn't exist.
 */
public class ReleasePlanning extends BasePlanCheck {

	protected static final String PROPERTY_IS_RELEASE_EXIST = "isCurrentReleaseExist";

	protected boolean isCurrentReleaseExist;

	public ReleasePlanning(String id) {
		instanceID = id;
	}

	protected void doExecuteRule() throws QCentreException {
		try {
			IPlan plan = dataProvider.getPlan();
			// The lookup uses both the environment's current date and the configured release
			// pattern; a CydeviaException from the plan is rethrown wrapped in QCentreException.
			if (plan.getCurrentRelease(Environment.getInstance().getCurrentDate(), configurationHelper.getReleasePattern()) == null) {
				isCurrentReleaseExist = false;
				createViolation();
			}
			else {
				isCurrentReleaseExist = true;
			}

		}
		catch (CydeviaException pe) {
			throw new QCentreException(pe);
		}
	}

	/**
	 * This rule needs no work item type, so this check never blocks execution.
	 */
	protected boolean checkCydeviaItemsExistence() throws QCentreException {
		return true;
	}

	/**
	 * Creates violation object
	 */
	protected void createViolation() {
		// The id is the rule id alone, because there is no release to qualify it, so a run yields
		// at most one violation.
		String id = ruleID;
		Date date = Environment.getInstance().getCurrentDate();

		IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id,
							getProvider(), getViolationType(), Utils.getStrDate(date), ruleFactbase.getRootElement());
		new BaseViolationFact(factElement, ruleID, dataProvider.getProjectManager());
	}

	protected void doStoreScoreData(IValueFactElement fact) {
		fact.setProperty(PROPERTY_IS_RELEASE_EXIST, String.valueOf(isCurrentReleaseExist));
	}

	/**
	 * Empty because checkCydeviaItemsExistence never fails, so there is no existence data to
	 * report.
	 */
	protected void scoreExistenceData(IValueFactElement fact) {
	}

}
