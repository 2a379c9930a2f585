/*
 * Violation fact for a single timepoint. It passes the element, rule and author to the base class
 * (note the swapped parameter order) and stores the timepoint's name as "timepoint".
 */
package com.cydevia.plancheck.report.violation;

import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentreinteraction.BaseViolationFact;
import com.cydevia.qcentreinteraction.polarioninteraction.model.ITimePoint;

public class TimePointViolationFact extends BaseViolationFact {

    protected static final String TAG_NAME = "name";

    public TimePointViolationFact(IViolationFactElement violation, ITimePoint timepoint, String author, String rule) {
        super(violation, rule, author);
        setProperty("timepoint", timepoint.getName());
    }

}
