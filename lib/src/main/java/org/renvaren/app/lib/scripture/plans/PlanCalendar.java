/*
 * Holds the plan's days laid out in calendar order. Each entry is numbered from 1 by position and
 * carries an optional plan day and an optional date. Entries are only appended through addDay, and
 * each lookup is a linear scan that returns the first match or null.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.renvaren.app.lib.common.utils.DateUtils;

public class PlanCalendar {

    private final List<PlanCalendarDay> mCalendarDays;

    public PlanCalendar() {
        mCalendarDays = new ArrayList<>();
    }

    public List<PlanCalendarDay> getCalendarDays() {
        return mCalendarDays;
    }

    public void addDay(PlanDay planDay, Date date) {
        PlanCalendarDay calendarDay = new PlanCalendarDay();
        calendarDay.setIndex(mCalendarDays.size()+1); // index value starts at one, not zero
        calendarDay.setPlanDay(planDay);
        calendarDay.setDate(date);
        mCalendarDays.add(calendarDay);
    }

    public PlanCalendarDay getFromIndex(int calendarIndex) {
        PlanCalendarDay day = null;
        for (PlanCalendarDay d : getCalendarDays()) {
            if (d.getIndex() == calendarIndex) {
                day = d;
                break;
            }
        }
        return day;
    }

    /**
     * Matches by identity, so it finds only the PlanDay objects that were added, not copies made
     * with the PlanDay copy constructor.
     */
    public PlanCalendarDay getFromPlanDay(PlanDay planDay) {
        PlanCalendarDay day = null;
        if (planDay != null) {
            for (PlanCalendarDay d : getCalendarDays()) {
                if (d.getPlanDay() == planDay) {
                    day = d;
                    break;
                }
            }
        }
        return day;
    }

    public PlanCalendarDay getFromDate(Date date) {
        PlanCalendarDay day = null;
        for (PlanCalendarDay d : getCalendarDays()) {
            if (DateUtils.isSameDay(d.getDate(), date)) {
                day = d;
                break;
            }
        }
        return day;
    }

    /**
     * Entries without a plan day, such as skipped weekdays, are passed over. Returns the first
     * entry whose day still has an uncompleted item.
     */
    public PlanCalendarDay getNextUncompletedPlanDay() {
        PlanCalendarDay day = null;
        for (PlanCalendarDay d : getCalendarDays()) {
            if (d.hasPlanDay() && !d.getPlanDay().isCompleted()) {
                day = d;
                break;
            }
        }
        return day;
    }

}
