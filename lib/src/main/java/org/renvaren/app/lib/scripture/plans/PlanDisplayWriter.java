package org.renvaren.app.lib.scripture.plans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StyleName;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Builds the HTML pages for reading plans: the chooser, plan details, the day page, the config
 * tab, setup questions and setup completion. Each page is written into the base writer's buffer.
 * Clickable elements carry an id that the page script passes to window.location.href, so those ids
 * act as action URLs for the host.
 */
public class PlanDisplayWriter extends BaseWriter {
	private final AppLibrary mLibrary;
	private String mImagesDir;
	private String mBodyStyle;

	public PlanDisplayWriter(AppLibrary library) {
		super(library, ExportType.APP);
		mLibrary = library;
	}

	public String getHtmlForPlanChooserPage(EnumSet<PlanState> states) {
		start("plan-chooser");

		addLine("<div id=\"plan-page\">");

		String colorTheme = getConfig().getCurrentColorTheme();
		String highlightColor = getConfig().getColorDefs().getColorStringFromName("ContentsItemTouchColor", colorTheme);
		// Paints the touch colour straight away, so the link shows feedback before the navigation
		// to "P-<id>" happens.
		String onClick = "onclick=\"javascript:this.style.background='" + highlightColor + "';\"";

		Plans plans = getLibrary().getPlans().getPlansWithState(states);

		for (Plan plan : plans) {
			String link = "P-" + plan.getId();
			addLine("<a href=\"" + link + "\" class=\"plan-chooser-link\" " + onClick + ">");
			addLine(startDiv("plan-chooser-plan"));

			Image image = getPlanImageForCurrentLanguage(plan);

			if (image != null) {
				String imageFilename = getFullImageFilename(image.getFilename());
				String imgWidth = "50%";
				String style = StringUtils.isNotBlank(imgWidth) ? " style=\"width:" + imgWidth + ";\"" : "";
				addLine("<div class=\"plan-image-block\"" + style + ">");
				addLine("<img class=\"plan-image\" src=\"" + imageFilename + "\">");
				addLine(endDiv());
			}

			// The title and the day count are written only for plans that have a title.
			if (plan.hasTitle()) {
				addLine("<div class=\"plan-text-block\">");

				addLine("<div class=\"plan-chooser-title\">" + getPlanTitle(plan) + "</div>");

				String days = StringUtils.format(getAppString("Plans_Number_Days"), plan.getDayCount());
				addLine("<div class=\"plan-chooser-days\">" + days + "</div>");

				addLine(endDiv());
			}

			addLine(endDiv());
			addLine("</a>");
		}

		addLine(endDiv());

		endBody();
		endHtml();

		return getHtml();
	}

	private String getFullImageFilename(String imageFilename) {
		// A blank images directory leaves the filename bare. The base URL is added either way.
		String fullFilename = StringUtils.isNotBlank(mImagesDir) ? mImagesDir + "/" + imageFilename : imageFilename;
		return addBaseUrl(fullFilename);
	}

	public String getHtmlForPlanDetails(Plan plan) {
		start("plan-details");

		addLine("<div id=\"plan-page\">");

		writePlanImage(plan);

		if (plan.hasTitle()) {
			addLine(div("plan-title", getPlanTitle(plan)));
		}

		int count = plan.getDayCount();
		addLine(div("plan-days", getStringFormat("Plans_Number_Days", count)));

		if (plan.hasDescription()) {
			String lang = getConfig().getCurrentInterfaceLanguage().getCode();
			String description = plan.getDescription().getStringForLanguageOrDefaultOrFirst(lang);
			addLine(div("plan-description", description));
		}

		Date date = plan.getStateDate();
		String dateStr = formatDateForDisplay(date);
		// Non-breaking spaces keep the formatted date on one line. A null date gives an empty
		// string here.
		dateStr = dateStr.replace(" ", "&nbsp;");

		// Only STARTED and COMPLETED get a date line. Other states write nothing.
		switch (plan.getState()) {
			case STARTED: {
				String message = getStringFormat("Plans_Date_Started", dateStr);
				addLine(div("plan-state-and-date", message));
				break;
			}
			case COMPLETED: {
				String message = getStringFormat("Plans_Date_Completed", dateStr);
				addLine(div("plan-state-and-date", message));
				break;
			}
		}
		// The button div's id ("PLAN-start" or "PLAN-continue") is the URL the button script
		// navigates to.
		if (!plan.isStarted()) {
			// Add "Start Plan" button:
			addLine(startDiv("plan-button-block"));
			String caption = plan.getState() == PlanState.COMPLETED ? getString("Plans_Button_Start_Again") : getString("Plans_Button_Start_Plan");
			addLine(div("plan-button", "PLAN-start", caption));
			addLine(endDiv());
		} else {
			addLine(startDiv("plan-button-block"));
			String caption = getString("Plans_Button_Continue_Reading");
			addLine(div("plan-button", "PLAN-continue", caption));
			addLine(endDiv());
		}

		addLine(endDiv());

		addLine("<script>");

		writeJavaScriptForButtonHandling();

		addLine("</script>");

		endBody();
		endHtml();


		return getHtml();
	}

