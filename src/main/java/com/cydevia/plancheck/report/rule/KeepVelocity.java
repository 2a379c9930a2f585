package com.cydevia.plancheck.report.rule;

import com.cydevia.configuration.Environment;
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

/**
 * The rule checks if velocity of the project is smoothing within the time.
 */
public class KeepVelocity extends BasePlanCheck {

	/**
	 * Integer percentage; calculateVelocity reports a violation only when the gap is strictly
	 * greater than this value.
	 */
	protected static final String PARAMETER_DIFFERENCE_THRESHOLD = "velocity-difference-threshold";

	protected static final String PROPERTY_TOTAL_ITERATION_ESTIMATION = "totalIterationEstimation";

	protected static final String PROPERTY_PROJECT_VELOCITY = "projectVelocity";

	protected double projectVelocity;

	protected double totalIterationEstimation;

	/**
	 * Starts true; only checkCydeviaItemsExistence sets it to false, at the first configured type
	 * the project lacks.
	 */
	protected boolean isWorkitemTypeExist = true;

	protected String workItemType;

	public KeepVelocity(String id) {
		instanceID = id;
	}

	protected void doExecuteRule() throws QCentreException {
		try {
			IPlan plan = dataProvider.getPlan();
			Date currentDate = Environment.getInstance().getCurrentDate();
			// The scan treats the time points as being in date order; the first one is taken as
			// the previous time point, and counts only if its date has passed.
			Iterator tmpIter = plan.getTimePoints(configurationHelper.getReleasePattern()).iterator();
			ITimePoint previousTimepoint = null;
			ITimePoint currentTimepoint = null;

			// timepoint has passed and it is previous iterataion
			if (tmpIter.hasNext()) {
				previousTimepoint = (ITimePoint) tmpIter.next();
			}

			// find next incoming timepoint
			while (tmpIter.hasNext()) {
				ITimePoint tmp = (ITimePoint) tmpIter.next();
				// A time point dated exactly on the current date counts as the upcoming one, not
				// as passed.
				if (tmp.getDate().compareTo(currentDate) >= 0) {
					currentTimepoint = tmp;
					break;
				}
				// Each passed time point replaces the last, so the previous time point ends as the
				// latest one before the current date.
				previousTimepoint = tmp;
			}

			// calculate velocity
			if (previousTimepoint != null && currentTimepoint != null
							&& previousTimepoint.getDate().compareTo(currentDate) < 0) {
				calculateVelocity(previousTimepoint, currentTimepoint, plan);
			}
		}
		catch (Exception pe) {
			// Any exception, including runtime ones, leaves this method as a QCentreException.
			throw new QCentreException(pe);
		}
	}

	/**
	 * If difference between cumulative initial estimation of workitems in
	 * current iteration and actual velocity is more than threshold value than
	 * violation object will be created.
	 * 
	 * @param previousTimepoint
	 *            the time point which was related to previos iteration
	 * @param currentTimepoint
	 *            the time point which was related to current iteration
	 * @param plan
	 *            object which provides opportunity to extract workitems planned
	 *            in iterations
	 * @throws Exception
	 */
	protected void calculateVelocity(ITimePoint previousTimepoint, ITimePoint currentTimepoint, IPlan plan)
						throws Exception {
		// project velocity = cumulative sum of WIs' initial estimations in
		// previous iteration
		projectVelocity = getIterationVelocity(previousTimepoint, plan, true);

		// current total estimation = cumulative sum of WIs' initial
		// estimations in current iteration
		totalIterationEstimation = getIterationVelocity(currentTimepoint, plan, false);

		// Guards both divisions below; if either sum is zero, both are reset and no violation is
		// possible.
		if (totalIterationEstimation != 0 && projectVelocity != 0) {

			int overduePercentage = 0;
			// The smaller sum is always divided by the larger, so the gap stays within 0..100
			// whichever side is bigger. Velocity 8, estimation 6: 6/8 = 0.75, so 100 - 75 = 25.
			if (totalIterationEstimation <= projectVelocity) {
				// The int cast truncates: a ratio of 0.756 gives 75, so the gap is 25, not 24.4.
				overduePercentage = 100 - (int) ((totalIterationEstimation / projectVelocity) * 100);
			}
			else {
				overduePercentage = 100 - (int) ((projectVelocity / totalIterationEstimation) * 100);
			}

			// if difference between project velocity & total estimation in
			// currect iteration is more than threshold value than violation
			// object will be created
			int diffThreshold = configurationHelper.getIntConfigurationParameterValue(PARAMETER_DIFFERENCE_THRESHOLD);

			if (overduePercentage > diffThreshold) {
				createViolation();
			}
		}
		else {
			// Resetting makes doStoreScoreData report 0 for both values rather than a one-sided
			// result.
			projectVelocity = 0;
			totalIterationEstimation = 0;
		}
	}

