package org.renvaren.app.builder.common.reader.writer.phone;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.writer.phone.PhoneBottomNavigationHtml;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * Builds the phone-frame preview page for assistant output, adding the reader chrome and CSS that
 * pads each assistant page by its configured margin and padding.
 */
public class PhoneAssistantHtml {
    private static final String BODY_TASKS = "body.assistant-tasks";
    private static final String BODY_RESPONSE = "body.assistant-response";
    private static final String BODY_CHAT = "body.assistant-chat";

    // Extra room added below a response page while its task chat is active.
    private static final String TASK_CHAT_ACTIVE_PADDING = "90px";

    // In the phone frame the .screen element scrolls rather than the window, so
    // redirect window.scrollTo to the screen element when it exists.
    private static final String SCROLL_SCREEN_SCRIPT =
            "<script type=\"text/javascript\">\n" +
            "(function() {\n" +
            "  var scrollWindow = window.scrollTo.bind(window);\n" +
            "  window.scrollTo = function(x, y) {\n" +
            "    var screen = document.querySelector('html.phone-frame .screen');\n" +
            "    if (screen) {\n" +
            "      screen.scrollTop = ((x !== null) && (typeof x === 'object')) ? x.top : y;\n" +
            "    }\n" +
            "    else {\n" +
            "      scrollWindow.apply(null, arguments);\n" +
            "    }\n" +
            "  };\n" +
            "})();\n" +
            "</script>\n";

    private final AppLibrary mLibrary;
    private final Settings mSettings;
    private final int mContentMaxWidth;
    private final int mScreenHeight;

    public PhoneAssistantHtml(AppLibrary library, Settings settings, int contentMaxWidth, int screenHeight) {
        mLibrary = library;
        mSettings = settings;
        mContentMaxWidth = contentMaxWidth;
        mScreenHeight = screenHeight;
    }

    /**
     * Insert assistant output into a phone frame with the reader chrome - the menu
     * button, the navigation drawer, the bottom navigation and the book/chapter
     * title selectors for the given reference.
     */
    public String insertIntoBookPageHtml(String html, Reference ref) {
        PhonePreviewHtml phone = PhonePreviewHtml.forApp(mLibrary.getConfig());
        phone.setShowMenuButton(true);
        PhoneNavigationDrawerItems.addTo(phone, mLibrary, mSettings);
        // The book item is selected in the bottom navigation here, while the chat page selects the
        // chat item.
        PhoneBottomNavigationHtml.addTo(phone, mLibrary, NavigationMenuItemType.BOOK, "");
        addBookAndChapter(phone, ref);
        // An empty title is passed, since the book and chapter title selectors take the place of a
        // plain title.
        return insertIntoHtml(phone, html, "");
    }

    /**
     * Insert the assistant chat page into a phone frame with the reader chrome - the
     * menu button, the navigation drawer and the bottom navigation with the chat
     * item selected.
     */
    public String insertIntoChatPageHtml(String html, String title) {
        PhonePreviewHtml phone = PhonePreviewHtml.forApp(mLibrary.getConfig());
        phone.setShowMenuButton(true);
        PhoneNavigationDrawerItems.addTo(phone, mLibrary, mSettings);
        PhoneBottomNavigationHtml.addTo(phone, mLibrary, NavigationMenuItemType.CHAT, null);
        return insertIntoHtml(phone, html, title);
    }

    private String insertIntoHtml(PhonePreviewHtml phone, String html, String title) {
        String result = html;
        // With no positive content max width the html is returned unchanged, with no phone frame,
        // CSS or scroll script.
        if (mContentMaxWidth > 0) {
            Config config = mLibrary.getConfig();
            String background = PhonePreviewHtml.getPageBackgroundColor(config, BODY_TASKS,
                    "AssistantBackgroundColor");
            // When the frame has a bottom bar, the chat controls are raised 56px to sit above it
            // and lose their rounded corners. This rule comes after the base CSS so it wins over
            // the earlier border-radius.
            String css = getCss() + (phone.hasBottomBar()
                    ? "html.phone-frame div.assistant-chat-controls { bottom: 56px; border-radius: 0; }\n" : "");
            result = phone.insertIntoHtml(html, title, null, mContentMaxWidth, mScreenHeight, background, css);
            // The scroll script goes just before the last closing body tag so it runs after the
            // page content. If there is no closing body tag, no script is added.
            int bodyEnd = result.lastIndexOf("</body>");
            if (bodyEnd >= 0) {
                result = result.substring(0, bodyEnd) + SCROLL_SCREEN_SCRIPT + result.substring(bodyEnd);
            }
        }
        return result;
    }