	/**
	 * Climbs from the clicked node to the nearest ancestor that has an id, then navigates to that
	 * id. Only elements whose class is "plan-button" get the handler.
	 */
	private void writeJavaScriptForButtonHandling() {
		addLine("function onClickButton(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    window.location.href = target.id;");
		addLine("}");
		addLine("");
		addLine("window.onload = function() {");
		addLine("    els = document.getElementsByClassName('plan-button');");
		addLine("");
		addLine("    for (var i = 0; i < els.length; i++) {");
		addLine("        els[i].addEventListener('click', onClickButton, false);");
		addLine("    }");
		addLine("");
		addLine("}");
	}

	/**
	 * The image for the interface language wins. Otherwise the default image is used. The result
	 * is null unless the chosen image has a filename.
	 */
	private Image getPlanImageForCurrentLanguage(Plan plan) {
		String lang = getConfig().getCurrentInterfaceLanguage().getCode();
		Image image = plan.getImage(lang);

		if ((image == null) || !image.hasFilename()) {
			image = plan.getImage();
		}

		return ((image != null) && image.hasFilename()) ? image : null;
	}

	private String getPlanTitle(Plan plan) {
		String lang = getConfig().getCurrentInterfaceLanguage().getCode();
		return plan.getTitle().getStringForLanguageOrDefaultOrFirst(lang);
	}

	/**
	 * The format gives a two-digit day, the full month name and a four-digit year in the chosen
	 * locale. A null date gives "".
	 */
	private String formatDateForDisplay(Date date) {
		Locale locale = getLocale();

		if (locale == null) {
			locale = Locale.US;
		}

		SimpleDateFormat dest = new SimpleDateFormat("dd MMMM yyyy", locale);
		return (date != null) ? dest.format(date) : "";
	}

