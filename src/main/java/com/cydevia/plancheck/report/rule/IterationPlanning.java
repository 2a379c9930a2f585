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
 * <ul>
 * <li>Iteration Planning</li>
 * <ul><li>Current day is planned for a timepoint</li></ul>
 * </ul>
 *
 * @see BasePlanCheck
 */
public class IterationPlanning extends BasePlanCheck {

/** Is iteration exist property. */
protected static final String PROPERTY_IS_ITERATION_EXIST = "isCurrentIterationExist";  
  
/** Is iteration exist. */
protected boolean isCurrentIterationExist;

  /**
   * Instantiates a new iteration planning.
   *
   * @param id the id
   */
  public IterationPlanning(String id) {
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
    try {
      IPlan plan = dataProvider.getPlan();
      // A violation is raised when getCurrentTimepoint finds no timepoint under the release
      // pattern for the current date.
      if (plan.getCurrentTimepoint(Environment.getInstance().getCurrentDate(),
        configurationHelper.getReleasePattern()) == null) {
        isCurrentIterationExist = false;
        createViolation();
      } else {
        isCurrentIterationExist = true;
      }
    } catch (CydeviaException pe) {
      throw new QCentreException(pe);
    }

  }

  /**
   * {@inheritDoc}
   * <br><br>There is no need to check Cydevia items.
   *
   * @return the boolean value
   * @throws QCentreException
   */
  protected boolean checkCydeviaItemsExistence() throws QCentreException {
    // The rule reads only the plan and the release pattern, so there are no work item types,
    // fields or relations to verify.
    return true;
  }

  /**
   * Creates the violation.
   *
   */
  protected void createViolation() {
    // The id is the rule id alone, with no work item part, so a run produces at most one such
    // violation.
    String id = ruleID;
    Date date = Environment.getInstance().getCurrentDate();
    IViolationFactElement factElement = FactBaseFactory.getInstance().createViolationFactElement(
      id, getProvider(), getViolationType(), Utils.getStrDate(date), ruleFactbase.getRootElement());

    new BaseViolationFact(factElement, ruleID, dataProvider.getProjectManager());
  }

  /**
   * {@inheritDoc}
   * <br><br>Sets to root fact element attribute values of is current
   * iteration exist.
   *
   * @param fact
   */
  protected void doStoreScoreData(IValueFactElement fact) {
    fact.setProperty(PROPERTY_IS_ITERATION_EXIST, String.valueOf(isCurrentIterationExist));
  }

  /**
   * {@inheritDoc}
   * <br><br>There is no need to add attributes of score existence.
   *
   * @param fact
   */
  protected void scoreExistenceData(IValueFactElement fact) {
  }

}