    /**
     * Add title selectors for the book name (or book id if it has no name) and the
     * chapter number of the reference. Nothing is added when the book is not found
     * in the current book collection.
     */
    private void addBookAndChapter(PhonePreviewHtml phone, Reference ref) {
        BookCollection bc = mLibrary.getCurrentBookCollection();
        // A null collection or null reference leaves the book null, so nothing is added.
        Book book = (bc != null) && (ref != null) ? bc.getBook(ref.getBookId()) : null;
        if (book != null) {
            Config config = mLibrary.getConfig();
            String bookName = StringUtils.isNotBlank(book.getName()) ? book.getName() : book.getBookId();
            // The book selector is only active when the collection has more than one book.
            phone.addTitleSelector(bookName, bc.getBooks().size() > 1, null, config,
                    config.getMergedStyleWithTextFont("ui.selector.book", bc, book));
            // A chapter number of zero or less adds no chapter selector.
            if (ref.getChapterNumber() > 0) {
                boolean hasChapterSelector = config.hasFeature("show-chapter-selector");
                phone.addTitleSelector(ref.getChapterNumberAsString(), hasChapterSelector, null, config,
                        config.getMergedStyleWithTextFont("ui.selector.chapter", bc, book));
            }
        }
    }

    private String getCss() {
        Config config = mLibrary.getConfig();
        StringBuilder sb = new StringBuilder();

        // Phone frame: new containing block for the body, and chat controls above the
        // frame content with rounded bottom corners.
        addLine(sb, "html.phone-frame body { transform: translateZ(0); }");
        addLine(sb, "html.phone-frame div.assistant-chat-controls { z-index: 30; border-radius: 0 0 14px 14px; }");

        // Limited-width view: keep the chat controls in a centered column.
        addLine(sb, "html.limited-width:not(.phone-frame) div.assistant-chat-controls { "
                + "max-width: 800px; margin: 0 auto; }");

        // Pad each assistant page by its style's margin plus padding on every side.
        for (String bodyStyle : new String[] { BODY_TASKS, BODY_RESPONSE, BODY_CHAT }) {
            // Each side is one CSS length, for example margin-top "10px" plus padding-top "5px"
            // gives "calc(10px + 5px)".
            String spacing = getSpacing(config, bodyStyle, "top") + " "
                    + getSpacing(config, bodyStyle, "right") + " "
                    + getSpacing(config, bodyStyle, "bottom") + " "
                    + getSpacing(config, bodyStyle, "left");
            // In the phone frame the .screen element scrolls, so the padding goes on it. In the
            // limited-width view it goes on the body itself.
            addLine(sb, "html.phone-frame " + bodyStyle + " .screen { box-sizing: border-box; "
                    + "padding: " + spacing + "; }");
            addLine(sb, "html.limited-width:not(.phone-frame) " + bodyStyle + " { box-sizing: border-box; "
                    + "padding: " + spacing + "; }");
        }

        // While the task chat is active, add extra room below the response.
        String taskChatBottom = addLengths(getProperty(config, BODY_RESPONSE, "margin-bottom"), TASK_CHAT_ACTIVE_PADDING);
        addLine(sb, "html.phone-frame body.assistant-response.task-chat-active .screen { "
                + "padding-bottom: " + taskChatBottom + "; }");
        addLine(sb, "html.limited-width:not(.phone-frame) body.assistant-response.task-chat-active { "
                + "padding-bottom: " + taskChatBottom + "; }");

        return sb.toString();
    }

    /**
     * The total CSS spacing on one side of a page body: its margin plus its padding,
     * as a single CSS length.
     */
    private static String getSpacing(Config config, String bodyStyle, String side) {
        return addLengths(getProperty(config, bodyStyle, "margin-" + side),
                getProperty(config, bodyStyle, "padding-" + side));
    }

    private static String getProperty(Config config, String styleName, String property) {
        String result = config.getStylePropertyValue(styleName, property);
        // A missing style property becomes an empty string, which addLengths treats as no spacing.
        return (result != null) ? result.trim() : "";
    }

    /**
     * Add two CSS lengths into one. Empty or zero values count as no spacing; when
     * both are present the sum is left to calc().
     */
    private static String addLengths(String first, String second) {
        boolean hasFirst = isNonZeroLength(first);
        boolean hasSecond = isNonZeroLength(second);
        String result;
        if (hasFirst && hasSecond) {
            result = "calc(" + first + " + " + second + ")";
        }
        else if (hasFirst) {
            result = first;
        }
        else if (hasSecond) {
            result = second;
        }
        else {
            result = "0";
        }
        return result;
    }

    private static boolean isNonZeroLength(String value) {
        // Zero with any unit counts as zero, for example "0", "0.0" and "0px", while "0.5em" does
        // not.
        return (StringUtils.isNotBlank(value) && !value.matches("0+(\\.0*)?[a-z%]*"));
    }

    private static void addLine(StringBuilder sb, String line) {
        sb.append(line).append("\n");
    }
}