	public String getHtmlForPlanDayPage(Plan plan, int calendarIndex) {
		PlanCalendarDay calendarDay = plan.getPlanCalendar().getFromIndex(calendarIndex);
		// Item rows get click handlers only while the plan is started.
		boolean hasItemLinks = plan.isStarted();

		start("plan-day");

		addLine("<div id=\"plan-page\">");

		writePlanImage(plan);
		writePlanDays(plan, calendarIndex);

		addLine(NEWLINE);
		addLine(startDiv("plan-items", "container"));

		addHtmlForPlanItems(calendarDay);

		addLine(endDiv());

		addLine(endDiv());

		addLine(NEWLINE);
		addLine("<script>");

		addLine("function onClickDay(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    if (target.id.indexOf('D-') != 0) { return; }");
		// Strips the "D-" prefix, leaving the calendar index.
		addLine("    var dayId = target.id.substring(2);");
		// The APP export moves the selection classes in place and then navigates to "D-<index>".
		// The HTML export loads the static page "plan-<id>-<index>.html". This path expects
		// exactly one box to be marked selected, which holds only when calendarIndex matches a
		// calendar day.
		if (getExportType() == ExportType.APP) {
			addLine("    const prevDay = document.querySelector('.plan-day-box-selected');");
			addLine("    prevDay.classList.remove('plan-day-box-selected');");
			addLine("    prevDay.classList.remove('selected');");
			addLine("    prevDay.classList.add('plan-day-box-unselected');");
			addLine("    const dayDiv  = document.getElementById('D-' + dayId);");
			addLine("    dayDiv.classList.remove('plan-day-box-unselected');");
			addLine("    dayDiv.classList.add('selected');");
			addLine("    dayDiv.classList.add('plan-day-box-selected');");
			addLine("    window.location.href = target.id;");
		} else {
			addLine("    window.location.href = \"plan-" + plan.getId() + "-\" + dayId + \".html\";");
		}
		addLine("}");
		addLine("");

		addLine("function onClickItem(e) {");

		String colorTheme = getConfig().getCurrentColorTheme();
		String highlightColor = getConfig().getColorDefs().getColorStringFromName("PlanItemTouchColor", colorTheme);

		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    target.style.backgroundColor = '" + highlightColor + "';");
		addLine("    window.location.href = target.id;");
		addLine("}");
		addLine("");

		// Swaps in the fragment produced by getHtmlForPlanItems without reloading the page. It
		// targets the div given the id "container" below.
		addLine("function replaceHtmlInsideContainer(htmlString) {");
		addLine("    const containerDiv = document.getElementById('container');");
		addLine("    containerDiv.innerHTML = '';");
		addLine("    const tempDiv = document.createElement('div');");
		addLine("    tempDiv.innerHTML = htmlString;");
		addLine("    while (tempDiv.firstChild) {");
		addLine("        containerDiv.appendChild(tempDiv.firstChild);");
		addLine("    }");
		addLine("    tempDiv.remove();");
		addLine("}");
		addLine("");

		addLine("window.onload = function () {");

		addLine("    var el = document.getElementById(\"scroller\");");
		addLine("    var elRect = el.getBoundingClientRect();");
		addLine("    var elDay = document.getElementById(\"D-" + calendarIndex + "\");");
		addLine("    var elDayRect = elDay.getBoundingClientRect();");
		// Scrolls only when the selected box ends past the visible width, and then centres its
		// right edge. For example, width 300, left 0 and right 420 give scrollLeft = 420 - 0 - 150
		// = 270.
		addLine("    if ((elRect.width > 0) && (elDayRect.right > elRect.width)) {");
		addLine("        el.scrollLeft = elDayRect.right - elRect.left - (elRect.width / 2);");
		addLine("    }");
		addLine("");
		addLine("    els = document.getElementsByTagName('div');");
		addLine("");
		addLine("    for (var i = 0; i < els.length; i++) {");
		// indexOf matches substrings, so every class containing "plan-day-box" gets the handler,
		// including the blank filler boxes.
		addLine("        if (els[i].className.indexOf('plan-day-box') >= 0) {");
		addLine("            els[i].addEventListener('click', onClickDay, false);");
		addLine("        }");
		addLine("    }");
		addLine("");

		if (hasItemLinks) {
			// Item rows are <tr> elements, so this loop does not find them. Clicks reach the
			// handler by bubbling to the "plan-items" container div. The id walk from e.target
			// then stops at the row's "R-<index>".
			addLine("    els = document.getElementsByTagName('div');");
			addLine("");
			addLine("    for (var i = 0; i < els.length; i++) {");
			addLine("        if (els[i].className.indexOf('plan-item') >= 0) {");
			addLine("            els[i].addEventListener('click', onClickItem, false);");
			addLine("        }");
			addLine("    }");
		}

		addLine("}");
		addLine("</script>");

		endBody();
		endHtml();

		return getHtml();
	}

	/**
	 * Clears the buffer and returns only the items fragment, for use with
	 * replaceHtmlInsideContainer. Anything already in the buffer is discarded.
	 */
	public String getHtmlForPlanItems(PlanCalendarDay calendarDay) {
		mHtml.setLength(0);

		addHtmlForPlanItems(calendarDay);

		return getHtml();
	}

