package org.renvaren.app.lib.scripture.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * A reading plan set up and started as the plan setup page leaves it: its calendar and its next
 * reminder. A plan file saved as the builder's plan dialog saves it and read back.
 */
public class PlanTest {

	/**
	 * One day per reference, JHN.1 onward, with the start date written in Plan's own date format
	 * so the plan can read it back.
	 */
	private static Plan startedPlan(int dayCount, Date startDate, String daysOfWeek) {
		Plan plan = new Plan();
		for (int i = 0; i < dayCount; i++) {
			plan.addDay().addReferenceItem("JHN." + (i + 1));
		}
		plan.setDayCount(dayCount);
		plan.getFeatures().setValue(Plan.PLAN_FEATURE_START_DATE, Plan.getDateFormat().format(startDate));
		plan.getFeatures().setValue(Plan.PLAN_FEATURE_DAYS_OF_WEEK, daysOfWeek);
		plan.setState(PlanState.STARTED);
		return plan;
	}

	/**
	 * The timeout fails the test rather than letting it hang if the search for reading days never
	 * finds one.
	 */
	@Test(timeout = 10000)
	public void everyDayIsReadWhenNoWeekdayIsChosen() {
		// All seven weekday answers left unselected, as the setup page saves them
		Plan plan = startedPlan(3, new Date(), "-------");

		List<PlanCalendarDay> days = plan.getPlanCalendar().getCalendarDays();
		assertEquals(3, days.size());
		// unnumbered days follow on from the day before
		assertEquals(2, days.get(1).getPlanDay().getDay());
		assertEquals(3, days.get(2).getPlanDay().getDay());
	}

	@Test
	public void reminderForALaterStartIsOnItsFirstDay() {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, 3);
		// Every weekday is chosen, so the plan's first day falls on its start date, three days
		// ahead.
		Plan plan = startedPlan(2, start.getTime(), "1234567");
		// a reminder time already past today
		plan.getFeatures().setValue(Plan.PLAN_FEATURE_REMINDER_TIME_1, "00:00");

		Date reminder = plan.getNextReminderDateTime();
		assertNotNull(reminder);
		Calendar expected = Calendar.getInstance();
		expected.setTime(start.getTime());
		Calendar actual = Calendar.getInstance();
		actual.setTime(reminder);
		assertEquals(expected.get(Calendar.DAY_OF_YEAR), actual.get(Calendar.DAY_OF_YEAR));
		// A reminder time of 00:00 gives midnight at the start of that first day.
		assertEquals(0, actual.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void notesWithoutATitleAreSavedAsTheirOwnItem() {
		AppLibrary library = new AppLibrary(AppBuilderProgram.SAB);
		Plan plan = new Plan();
		new PlanParser(library).loadPlanFromStringList(plan, Arrays.asList(
				"\\id plan1", "\\day 1", "\\ref JHN.1", "\\notes", "\\p Read it aloud."));

		Plan saved = new Plan();
		// Round trip: written with PlanWriter and parsed into a fresh Plan.
		new PlanParser(library).loadPlanFromStringList(saved, new PlanWriter().getPlanAsStringList(plan));
		List<PlanItem> items = saved.getDay(1).getItems();
		assertEquals(2, items.size());
		assertEquals(PlanItemType.REFERENCE, items.get(0).getItemType());
		assertEquals(PlanItemType.NOTES, items.get(1).getItemType());
		assertEquals(1, items.get(1).getNotes().size());
	}
}
