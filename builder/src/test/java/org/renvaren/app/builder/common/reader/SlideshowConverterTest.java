/*
 * Runs SlideshowConverter.convert on an input tree laid out as stories/<name>/<name>.slideshow,
 * then reads what it wrote at the same relative place under the output folder. One case checks
 * that a slideshow without a photostage-project element leads to a message in that story's
 * sab.log. The other supplies a project file and checks that its image path, along with the
 * slideshow's own timing and titles, reaches the written slideshow.
 */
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
 * one (its folder is no project file); one that names a project is written out with its data.
 */
public class SlideshowConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void slideshowWithoutPhotoStageProjectIsLogged() throws Exception {
		File in = tmp.newFolder("in", "stories", "lost-sheep");
		Files.write(new File(in, "lost-sheep.slideshow").toPath(),
				"<slideshow><slide><title>The lost sheep</title></slide></slideshow>".getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");

		// The input root is passed as a path string, and the output for the story folder below it
		// is read back from the same relative place.
		new SlideshowConverter(new SabSettings()).convert(tmp.getRoot() + "/in", out.getPath());

		String log = new String(Files.readAllBytes(new File(out, "stories/lost-sheep/sab.log").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(log.contains("Photostage project not found"));
	}

	@Test
	public void photoStageProjectIsConvertedWithTimingsKept() throws Exception {
		File in = tmp.newFolder("in", "stories", "lost-coin");
		Files.write(new File(in, "lost-coin.slideshow").toPath(),
				("<slideshow><photostage-project>coin.proj</photostage-project>"
						+ "<slide><title>The lost coin</title><timing start=\"1200\" end=\"5400\"/></slide>"
						+ "<slide><title>Found</title></slide></slideshow>").getBytes(StandardCharsets.UTF_8));
		// The effect names clip 9, which made no slide; the second slide has no clip.
		Files.write(new File(in, "coin.proj").toPath(),
				("files=1\nh=1&path=coin.jpg\nsequence=1\nsequenceclips=1\nh=1&hfile=1&out=4000\n"
						+ "effects=1\nh=1&hclip=9&data0=st%3D0%26sl%3D0%26sb%3D1%26sr%3D1%26et%3D0%26el%3D0%26eb%3D1%26er%3D1\n").getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");

		new SlideshowConverter(new SabSettings()).convert(tmp.getRoot() + "/in", out.getPath());

		String xml = new String(Files.readAllBytes(new File(out, "stories/lost-coin/lost-coin.slideshow").toPath()),
				StandardCharsets.UTF_8);
		// The image name comes from the path entry of the project file; the full XML is the
		// failure message.
		assertTrue(xml, xml.contains("<image>coin.jpg</image>"));
		// The first slide's start of 1200 and end of 5400 come through exactly as the slideshow
		// gave them.
		assertTrue(xml, xml.contains("<timing start=\"1200\" end=\"5400\"/>"));
		// The second slide, which has no clip of its own, is still written.
		assertTrue(xml, xml.contains("Found"));
	}
}