	/**
	 * A heading closes any open table, and each run of consecutive non-heading items shares one
	 * table. Index counts every item, headings included, so ids follow the position in getItems().
	 * For example, heading, ref, ref gives rows.
	 */
	private void addHtmlForPlanItems(PlanCalendarDay calendarDay) {

		if ((calendarDay != null) && calendarDay.hasPlanDay()) {
			PlanDay planDay = calendarDay.getPlanDay();

			String lang = getConfig().getCurrentInterfaceLanguage().getCode();
			// This call also replaces the title of each reference item with its display string. It
			// must run before the titles are read in the loop below.
			boolean isRtl = isPlayDayItemsRtl(planDay, lang);

			int index = 0;
			boolean inTable = false;

			for (PlanItem item : planDay.getItems()) {
				boolean completed = item.isCompleted();
				String itemTitle = item.getTitle().getStringForLanguageOrDefaultOrFirst(lang);

				if (item.getItemType() == PlanItemType.HEADING) {
					if (inTable) {
						addLine("</table>");
						inTable = false;
					}

					addLine(div("plan-item-heading", itemTitle));
				} else {
					if (!inTable) {
						String tableStyle = "plan-items-table";

						if (isRtl) {
							tableStyle += " plan-items-table-rtl";
						}

						addLine("<table class=\"" + tableStyle + "\">");
						inTable = true;
					}

					addLine("<tr class=\"plan-item\" id=\"R-" + index + "\">");

					String imgFilename = getFullImageFilename(getCheckboxImageFilename(completed));
					String img = "<img class=\"plan-checkbox-image\" id=\"C-" + index + "\" src=\"" + imgFilename + "\">";
					String itemTitleSpan = "";

					// Item types other than REFERENCE and NOTES leave the title cell empty.
					switch (item.getItemType()) {
						case REFERENCE: {
							itemTitleSpan = span("plan-item-reference", itemTitle);
							break;
						}
						case NOTES: {
							itemTitleSpan = span("plan-item-notes", itemTitle);
							break;
						}
					}

					String style = "plan-item-title";

					if (completed) {
						style += " plan-item-completed";
					}

					// Right-to-left rows put the checkbox cell after the title.
					if (isRtl) {
						style += " plan-item-title-rtl";
						addLine("<td class=\"" + style + "\">" + itemTitleSpan + "</td>");
						addLine("<td class=\"plan-item-checkbox\">" + img + "</td>");
					} else {
						addLine("<td class=\"plan-item-checkbox\">" + img + "</td>");
						addLine("<td class=\"" + style + "\">" + itemTitleSpan + "</td>");
					}

					addLine("</tr>");
				}

				index++;
			}

			if (inTable) {
				addLine("</table>");
			}
		} else {
			addLine(div("plan-items-empty", getString("Plans_Day_Items_Empty")));
		}
	}

	private boolean isPlayDayItemsRtl(PlanDay planDay, String lang) {
		int rtlCount = 0;

		for (PlanItem item : planDay.getItems()) {
			if (item.hasReference()) {
				String refTitle = getLibrary().getReferenceDisplayString(getLibrary().getCurrentBookCollection(), item.getReference());
				item.setTitle(refTitle);
			}

			if (StringUtils.isRtl(item.getTitle().getStringForLanguageOrDefaultOrFirst(lang))) {
				rtlCount++;
			}
		}

		// The result is true only when right-to-left titles are a strict majority. 3 of 5 gives
		// true, 2 of 4 gives false, and an empty list gives false.
		return (rtlCount > (planDay.getItems().size() - rtlCount));
	}

	public String getHtmlForPlanConfigTab() {
		start("plan-config");

		String info = getString("Plans_Config_Setup_Reminders_Info");
		// Keeps the colon on the same line as the word before it.
		info = info.replace(" :", "&nbsp;:");

		addLine(div("plan-config-info", info));
		addLine(div("plan-button plan-config-button", "PLAN-setup-reminders", getString("Plans_Config_Setup_Reminders_Button")));

		info = getString("Plans_Config_Change_Dates_Info");
		info = info.replace(" :", "&nbsp;:");

		addLine(div("plan-config-info", info));
		addLine(div("plan-button plan-config-button", "PLAN-setup-dates", getString("Plans_Config_Change_Dates_Button")));

		info = getString("Plans_Config_Stop_Plan_info");
		info = info.replace(" :", "&nbsp;:");

		addLine(div("plan-config-info", info));
		addLine(div("plan-button plan-config-button", "PLAN-stop", getString("Plans_Button_Stop_Plan")));

		addLine(NEWLINE);
		addLine("<script>");

		writeJavaScriptForButtonHandling();

		addLine("</script>");

		endBody();
		endHtml();

		return getHtml();
	}

