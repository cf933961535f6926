/*
 * Turns sync tasks into aeneas job settings in two forms: a whole XML job file built line by line
 * in the inherited XmlWriter buffer, or one pipe-separated key=value string per task. Both forms
 * write the same head and tail detection and boundary-adjustment settings, read from each task's
 * two SyncTaskDetect objects and its algorithm. getConfigXml clears the buffer before writing, so
 * one writer can be reused across calls. The static methods share only the English-locale number
 * formatters.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.XmlWriter;

public class SyncTaskWriter extends XmlWriter
{
	/**
	 * The task list read on each getConfigXml call; the shown code only reads it.
	 */
	private final SyncTasks mTasks;
	
	public SyncTaskWriter(SyncTasks tasks) {
		mTasks = tasks;
	}
	
	/**
	 * With an empty task list the job still gets language "en" and an empty tasks element.
	 */
	public String getConfigXml(String jobResultsFilename) {
		clear();

		addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		addLine("<job>");
		// Only the first task sets the job language; every task still writes its own
		// task_language.
		String lang = (!mTasks.isEmpty() ? mTasks.get(0).getLangCode() : "en");
		addLine(1, "<job-language>" + lang + "</job-language>");
		addLine(1, "<job-description>aeneas text-audio synchronisation tasks</job-description>");
		addLine("");
		addLine(1, "<tasks>");
		// i counts written tasks, not list positions: it only advances inside the audio check, so
		// a task with a blank audio name leaves no gap in the ids.
		int i = 1;
		for (SyncTask task : mTasks) {
			if (StringUtils.isNotBlank(task.getAudioFilename())) {
				// Puts a blank line between tasks but none before the first one written.
				if (i > 1) {
					addLine("");
				}
				addLine(2, "<task>");
				// The same id serves as both the description and the custom id.
				String taskId = "task" + StringUtils.padWithInitialZeros(i, 3);
				addLine(3, "<task_language>" + task.getLangCode() + "</task_language>");
				addLine(3, "<task_description>" + taskId + "</task_description>");
				addLine(3, "<task_custom_id>" + taskId + "</task_custom_id>");
				// Only the bare filenames are kept, under an "assets/" prefix, so the written
				// paths do not depend on where the files sit locally.
				String textFilename = "assets/" + StringUtils.filenameWithoutPath(task.getPhrasesFilename());
				String audioFilename = "assets/" + StringUtils.filenameWithoutPath(task.getAudioFilename());
				addLine(3, "<is_text_file>" + textFilename + "</is_text_file>");
				addLine(3, "<is_text_type>parsed</is_text_type>");
				addLine(3, "<is_audio_file>" + audioFilename + "</is_audio_file>");
				
				SyncTaskDetect detectHead = task.getDetectHead();
				SyncTaskDetect detectTail = task.getDetectTail();
			
				// The hidden head/tail format is written once per task when either end is
				// auto-detected.
				if (detectHead.isAutoDetect() || detectTail.isAutoDetect()) {
					addLine(3, "<os_task_file_head_tail_format>hidden</os_task_file_head_tail_format>");
				}

				// AUTO_DETECT writes a min/max search window, FIXED_LENGTH a single length, and
				// any other mode writes nothing for this end.
				switch (detectHead.getDetectMode()) {
				case AUTO_DETECT:
					addLine(3, "<is_audio_file_detect_head_min>" +  formatDouble(detectHead.getAutoDetectMinSeconds()) + "</is_audio_file_detect_head_min>");
					addLine(3, "<is_audio_file_detect_head_max>" +  formatDouble(detectHead.getAutoDetectMaxSeconds()) + "</is_audio_file_detect_head_max>");
					break;
				case FIXED_LENGTH:
					addLine(3, "<is_audio_file_head_length>" + formatDouble(detectHead.getFixedSeconds())  + "</is_audio_file_head_length>");
					break;
				default:
					break;
				}

				switch (detectTail.getDetectMode()) {
				case AUTO_DETECT:
					addLine(3, "<is_audio_file_detect_tail_min>" + formatDouble(detectTail.getAutoDetectMinSeconds()) + "</is_audio_file_detect_tail_min>");
					addLine(3, "<is_audio_file_detect_tail_max>" + formatDouble(detectTail.getAutoDetectMaxSeconds()) + "</is_audio_file_detect_tail_max>");
					break;
				case FIXED_LENGTH:
					addLine(3, "<is_audio_file_tail_length>" + formatDouble(detectTail.getFixedSeconds())  + "</is_audio_file_tail_length>");
					break;
				default:
					break;
				}

				if (task.hasAdjustBoundaryAlgorithm()) {
					SyncTaskAdjustBoundaryAlgorithm algorithm = task.getAdjustBoundaryAlgorithm();
					String algName = algorithm.getText();
					algName = StringUtils.removeDigits(algName); // e.g. "percent50" is written as "percent"
					addLine(3,  "<task_adjust_boundary_algorithm>" + algName + "</task_adjust_boundary_algorithm>");
				
					switch (algorithm) {
					case PERCENT:
						// The stored value is rounded to a whole number, e.g. 37.6 is written as
						// 38.
						addLine(3, "<task_adjust_boundary_percent_value>" + formatInt(task.getAdjustBoundaryValue()) + "</task_adjust_boundary_percent_value>");
						break;
					case PERCENT_50:
						// PERCENT_50 ignores the stored value and writes 50.
						addLine(3, "<task_adjust_boundary_percent_value>50</task_adjust_boundary_percent_value>");
						break;
					case AFTER_CURRENT:
						// Second-based values get two decimals, e.g. 1.5 is written as 1.50.
						addLine(3, "<task_adjust_boundary_aftercurrent_value>" + formatDouble(task.getAdjustBoundaryValue()) + "</task_adjust_boundary_aftercurrent_value>");
						break;
					case BEFORE_NEXT:
						addLine(3, "<task_adjust_boundary_beforenext_value>" + formatDouble(task.getAdjustBoundaryValue()) + "</task_adjust_boundary_beforenext_value>");
						break;
					case RATE:
						addLine(3, "<task_adjust_boundary_rate_value>" + formatDouble(task.getAdjustBoundaryValue()) + "</task_adjust_boundary_rate_value>");
						break;
					default:
						break;
					}
				}
				addLine(3, "<os_task_file_name>" + task.getOutputFilename() + "</os_task_file_name>");
				addLine(3, "<os_task_file_format>tsv</os_task_file_format>");
				addLine(2, "</task>");
				i++;
			}
		}
		addLine(1, "</tasks>");
		addLine("");
		// The name is inserted as given; results go into one zip with a flat hierarchy rooted at
		// ".".
		addLine(1, "<os_job_file_name>" + jobResultsFilename + "</os_job_file_name>");
		addLine(1, "<os_job_file_container>zip</os_job_file_container>");
		addLine(1, "<os_job_file_hierarchy_type>flat</os_job_file_hierarchy_type>");
		addLine(1, "<os_job_file_hierarchy_prefix>.</os_job_file_hierarchy_prefix>");
		addLine("</job>");

		return getXmlAsString();
	}
	
	/**
	 * Writes one task's settings with no file names or ids, as pairs joined by "|". A non-blank
	 * paramForHeadLength replaces the computed fixed head length.
	 */
	public static String getTaskConfigString(SyncTask task, String paramForHeadLength) {
		StringBuilder sb = new StringBuilder();
		sb.append("task_language=").append(task.getLangCode());
		sb.append("|is_text_type=parsed");
		sb.append("|os_task_file_format=tsv");
		
		SyncTaskDetect detectHead = task.getDetectHead();
		SyncTaskDetect detectTail = task.getDetectTail();
		
		if (detectHead.isAutoDetect() || detectTail.isAutoDetect()) {
			sb.append("|os_task_file_head_tail_format=").append("hidden");
		}

		switch (detectHead.getDetectMode()) {
		case AUTO_DETECT:
			sb.append("|is_audio_file_detect_head_min=").append(formatDouble(detectHead.getAutoDetectMinSeconds()));
			sb.append("|is_audio_file_detect_head_max=").append(formatDouble(detectHead.getAutoDetectMaxSeconds()));
			break;
		case FIXED_LENGTH:
			sb.append("|is_audio_file_head_length=");
			// If the fallback returns "" (fixed seconds of zero or less), the key is written with
			// an empty value.
			if (StringUtils.isNotBlank(paramForHeadLength)) {
				sb.append(paramForHeadLength);
			} else {
				sb.append(getHeadSecondsString(task));
			}
			break;
		default:
			break;
		}

		switch (detectTail.getDetectMode()) {
		case AUTO_DETECT:
			sb.append("|is_audio_file_detect_tail_min=").append(formatDouble(detectTail.getAutoDetectMinSeconds()));
			sb.append("|is_audio_file_detect_tail_max=").append(formatDouble(detectTail.getAutoDetectMaxSeconds()));
			break;
		case FIXED_LENGTH:
			// from aeneas 1.2.1 on, a fixed tail is given as the length of audio to process
			int cmp = StringUtils.compareVersions(task.getAeneasVersion(), "1.2.1");
			// A comparison of zero or more selects the process-length key; a lower version keeps
			// the older tail-length key.
			boolean hasTailLengthOption = (cmp >= 0);
			if (hasTailLengthOption) {
				double processLength;
				// The length left after removing head and tail: an auto head removes its minimum
				// window. For example, a 120.0 s file with a 3.0 s fixed tail gives 112.00 with a
				// 5.0 s fixed head, 115.00 with an auto head whose minimum is 2.0, and 117.00 with
				// no head setting.
				switch (detectHead.getDetectMode()) {
				case AUTO_DETECT:
					processLength = task.getAudioDuration() - detectHead.getAutoDetectMinSeconds() - detectTail.getFixedSeconds();
					break;
				case FIXED_LENGTH:
					processLength = task.getAudioDuration() - detectHead.getFixedSeconds() - detectTail.getFixedSeconds();
					break;
				default:
					processLength = task.getAudioDuration() - detectTail.getFixedSeconds();
					break;
				}
				sb.append("|is_audio_file_process_length=").append(formatDouble(processLength));
			} else {
				sb.append("|is_audio_file_tail_length=").append(formatDouble(detectTail.getFixedSeconds()));
			}
			break;
		default:
			break;
		}

		if (task.hasAdjustBoundaryAlgorithm()) {
			SyncTaskAdjustBoundaryAlgorithm algorithm = task.getAdjustBoundaryAlgorithm();
			String algName = algorithm.getText();
			algName = StringUtils.removeDigits(algName); // e.g. "percent50" is written as "percent"
			sb.append("|task_adjust_boundary_algorithm=").append(algName);

			switch (algorithm) {
			case PERCENT:
				sb.append("|task_adjust_boundary_percent_value=").append(formatInt(task.getAdjustBoundaryValue()));
				break;
			case PERCENT_50:
				sb.append("|task_adjust_boundary_percent_value=").append("50");
				break;
			case AFTER_CURRENT:
				sb.append("|task_adjust_boundary_aftercurrent_value=").append(formatDouble(task.getAdjustBoundaryValue()));
				break;
			case BEFORE_NEXT:
				sb.append("|task_adjust_boundary_beforenext_value=").append(formatDouble(task.getAdjustBoundaryValue()));
				break;
			case RATE:
				sb.append("|task_adjust_boundary_rate_value=").append(formatDouble(task.getAdjustBoundaryValue()));
				break;
			default:
				break;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Only a head that is not auto-detected and has a positive length gives text, e.g. 2.5 gives
	 * "2.50"; zero, negative or auto-detected heads give "".
	 */
	public static String getHeadSecondsString(SyncTask task) {
		SyncTaskDetect detectHead = task.getDetectHead();
		if (!detectHead.isAutoDetect() && detectHead.getFixedSeconds() > 0) {
			return  formatDouble(detectHead.getFixedSeconds());
		} else {
			return "";
		}
	}
	
	/**
	 * Locale.ENGLISH keeps "." as the decimal mark whatever the default locale is; e.g. 3.14159
	 * gives "3.14".
	 */
	private static String formatDouble(double value) {
		Locale l = Locale.ENGLISH;
		return String.format(l, "%.2f", value);
	}
	
	/**
	 * Rounds half up with no decimal point, e.g. 12.5 gives "13".
	 */
	private static String formatInt(double value) {
		return String.format(Locale.ENGLISH, "%.0f", value);
	}
}
