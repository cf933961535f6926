/*
 * Holds one calendar slot: its 1-based position, its date, which Plan leaves null for undated
 * plans, and its plan day, which is null for skipped weekdays.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.Date;

public class PlanCalendarDay {

    private int mIndex;
    private Date mDate;
    private PlanDay mPlanDay;

    public PlanDay getPlanDay() {
        return mPlanDay;
    }

    public boolean hasPlanDay() {
        return (mPlanDay != null);
    }

    public void setPlanDay(PlanDay planDay) {
        mPlanDay = planDay;
    }

    public Date getDate() {
        return mDate;
    }

    public boolean hasDate() {
        return (mDate != null);
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }
}