	public String getHtmlForPlanSetupQuestion(Plan plan, PlanSetupQuestion question) {
		start("plan-setup");

		String questionText = getString(question.getQuestionStringId());
		// "~" in the question string marks a non-breaking space.
		questionText = questionText.replace("~", "&nbsp;");
		addLine(div("plan-setup-question", questionText));

		addLine(startDiv("plan-setup-answers"));

		// Answer types other than these four write no answers.
		switch (question.getAnswers().getAnswerType()) {
			case RADIO_BUTTONS: {
				addPlanSetupRadioButtons(question);
				break;
			}
			case CHECKBOXES: {
				addPlanSetupCheckboxes(question);
				break;
			}
			case DATE: {
				addPlanSetupDate(question);
				break;
			}
			case TIME: {
				addPlanSetupTime(question);
				break;
			}
		}

		addLine(endDiv());

		String caption = getString("Button_Next");
		addLine(div("plan-button", "PLAN-next", caption));

		addLine(NEWLINE);
		addLine("<script>");

		writeJavaScriptAtEndOfSetupQuestion(question);

		writeJavaScriptForButtonHandling();

		addLine("</script>");

		endBody();
		endHtml();

		return getHtml();
	}

	public String getHtmlForPlanSetupCompleted(Plan plan, PlanSetupType setupType) {
		start("plan-setup");

		String title = null;
		String message = null;

		// For any other setup type, title and message stay null.
		switch (setupType) {
			case START: {
				title = getString("Plans_Setup_Start_Completed_Title");
				message = getString("Plans_Setup_Start_Completed_Message");
				break;
			}
			case DATES: {
				title = getString("Plans_Setup_Dates_Completed_Title");
				message = getString("Plans_Setup_Dates_Completed_Message");
				break;
			}
			case REMINDERS: {
				title = getString("Plans_Setup_Reminders_Completed_Title");
				message = getString("Plans_Setup_Reminders_Completed_Message");
				break;
			}
		}

		addLine(div("plan-setup-title", title));
		addLine(div("plan-setup-message", message));

		String caption = getString("Button_Continue");
		addLine(div("plan-button", "PLAN-continue", caption));

		addLine("<script>");

		writeJavaScriptForButtonHandling();

		addLine("</script>");

		endBody();
		endHtml();


		return getHtml();
	}

	private void addPlanSetupRadioButtons(PlanSetupQuestion question) {
		int index = 0;
		List<PlanSetupAnswer> answers = question.getAnswers();
		boolean isRtl = isRTL();

		for (PlanSetupAnswer answer : answers) {
			String answerName = getString(answer.getAnswerStringId());
			// The answer div id "R-<index>" is the navigation target. The image id "I-<index>" is
			// what changeRadioButton looks up.
			addLine(startDiv("plan-setup-answer", "R-" + index));
			addLine(startDiv(isRtl ? "plan-setup-answer-radio-right" : "plan-setup-answer-radio-left"));

			boolean isSelected = answer.isSelected();
			String imgFilename = getRadioButtonImageFilename(isSelected);
			String img = "<img id=\"I-" + index + "\" src=\"" + imgFilename + "\">";
			addLine("<span>" + img + "</span>");

			addLine(endDiv());
			addLine(div("plan-setup-answer-name", answerName));
			addLine(endDiv());
			index++;
		}
	}

	private void addPlanSetupCheckboxes(PlanSetupQuestion question) {
		int index = 0;
		PlanSetupAnswers answers = question.getAnswers();
		boolean isRtl = isRTL();

		for (PlanSetupAnswer answer : answers) {
			String answerName = getString(answer.getAnswerStringId());
			// Checkbox answers use the prefix "C-", which the host can use to tell them apart from
			// radio answers.
			addLine(startDiv("plan-setup-answer", "C-" + index));
			addLine(startDiv(isRtl ? "plan-setup-answer-radio-right" : "plan-setup-answer-radio-left"));

			String imgFilename = getCheckboxImageFilename(answer.isSelected());
			String img = "<img id=\"I-" + index + "\" src=\"" + imgFilename + "\">";
			addLine("<span>" + img + "</span>");

			addLine(endDiv());
			addLine(div("plan-setup-answer-name", answerName));
			addLine(endDiv());
			index++;
		}
	}

	private void addPlanSetupTime(PlanSetupQuestion question) {
		String timeStr = question.getAnswers().getAnswerText();

		addLine(startDiv("plan-setup-answer-center"));
		addLine(div("plan-setup-answer-time", "PLAN-time", timeStr));
		addLine(endDiv());
	}

