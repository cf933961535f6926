package org.renvaren.app.builder.common.reader;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.reader.dialog.slideshow.SlideshowConverter;
import org.renvaren.app.builder.scripture.settings.SabSettings;

/**
 * -convert-slideshows: a slideshow that names no PhotoStage project is logged, not read as
 * one (its folder is no project file).
 */
public class SlideshowConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void slideshowWithoutPhotoStageProjectIsLogged() throws Exception {
		// The log is read from the same stories/lost-sheep path under the output folder, so the
		// story's folder path under the input folder must match it.
		File in = tmp.newFolder("in", "stories", "lost-sheep");
		// The slideshow has a slide and a title but names no project file, the case the log
		// message covers.
		Files.write(new File(in, "lost-sheep.slideshow").toPath(),
				"<slideshow><slide><title>The lost sheep</title></slide></slideshow>".getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");

		new SlideshowConverter(new SabSettings()).convert(tmp.getRoot() + "/in", out.getPath());

		String log = new String(Files.readAllBytes(new File(out, "stories/lost-sheep/sab.log").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(log.contains("Photostage project not found"));
	}
}
