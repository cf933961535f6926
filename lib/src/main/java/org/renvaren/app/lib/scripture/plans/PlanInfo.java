/*
 * Lets the three references be passed around as one value and set or reset together. setInfo fills
 * all three, and clear sets all three to null.
 */
package org.renvaren.app.lib.scripture.plans;

// Holds a plan together with one of its days and items
public class PlanInfo {

    private Plan mPlan;
    private PlanDay mPlanDay;
    private PlanItem mPlanItem;

    public Plan getPlan() {
        return mPlan;
    }

    public void setPlan(Plan plan) {
        mPlan = plan;
    }

    public PlanDay getPlanDay() {
        return mPlanDay;
    }

    public void setPlanDay(PlanDay planDay) {
        mPlanDay = planDay;
    }

    public PlanItem getPlanItem() {
        return mPlanItem;
    }

    public void setPlanItem(PlanItem planItem) {
        mPlanItem = planItem;
    }

    public void clear() {
        mPlan = null;
        mPlanDay = null;
        mPlanItem = null;
    }

    public void setInfo(Plan plan, PlanDay planDay, PlanItem planItem) {
        mPlan = plan;
        mPlanDay = planDay;
        mPlanItem = planItem;
    }

}