	private void addPlanSetupDate(PlanSetupQuestion question) {
		String dateStr = question.getAnswers().getAnswerText();
		Date date = convertStringToDate(dateStr);
		String dateDisplay = formatDateForDisplay(date);

		addLine(startDiv("plan-setup-answer-center"));
		addLine(div("plan-setup-answer-date", "PLAN-date", dateDisplay));
		addLine(endDiv());
	}

	/**
	 * Expects "yyyy-MM-dd". Text that cannot be parsed gives null, which formatDateForDisplay
	 * shows as "".
	 */
	public static Date convertStringToDate(String dateString) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date date;

		try {
			date = dateFormat.parse(dateString);
		} catch (ParseException e) {
			date = null;
		}

		return date;
	}

	private String getRadioButtonImageFilename(boolean checked) {
		String result;

		if (getLibrary().getAppConfig().isDarkColorTheme()) {
			result = checked ? "ic_radio_button_checked_24_white.png" : "ic_radio_button_unchecked_24_white.png";
		} else {
			result = checked ? "ic_radio_button_checked_24_black.png" : "ic_radio_button_unchecked_24_black.png";
		}

		return result;
	}

	private String getCheckboxImageFilename(boolean checked) {
		String result;

		if (getConfig().isDarkColorTheme()) {
			result = checked ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png";
		} else {
			result = checked ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png";
		}

		return result;
	}

	private boolean isRTL() {
		boolean result = false;
		WritingSystem lang = getConfig().getCurrentInterfaceLanguage();

		if (lang != null) {
			result = lang.getTextDirection().isRTL();
		}

		return result;
	}

	/**
	 * This script is emitted after the answers. The listener loop at the end runs immediately
	 * instead of on load, so the answer divs must already exist.
	 */
	private void writeJavaScriptAtEndOfSetupQuestion(PlanSetupQuestion question) {
		addLine("function onClickItem(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    index = target.id.substring(2);");
		addLine("    els = document.getElementsByTagName('img');");
		addLine("");

		switch (question.getAnswers().getAnswerType()) {
			case RADIO_BUTTONS: {
				// Resets every <img> on the page by position. This relies on the radio images
				// being the only images and appearing in index order.
				addLine("    for (var i = 0; i < els.length; i++) {");
				addLine("        isChecked = (i == index);");
				addLine("        changeRadioButton(i, isChecked);");
				addLine("    }");
				addLine("    window.location.href = 'R-' + index;");
				break;
			}
			case CHECKBOXES: {
				addLine("    window.location.href = 'C-' + index;");
				break;
			}
		}

		addLine("}");
		addLine("");

		addLine("function onClickDateTimeItem(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    window.location.href = target.id;");
		addLine("}");
		addLine("");
		addLine("function changeRadioButton(index, value) {");
		addLine("    var el = document.getElementById('I-' + index)");
		addLine("    if (value) {");
		addLine("        el.src = '" + getRadioButtonImageFilename(true) + "';");
		addLine("    }");
		addLine("    else {");
		addLine("        el.src = '" + getRadioButtonImageFilename(false) + "';");
		addLine("    }");
		addLine("}");
		addLine("");
		addLine("function changeCheckbox(index, value) {");
		addLine("    var el = document.getElementById('I-' + index)");
		addLine("    if (value) {");
		addLine("        el.src = '" + getCheckboxImageFilename(true) + "';");
		addLine("    }");
		addLine("    else {");
		addLine("        el.src = '" + getCheckboxImageFilename(false) + "';");
		addLine("    }");
		addLine("}");
		addLine("");
		addLine("els = document.getElementsByTagName('div');");
		addLine("");
		addLine("for (var i = 0; i < els.length; i++) {");
		addLine("    if (els[i].className.indexOf('plan-setup-answer') >= 0) {");
		// The time and date answer divs have classes containing "time" or "date". They navigate to
		// their own ids, "PLAN-time" or "PLAN-date".
		addLine("        if ((els[i].className.indexOf('time') >= 0) || (els[i].className.indexOf('date') >= 0)) {");
		addLine("            els[i].addEventListener('click', onClickDateTimeItem, false);");
		addLine("        }");
		addLine("        else {");
		addLine("            els[i].addEventListener('click', onClickItem, false);");
		addLine("        }");
		addLine("    }");
		addLine("}");
		addLine("");
	}

	/**
	 * The plan image is written only for the HTML export.
	 */
	private void writePlanImage(Plan plan) {
		if ((getExportType() == ExportType.HTML) && plan.hasImage()) {
			String imageFilename = getFullImageFilename(plan.getImage().getFilename());
			addLine(startDiv("plan-image"));
			addLine("<img width=\"100%\" src=\"" + imageFilename + "\">");
			addLine(endDiv());
		}
	}

	/**
	 * Day boxes go straight into the buffer with no separators, so no whitespace falls between the
	 * inline-block boxes, where it would show as gaps.
	 */
	private void writePlanDays(Plan plan, int calendarIndex) {
		addLine(startDiv("plan-days-scroller", "scroller"));

		PlanCalendar planCalendar = plan.getPlanCalendar();
		Calendar calendar = Calendar.getInstance();
		Plans plans = getLibrary().getPlans();
		Locale locale = getLocale();
		StringBuilder sb = getHtmlStringBuilder();

		for (PlanCalendarDay calendarDay : planCalendar.getCalendarDays()) {
			String style = "plan-day-box";

			if (!calendarDay.hasPlanDay()) {
				style += " plan-day-box-empty";
			}

			if (calendarDay.getIndex() == calendarIndex) {
				style += " selected plan-day-box-selected";
			} else if (calendarDay.hasPlanDay()) {
				style += " plan-day-box-unselected";
			}

			// Boxes without a plan day are also marked uncompleted.
			if (calendarDay.hasPlanDay() && calendarDay.getPlanDay().isCompleted()) {
				style += " plan-day-box-completed";
			} else {
				style += " plan-day-box-uncompleted";
			}

			String weekdayStr;
			String dayStr;
			String monthStr;

			// Dated days show the weekday, the day of the month and the upper-cased month. Undated
			// days show the "Plans_Day" label and the calendar index.
			if (calendarDay.hasDate()) {
				calendar.setTime(calendarDay.getDate());
				String dayName = plans.getWeekdayShortName(locale, calendar);
				weekdayStr = div("plan-day-box-weekday", dayName);
				int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
				dayStr = div("plan-day-box-number", Integer.toString(dayOfMonth));
				String monthName = plans.getMonthShortName(locale, calendar);
				monthStr = div("plan-day-box-month", monthName.toUpperCase());
			} else {
				String dayName = getString("Plans_Day");
				weekdayStr = div("plan-day-box-weekday", dayName);
				dayStr = div("plan-day-box-number", Integer.toString(calendarDay.getIndex()));
				monthStr = "";
			}

			String content = "<div class=\"plan-day-box-content\">" + weekdayStr + dayStr + monthStr + "</div>";

			String dayBox = "<div class=\"" + style + "\" id=\"D-" + calendarDay.getIndex() + "\">" + content + "</div>";
			sb.append(dayBox);
		}

		// Pads the strip to at least 8 boxes. For example, 5 days gives 3 blank boxes. The count
		// comes from getDayCount, not from the number of calendar days.
		if (plan.getDayCount() < 8) {
			addBlankDayBoxes(plan, 8 - plan.getDayCount());
		}

		addLine(endDiv());
	}

	private void addBlankDayBoxes(Plan plan, int count) {
		StringBuilder sb = getHtmlStringBuilder();

		for (int i = 0; i < count; i++) {
			sb.append("<div class=\"plan-day-box blank\">");
			sb.append("<div class=\"plan-day-box-content\">").append("&nbsp;").append("</div>");
			sb.append("</div>");
		}
	}

	/**
	 * "en" maps to US and "fr" to FRENCH. Any other code takes the first available locale with
	 * that language, then falls back to the JVM default, so the result is never null.
	 */
	public java.util.Locale getLocale() {
		java.util.Locale locale = null;
		String lang = getConfig().getCurrentInterfaceLanguage().getFirstPartOfCode();

		switch (lang) {
			case "en": {
				locale = Locale.US;
				break;
			}
			case "fr": {
				locale = Locale.FRENCH;
				break;
			}
			default: {
				Locale[] locales = Locale.getAvailableLocales();

				for (Locale loc : locales) {
					if (loc.getLanguage().toLowerCase().equals(lang)) {
						locale = loc;
						break;
					}
				}

				if (locale == null) {
					locale = Locale.getDefault();
				}
			}
		}

		return locale;
	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}

	private Config getConfig() {
		return mLibrary.getConfig();
	}

	/**
	 * The body style must be set before writeHead, because writeCssElements reads it.
	 */
	private void start(String styleName) {
		setBodyStyle(styleName);
		startHtml();
		writeHead();
		startBody(styleName);
	}

	private String getBodyStyle() {
		return mBodyStyle;
	}

	private void setBodyStyle(String styleName) {
		mBodyStyle = styleName;
	}

	private void writeHead() {
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		addLine("<title>" + getString("Menu_Plans") + "</title>");

		writeStyles();

		endHead();
		addLine("");
	}

	private void writeStyles() {
		addLine("<style type=\"text/css\">");
		writeCssElements();
		addLine("</style>");
	}

	private void writeCssElements() {
		Config config = getConfig();
		writeFontsToCss(config.getFonts(), getFontDir(), mHtml);

		int fontSize = config.getContentsFontSize();

		// The contents font size applies only to the chooser body, and only when it is positive.
		if (fontSize > 0) {
			Style bodyStyle = config.getStyles().getStyle("body.plan-chooser");

			if (bodyStyle != null) {
				bodyStyle.addOrModifyDeclaration("font-size", config.getContentsFontSize() + "px");
			}
		}

		Style bodyStyle = config.getStyles().getStyle("body." + getBodyStyle());

		if (bodyStyle != null) {
			bodyStyle.addOrModifyDeclaration("margin-bottom", "80px");
		}

		ColorDefs colorDefs = config.getColorDefs();
		String colorTheme = config.getCurrentColorTheme();
		// The HTML export gets multi-line rules and the app gets single-line rules.
		CssRuleStyle cssStyle = (mExportType == ExportType.HTML) ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE;

		for (Style style : config.getStyles()) {
			// Interface styles and unnamed styles are left out of the page CSS.
			if (!StyleName.isUserInterfaceStyle(style.getName()) && StringUtils.isNotBlank(style.getName())) {
				String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
				addLine(cssRule);
			}
		}

		addLine("#plan-page {");

		if (getExportType() == ExportType.HTML) {
			addLine("    max-width: 500px;");
		} else {
			// The rgba value comes first as a fallback. Engines that accept the "transparent"
			// keyword use the second declaration.
			addLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
			addLine("    -webkit-tap-highlight-color: transparent;");
		}

		addLine("}");
		addLine("div.plan-text-block { overflow: hidden; }");

		List<String> plansStyles = getPlansSpecificStyles();

		for (String style : plansStyles) {
			addLine(style);
		}
	}

	private static List<String> getPlansSpecificStyles() {
		List<String> plansStyles = new ArrayList<>();

		plansStyles.add(".plan-days-scroller { overflow-x: scroll; white-space: nowrap; margin-top: 6px; margin-bottom: 6px; }");
		// Together these three rules hide the scrollbar in WebKit, in legacy Microsoft engines and
		// in Firefox, while keeping horizontal scrolling.
		plansStyles.add(".plan-days-scroller::-webkit-scrollbar { display: none; width: 0; height: 0; }");
		plansStyles.add(".plan-days-scroller { -ms-overflow-style: none; scrollbar-width: none; }");
		plansStyles.add(".plan-day-box { display: inline-block; position:relative; width: 60px; height: 72px; border: 1px solid; border-bottom: 3px solid; text-align: center; cursor: pointer; }");
		plansStyles.add(".plan-day-box.selected { border-top: 3px solid; border-left: 3px solid; border-right: 3px solid; border-bottom: 3px; padding-bottom: 2px; }");
		plansStyles.add(".plan-day-box.blank { border-top: 1px; border-left: 1px; border-right: 1px; border-bottom: 3px solid; }");
		plansStyles.add(".plan-day-box-content { position:absolute; top:50%; left:50%; transform: translate(-50%, -50%); line-height: 1.2; }");
		plansStyles.add(".plan-checkbox-image { display:block; }");

		return plansStyles;
	}
	/**
	 * Returns the same plan-specific rules that are embedded in each page, one per line.
	 */
	public static String getPlansCss() {
		StringBuilder sb = new StringBuilder();
		List<String> planStyles = getPlansSpecificStyles();

		for (String style : planStyles) {
			sb.append(style).append(NEWLINE);
		}

		return sb.toString();
	}

	public void setImagesDir(String dir) {
		mImagesDir = dir;
	}
}
