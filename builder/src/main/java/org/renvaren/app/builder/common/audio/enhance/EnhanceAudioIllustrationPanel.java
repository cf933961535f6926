/*
 * Paints a small before, arrow and after diagram for one audio enhancement step, chosen by the
 * Type passed to the constructor. paintComponent works on a copy of the Graphics with antialiasing
 * and a round 2px stroke, then hands it to one per-type painter. Each painter lays out two 150px
 * segments around a 100px arrow zone and draws baselines, word-shaped synthetic waveforms and the
 * arrow. The helpers share the current stroke: paintBaseline and the dashed silence lines change
 * it and restore the round 2px stroke before returning. Colours are picked on every paint from the
 * background's brightness, so the diagram follows light and dark themes.
 */
package org.renvaren.app.builder.common.audio.enhance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class EnhanceAudioIllustrationPanel extends JPanel {
    /**
     * Preferred height; at this height midY is 41, which leaves room for the tallest peak drawn,
     * 24px in the compression diagram.
     */
    private static final int ILLUSTRATION_HEIGHT = 82;
    /**
     * Selects which diagram paintComponent draws; a value without its own branch, including null,
     * falls through to the normalization painter.
     */
    public enum Type {
        PREPARATION, NOISE_REDUCTION, FADES, NORMALIZATION, COMPRESSION
    }

    /**
     * Before waveforms use the purple pair and after waveforms the green pair; the DARK_ variants
     * have higher components so they stand out on a dark background.
     */
    private static final Color LIGHT_BEFORE_COLOR = new Color(126, 92, 170);
    private static final Color LIGHT_AFTER_COLOR = new Color(45, 137, 104);
    private static final Color DARK_BEFORE_COLOR = new Color(184, 143, 230);
    private static final Color DARK_AFTER_COLOR = new Color(81, 194, 148);
    private final Type mType;

    public EnhanceAudioIllustrationPanel(Type type) {
        mType = type;
        // Not opaque, so the parent's background shows through; getBackground is still read by
        // isDarkTheme to choose the palette.
        setOpaque(false);
        // Width 420 fits the 400px layout every painter uses plus its 18px minimum left margin.
        setPreferredSize(new Dimension(420, ILLUSTRATION_HEIGHT));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        // Drawing happens on a copy so the hints and strokes set here do not leak into the
        // caller's Graphics; dispose releases the copy at the end.
        Graphics2D g2d = (Graphics2D)graphics.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        // Every painter centres its waveforms on this line; at the preferred height of 82 it is
        // 41.
        int midY = getHeight() / 2;
        int width = getWidth();
        if (mType == Type.PREPARATION) {
            paintPreparation(g2d, width, midY);
        } else if (mType == Type.NOISE_REDUCTION) {
            paintNoiseReduction(g2d, width, midY);
        } else if (mType == Type.FADES) {
            paintFades(g2d, width, midY);
        } else if (mType == Type.COMPRESSION) {
            paintCompression(g2d, width, midY);
        } else {
            paintNormalization(g2d, width, midY);
        }
        g2d.dispose();
    }

    /**
     * Shows trimming: the left segment has dashed silence around its waveform, while the right
     * segment keeps only the waveform span, with its baseline and boundaries moved onto the
     * waveform's ends.
     */
    private void paintPreparation(Graphics2D g2d, int width, int midY) {
        int segmentWidth = 150;
        int arrowWidth = 100;
        int totalWidth = segmentWidth * 2 + arrowWidth;
        // Centres the 400px layout but keeps at least an 18px margin: at width 420, (420 - 400) /
        // 2 is 10, so startX becomes 18, endX 168 and the second segment spans 268 to 418; at
        // width 500 startX is 50.
        int startX = Math.max(18, (width - totalWidth) / 2);
        int endX = startX + segmentWidth;
        int secondStartX = endX + arrowWidth;
        // The 32px insets stand for the silence: with startX 18 the left waveform runs 50 to 136
        // and the right one 300 to 386, each 86px wide.
        int waveformStartX = startX + 32;
        int waveformEndX = endX - 32;
        int secondWaveformStartX = secondStartX + 32;
        int secondWaveformEndX = secondStartX + segmentWidth - 32;

        paintBaseline(g2d, startX, endX, midY);
        // Dashed lines represent the leading and trailing silence
        g2d.setColor(getMutedColor());
        // Dash pattern of 3px on and 4px off; the round stroke is set back right after the two
        // silence lines so the waveform and boundaries are solid.
        g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f,
                new float[] {3f, 4f}, 0f));
        g2d.drawLine(startX, midY, waveformStartX, midY);
        g2d.drawLine(waveformEndX, midY, endX, midY);
        g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        paintWaveform(g2d, waveformStartX, waveformEndX, midY, getBeforeColor(), 15, 0, 2);
        paintFileBoundary(g2d, startX, midY);
        paintFileBoundary(g2d, endX, midY);

        // The arrow is inset 22px from both segments, so it is 56px long in the 100px gap.
        paintArrow(g2d, endX + 22, secondStartX - 22, midY);

        // The baseline covers only the kept waveform, so the removed silence leaves no line
        // behind.
        paintBaseline(g2d, secondWaveformStartX, secondWaveformEndX, midY);
        paintWaveform(g2d, secondWaveformStartX, secondWaveformEndX, midY, getAfterColor(), 15, 0, 2);
        paintFileBoundary(g2d, secondWaveformStartX, midY);
        paintFileBoundary(g2d, secondWaveformEndX, midY);
    }

    /**
     * Left waveform gets wiggles drawn in the gaps between its words; the right one has the same
     * waveform with flat gaps.
     */
    private void paintNoiseReduction(Graphics2D g2d, int width, int midY) {
        int segmentWidth = 150;
        int arrowWidth = 100;
        int totalWidth = segmentWidth * 2 + arrowWidth;
        int startX = Math.max(18, (width - totalWidth) / 2);
        int endX = startX + segmentWidth;
        int secondStartX = endX + arrowWidth;

        paintBaseline(g2d, startX, endX, midY);
        paintNoisyGaps(g2d, startX, endX, midY, getBeforeColor());
        paintWaveform(g2d, startX, endX, midY, getBeforeColor(), 15, 0);

        paintArrow(g2d, endX + 22, secondStartX - 22, midY);

        paintBaseline(g2d, secondStartX, secondStartX + segmentWidth, midY);
        paintWaveform(g2d, secondStartX, secondStartX + segmentWidth, midY, getAfterColor(), 15, 0);
        paintCleanGaps(g2d, secondStartX, secondStartX + segmentWidth, midY, getAfterColor());
    }

    /**
     * Both sides use two-word waveforms with the same envelope; the only difference is the
     * per-file fade applied on the right.
     */
    private void paintFades(Graphics2D g2d, int width, int midY) {
        int segmentWidth = 150;
        int arrowWidth = 100;
        int totalWidth = segmentWidth * 2 + arrowWidth;
        int startX = Math.max(18, (width - totalWidth) / 2);
        int endX = startX + segmentWidth;
        int secondStartX = endX + arrowWidth;

        paintBaseline(g2d, startX, endX, midY);
        paintAbruptWaveform(g2d, startX, endX, midY, getBeforeColor());

        paintArrow(g2d, endX + 22, secondStartX - 22, midY);

        paintBaseline(g2d, secondStartX, secondStartX + segmentWidth, midY);
        paintFadedWaveform(g2d, secondStartX, secondStartX + segmentWidth, midY, getAfterColor());
    }

    /**
     * Same waveform at amplitude 7 before and 15 after, showing the level raised without a change
     * of shape.
     */
    private void paintNormalization(Graphics2D g2d, int width, int midY) {
        int segmentWidth = 150;
        int arrowWidth = 100;
        int totalWidth = segmentWidth * 2 + arrowWidth;
        int startX = Math.max(18, (width - totalWidth) / 2);
        int endX = startX + segmentWidth;
        int secondStartX = endX + arrowWidth;

        paintBaseline(g2d, startX, endX, midY);
        paintWaveform(g2d, startX, endX, midY, getBeforeColor(), 7, 0);

        paintArrow(g2d, endX + 22, secondStartX - 22, midY);

        paintBaseline(g2d, secondStartX, secondStartX + segmentWidth, midY);
        paintWaveform(g2d, secondStartX, secondStartX + segmentWidth, midY, getAfterColor(), 15, 0);
    }

    /**
     * Before has a loud middle word (24) between quiet ones (8); after brings them to 15, 16 and
     * 15, showing the spread narrowed.
     */
    private void paintCompression(Graphics2D g2d, int width, int midY) {
        int segmentWidth = 150;
        int arrowWidth = 100;
        int totalWidth = segmentWidth * 2 + arrowWidth;
        int startX = Math.max(18, (width - totalWidth) / 2);
        int endX = startX + segmentWidth;
        int secondStartX = endX + arrowWidth;

        paintBaseline(g2d, startX, endX, midY);
        paintWaveformWithAmplitudes(g2d, startX, endX, midY, getBeforeColor(), new int[] { 8, 24, 8 });

        paintArrow(g2d, endX + 22, secondStartX - 22, midY);

        paintBaseline(g2d, secondStartX, secondStartX + segmentWidth, midY);
        paintWaveformWithAmplitudes(g2d, secondStartX, secondStartX + segmentWidth, midY, getAfterColor(),
                new int[] { 15, 16, 15 });
    }

    /**
     * Draws a thin 1px reference line, then restores the round 2px stroke the waveform helpers
     * rely on, so callers need not reset it.
     */
    private void paintBaseline(Graphics2D g2d, int x1, int x2, int midY) {
        g2d.setColor(getBaselineColor());
        g2d.setStroke(new BasicStroke(1f));
        g2d.drawLine(x1, midY, x2, midY);
        g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    }

    /**
     * Picks two words for spans under 100px and three otherwise, so the 150px segments get three.
     */
    private void paintWaveform(Graphics2D g2d, int startX, int endX, int midY, Color color,
            int amplitude, int noise) {
        int wordCount = endX - startX < 100 ? 2 : 3;
        paintWaveform(g2d, startX, endX, midY, color, amplitude, noise, wordCount);
    }

    /**
     * Builds one Path2D with a sub-path per word, 18px apart; each word is a 28-half-cycle sine
     * shaped by a half-sine envelope, so every word starts and ends on midY, with a 71-half-cycle
     * sine added in proportion to noise.
     */
    private void paintWaveform(Graphics2D g2d, int startX, int endX, int midY, Color color,
            int amplitude, int noise, int wordCount) {
        Path2D.Double path = new Path2D.Double();
        int gap = 18;
        // Integer division drops any remainder: for 150px and three words, (150 - 36) / 3 is 38,
        // giving words at 18-56, 74-112 and 130-168 when startX is 18.
        int wordWidth = (endX - startX - gap * (wordCount - 1)) / wordCount;

        for (int word = 0; word < wordCount; word++) {
            int wordStartX = startX + word * (wordWidth + gap);
            int wordEndX = wordStartX + wordWidth;
            // moveTo opens a new sub-path so no line is drawn across the gap from the previous
            // word.
            path.moveTo(wordStartX, midY);
            // Samples every 2px; the last sample lands exactly on wordEndX only when wordWidth is
            // even.
            for (int x = wordStartX; x <= wordEndX; x += 2) {
                // Math.max prevents division by zero when the span is so narrow that wordWidth is
                // 0; a negative width skips the loop, leaving only the moveTo.
                double wordProgress = (x - wordStartX) / (double)Math.max(1, wordWidth);
                double envelope = Math.sin(wordProgress * Math.PI);
                double wave = Math.sin(wordProgress * Math.PI * 28);
                double noiseWave = Math.sin(wordProgress * Math.PI * 71);
                double y = (wave * amplitude * envelope)
                        + (noiseWave * noise * envelope);
                path.lineTo(x, midY + y);
            }
        }

        g2d.setColor(color);
        g2d.draw(path);
    }

    /**
     * Like paintWaveform without noise, but with one word per array entry at its own amplitude;
     * the array length sets the word count and divides the width, so an empty array would divide
     * by zero.
     */
    private void paintWaveformWithAmplitudes(Graphics2D g2d, int startX, int endX, int midY, Color color,
            int[] wordAmplitudes) {
        Path2D.Double path = new Path2D.Double();
        int gap = 18;
        int wordWidth = (endX - startX - gap * (wordAmplitudes.length - 1)) / wordAmplitudes.length;

        for (int word = 0; word < wordAmplitudes.length; word++) {
            int wordStartX = startX + word * (wordWidth + gap);
            int wordEndX = wordStartX + wordWidth;
            int amplitude = wordAmplitudes[word];
            path.moveTo(wordStartX, midY);
            for (int x = wordStartX; x <= wordEndX; x += 2) {
                double wordProgress = (x - wordStartX) / (double)Math.max(1, wordWidth);
                double envelope = Math.sin(wordProgress * Math.PI);
                double y = midY
                        + (Math.sin(wordProgress * Math.PI * 28) * amplitude * envelope);
                path.lineTo(x, y);
            }
        }

        g2d.setColor(color);
        g2d.draw(path);
    }

    /**
     * Draws a 28px vertical tick centred on midY to mark a file edge.
     */
    private void paintFileBoundary(Graphics2D g2d, int x, int midY) {
        g2d.setColor(getMutedColor());
        g2d.drawLine(x, midY - 14, x, midY + 14);
    }

    /**
     * The envelope runs from 0.6 at word edges to 1 at the centre, so peaks stay near full height
     * (at least 18 * 0.6 = 10.8px) right up to the file's start and end, suggesting a hard cut.
     */
    private void paintAbruptWaveform(Graphics2D g2d, int startX, int endX, int midY, Color color) {
        Path2D.Double path = new Path2D.Double();
        int gap = 18;
        int wordCount = 2;
        int wordWidth = (endX - startX - gap * (wordCount - 1)) / wordCount;

        for (int word = 0; word < wordCount; word++) {
            int wordStartX = startX + word * (wordWidth + gap);
            int wordEndX = wordStartX + wordWidth;
            path.moveTo(wordStartX, midY);
            for (int x = wordStartX; x <= wordEndX; x += 2) {
                double wordProgress = (x - wordStartX) / (double)Math.max(1, wordWidth);
                double envelope = 0.6 + Math.sin(wordProgress * Math.PI) * 0.4;
                double y = midY + Math.sin(wordProgress * Math.PI * 28) * 18 * envelope;
                path.lineTo(x, y);
            }
        }

        g2d.setColor(color);
        g2d.draw(path);
    }

    /**
     * Same shape as paintAbruptWaveform, multiplied by a fade across the whole span.
     */
    private void paintFadedWaveform(Graphics2D g2d, int startX, int endX, int midY, Color color) {
        Path2D.Double path = new Path2D.Double();
        int gap = 18;
        int wordCount = 2;
        int wordWidth = (endX - startX - gap * (wordCount - 1)) / wordCount;

        for (int word = 0; word < wordCount; word++) {
            int wordStartX = startX + word * (wordWidth + gap);
            int wordEndX = wordStartX + wordWidth;
            path.moveTo(wordStartX, midY);
            for (int x = wordStartX; x <= wordEndX; x += 2) {
                double wordProgress = (x - wordStartX) / (double)Math.max(1, wordWidth);
                double envelope = 0.6 + Math.sin(wordProgress * Math.PI) * 0.4;
                // fileFade ramps linearly over 24px at each end of the span and stays 1 in
                // between: at x = startX + 12 it is 0.5. With two 66px words in 150px the ramps
                // cover only the outer parts of the two words, so the inner word edges keep full
                // height.
                double fileFade = Math.min(1, Math.min((x - startX) / 24.0, (endX - x) / 24.0));
                double y = midY + Math.sin(wordProgress * Math.PI * 28) * 18 * envelope * fileFade;
                path.lineTo(x, y);
            }
        }

        g2d.setColor(color);
        g2d.draw(path);
    }

    /**
     * Recomputes the word count and width exactly as the paintWaveform overload does for the same
     * span, so each gap starts where a word ends; changing one layout alone would misplace the
     * gaps.
     */
    private void paintNoisyGaps(Graphics2D g2d, int startX, int endX, int midY, Color color) {
        int wordCount = endX - startX < 100 ? 2 : 3;
        int gap = 18;
        int wordWidth = (endX - startX - gap * (wordCount - 1)) / wordCount;
        g2d.setColor(color);
        for (int gapIndex = 0; gapIndex < wordCount - 1; gapIndex++) {
            // Gap i starts after i + 1 words and i earlier gaps: with startX 18 and wordWidth 38
            // the gaps start at 56 and 112.
            int gapStart = startX + (gapIndex + 1) * wordWidth + gapIndex * gap;
            Path2D.Double path = new Path2D.Double();
            path.moveTo(gapStart, midY);
            for (int x = gapStart; x <= gapStart + gap; x++) {
                double gapProgress = (x - gapStart) / (double)gap;
                // Two sines of 3px and 2px give a wiggle of at most 5px either side, sampled every
                // pixel.
                double y = Math.sin(gapProgress * Math.PI * 10) * 3
                        + Math.sin(gapProgress * Math.PI * 22) * 2;
                path.lineTo(x, midY + y);
            }
            g2d.draw(path);
        }
    }

    /**
     * Same gap positions as paintNoisyGaps, drawn as flat lines so the after waveform shows
     * silence between words.
     */
    private void paintCleanGaps(Graphics2D g2d, int startX, int endX, int midY, Color color) {
        int wordCount = endX - startX < 100 ? 2 : 3;
        int gap = 18;
        int wordWidth = (endX - startX - gap * (wordCount - 1)) / wordCount;
        g2d.setColor(color);
        for (int gapIndex = 0; gapIndex < wordCount - 1; gapIndex++) {
            int gapStart = startX + (gapIndex + 1) * wordWidth + gapIndex * gap;
            g2d.drawLine(gapStart, midY, gapStart + gap, midY);
        }
    }

    /**
     * Horizontal shaft with two 7px by 6px strokes meeting at endX to form the head.
     */
    private void paintArrow(Graphics2D g2d, int startX, int endX, int midY) {
        g2d.setColor(getMutedColor());
        g2d.drawLine(startX, midY, endX, midY);
        g2d.drawLine(endX - 7, midY - 6, endX, midY);
        g2d.drawLine(endX - 7, midY + 6, endX, midY);
    }

    private Color getBeforeColor() {
        return isDarkTheme() ? DARK_BEFORE_COLOR : LIGHT_BEFORE_COLOR;
    }

    private Color getAfterColor() {
        return isDarkTheme() ? DARK_AFTER_COLOR : LIGHT_AFTER_COLOR;
    }

    private Color getMutedColor() {
        return isDarkTheme() ? new Color(175, 175, 175) : new Color(136, 136, 136);
    }

    private Color getBaselineColor() {
        return isDarkTheme() ? new Color(112, 112, 112) : new Color(190, 190, 190);
    }

    /**
     * Falls back to the look-and-feel panel colour and then to white when no background is set, so
     * there is always a colour to test.
     */
    private boolean isDarkTheme() {
        Color background = getBackground();
        if (background == null) {
            background = UIManager.getColor("Panel.background");
        }
        if (background == null) {
            background = Color.WHITE;
        }
        // Weighted perceived brightness, scaled by 1000
        int luminance = (background.getRed() * 299) + (background.getGreen() * 587) +
                (background.getBlue() * 114);
        // 128000 is mid-grey 128 on the 0 to 255 scale: white scores 255000 and counts as light,
        // while (60, 63, 65) scores 17940 + 36981 + 7410 = 62331 and counts as dark.
        return luminance < 128000;
    }
}
