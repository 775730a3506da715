/*
 * Tests the article view's key scrolling and ScrollView.wrapText in the headless emulator, after
 * starting the client through OrbitPlayNewsTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import pl.calmetix.pasjans.Emu;
import pl.calmetix.pasjans.M;

/** An Orbit Play page scrolls by keys only within its text, and does not page past its ends. */
public class ArticleViewScrollTest {

    /**
     * Forty sentences, which must be long enough to need a scrollbar, as the first test asserts
     */
    private static String longText() {
        StringBuffer text = new StringBuffer();
        for (int i = 1; i <= 40; i++) {
            text.append("Line ").append(i).append(" of a long Orbit Play article. ");
        }
        return text.toString();
    }

    @Test
    public void keysScrollWithinTheTextAndStayOnTheOnlyPage() {
        M m = Emu.start();
        MainController controller = OrbitPlayNewsTest.startClient(m);
        ArticleView view = MainController.getArticleView(controller);
        view.showMessage(longText(), 3, -1);
        ScrollView sv = view.currentView;
        assertTrue(sv.needsScrollbar);

        // Sixty presses of key 65 must leave the view at its end: the offset is visibleHeight
        // minus contentHeight, the most negative value, and the thumb rests on the bottom arrow
        for (int i = 0; i < 60; i++) {
            view.handleKey(65);
        }
        assertEquals(sv.visibleHeight - sv.contentHeight, sv.scrollOffset);
        assertEquals(sv.bottomArrow.getY(), sv.thumbY + sv.thumbHeight);
        for (int i = 0; i < 60; i++) {
            view.handleKey(64);
        }
        assertEquals(0, sv.scrollOffset);
        assertEquals(sv.topArrow.getY() + sv.topArrow.getHeight(), sv.thumbY);

        // Keys 67 and 66 must leave the single page unchanged
        view.handleKey(67);
        view.handleKey(66);
        assertEquals(0, view.pageIndex);
        assertEquals(1, view.pageCount);
    }

    @Test
    public void wrappedLinesFitAndGiveTheTextBack() {
        Emu.start();
        Font font = Font.getDefaultFont();
        String text = "A short line\nthen a word too long for it: Supercalifragilisticexpialidocious, and more words.";
        String[] lines = ScrollView.wrapText(text, 80, font);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line, trimmed, must fit in 80 pixels, and the joined lines must equal the
            // input, so wrapping keeps every space and the '\n' that ends the first line
            assertTrue(lines[i], font.stringWidth(lines[i].trim()) <= 80);
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
        assertEquals("A short line\n", lines[0]);
    }
}