	/**
	 * Creates violation object holding the project velocity and the total
	 * estimation of the current iteration.
	 */
	protected void createViolation() {
		Date date = Environment.getInstance().getCurrentDate();
		String id = ruleID;

		String author = dataProvider.getProjectManager();
		IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(id,
							getProvider(), getViolationType(), Utils.getStrDate(date), ruleFactbase.getRootElement());

		BaseViolationFact fact = new BaseViolationFact(factElement, ruleID, author);

		fact.setProperty(PROPERTY_TOTAL_ITERATION_ESTIMATION, String.valueOf(totalIterationEstimation));
		fact.setProperty(PROPERTY_PROJECT_VELOCITY, String.valueOf(projectVelocity));
	}

	/**
	 * Collects information about plan for cumulative sum of WIs' initial
	 * estimation.
	 * 
	 * @param previousTimepoint
	 *            the time point which was related to previos iteration
	 * @param plan
	 *            object which provides opportunity to extract workitems planned
	 *            in iterations
	 * @param isPrevios
	 *            showes to get workitems for iteration decrease or for current
	 *            iteration
	 * @return cumulative sum of WIs' initial estimation.
	 * @throws Exception
	 */
	protected double getIterationVelocity(ITimePoint previousTimepoint, IPlan plan, boolean isPrevios) throws Exception {
		double res = 0;
		// Called for both the previous and the current time point; the parameter name does not
		// limit it to the previous one.
		List wis = plan.getWorkitems(previousTimepoint.getID(), configurationHelper.getReleasePattern());
		// A null list gives a sum of 0.
		if (wis != null) {
			Iterator iter = wis.iterator();
			while (iter.hasNext()) {
				IWorkitem wi = (IWorkitem) iter.next();
				if (isAllowedWorkitem(wi, isPrevios)) {
					// Converts hours to working days: 16 hours at 8 hours per day adds 2.0.
					res += wi.getInitialEstimateAsTime() / dataProvider.getHoursInWorkingDay();
				}
			}
		}
		// Rounded once after summing, so rounding is not applied per work item.
		res = Utils.roundToHundreds(res);
		return res;
	}

	/**
	 * Checks whether passed WI is allowed to count in velocity calculation
	 * 
	 * @param wi
	 * @param isPrevios
	 * @return true if WI is appropriate for velocity calculation
	 * @throws QCentreException
	 */
	protected boolean isAllowedWorkitem(IWorkitem wi, boolean isPrevios) throws QCentreException {
		boolean isAllowed = false;
		List types = configurationHelper.getWorkItemTypes();

		// The current iteration counts every configured type whatever its resolution. The previous
		// one also needs the resolution to match the configured flag.
		if (!isPrevios && types.contains(wi.getTypeOpt().getId())) {
			isAllowed = true;
		}
		else {
			if (isPrevios
								&& types.contains(wi.getTypeOpt().getId())
								&& wi.isResolved() == configurationHelper.isWorkItemResolved()) {
				isAllowed = true;
			}
		}

		return isAllowed;
	}

	protected boolean checkCydeviaItemsExistence() throws QCentreException {
		boolean canExecute = true;

		List wiTypes = configurationHelper.getWorkItemTypes();
		Iterator iter = wiTypes.iterator();

		// Stops at the first missing type, so workItemType names that type for scoreExistenceData.
		// An empty type list returns true and leaves workItemType null.
		while (iter.hasNext()) {
			workItemType = (String) iter.next();
			if (!dataProvider.containWorkitemType(workItemType)) {
				isWorkitemTypeExist = false;
				canExecute = false;
				break;
			}
		}
		return canExecute;
	}

	protected void doStoreScoreData(IValueFactElement fact) {
		fact.setProperty(PROPERTY_TOTAL_ITERATION_ESTIMATION, String.valueOf(totalIterationEstimation));
		fact.setProperty(PROPERTY_PROJECT_VELOCITY, String.valueOf(projectVelocity));
	}

	protected void scoreExistenceData(IValueFactElement fact) {
		fact.setProperty("is-work-item-type-exist", String.valueOf(isWorkitemTypeExist));
		fact.setProperty("work-item-type", workItemType);
	}

}
