/*
 * Declares the identifier strings for dictionary screens, grouped by prefix: search, settings,
 * sharing, semantic domains, flashcards, word games, proposing words, commenting on entries, audio
 * and photo contributions, the list of contributions, and the contributor page. Each value is the
 * constant's own name with every word capitalised and the underscores kept. For example,
 * SEARCH_NO_MATCHES_FOUND holds "Search_No_Matches_Found". Any new constant here should follow the
 * same pattern so that names and values stay easy to match.
 */
package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.config.CommonStringId;

/**
 * Subclassing CommonStringId means its static constants can also be reached through this class
 * name. A field declared here with the same name as one in CommonStringId would hide the inherited
 * one rather than replace it.
 */
public class DictionaryStringId extends CommonStringId {

    /**
     * Every constant is a public static final String initialised with a literal, so Java inlines
     * its value into other classes at compile time. After changing a value, recompile those
     * classes, or they keep using the old text.
     */
    public static final String SEARCH_TITLE = "Search_Title";
    public static final String SEARCH_RESULTS_TITLE = "Search_Results_Title";
    public static final String SEARCH_BUTTON = "Search_Button";
    public static final String SEARCH_TEXT_HINT = "Search_Text_Hint";
    /**
     * The two match options, whole words and accents, are separate identifiers, so each option has
     * its own text.
     */
    public static final String SEARCH_MATCH_WHOLE_WORDS = "Search_Match_Whole_Words";
    public static final String SEARCH_MATCH_ACCENTS = "Search_Match_Accents";
    public static final String SEARCH_SEARCHING = "Search_Searching";
    public static final String SEARCH_NUMBER_FOUND = "Search_Number_Found";
    public static final String SEARCH_NO_MATCHES_FOUND = "Search_No_Matches_Found";
    /**
     * The cancel and search-again buttons have their own identifiers, separate from SEARCH_BUTTON.
     */
    public static final String SEARCH_CANCEL_BUTTON = "Search_Cancel_Button";
    public static final String SEARCH_AGAIN_BUTTON = "Search_Again_Button";
    public static final String SETTINGS_TITLE = "Settings_Title";
    /**
     * SHARE_WORD and SHARING_WORD are distinct identifiers whose values differ only in the verb
     * form, so take care not to swap them.
     */
    public static final String SHARE_WORD = "Share_Word";
    public static final String SHARING_WORD = "Sharing_Word";
    /**
     * Semantic domain identifiers cover the title, the in-topic text, the search hint and an about
     * text.
     */
    public static final String SEMANTIC_DOMAINS_TITLE = "Semantic_Domains_Title";
    public static final String SEMANTIC_DOMAINS_IN_TOPIC = "Semantic_Domains_In_Topic";
    public static final String SEMANTIC_DOMAINS_SEARCH_HINT = "Semantic_Domains_Search_Hint";
    public static final String SEMANTIC_DOMAINS_ABOUT = "Semantic_Domains_About";
    /**
     * MENU_ constants are not grouped together: two appear here and three more follow the
     * word-game block.
     */
    public static final String MENU_FLASHCARDS = "Menu_Flashcards";
    public static final String MENU_WORD_GAMES = "Menu_Word_Games";
    /**
     * Flashcard controls come first, and the language-choice pair of a title and an intro follows.
     */
    public static final String FLASHCARDS_TAP_TO_TURN = "Flashcards_Tap_To_Turn";
    public static final String FLASHCARDS_PREVIOUS = "Flashcards_Previous";
    public static final String FLASHCARDS_NEXT = "Flashcards_Next";
    public static final String FLASHCARDS_SHUFFLE = "Flashcards_Shuffle";
    public static final String FLASHCARDS_NONE = "Flashcards_None";
    public static final String FLASHCARDS_SWAP_SIDES = "Flashcards_Swap_Sides";
    public static final String FLASHCARDS_LANGUAGES = "Flashcards_Languages";
    public static final String FLASHCARDS_LANGUAGES_INTRO = "Flashcards_Languages_Intro";
    /**
     * Most game names appear just before a matching _INFO identifier, for example GAMES_QUIZ
     * followed by GAMES_QUIZ_INFO.
     */
    public static final String GAMES_FLASHCARDS_INFO = "Games_Flashcards_Info";
    public static final String GAMES_QUIZ = "Games_Quiz";
    public static final String GAMES_QUIZ_INFO = "Games_Quiz_Info";
    public static final String GAMES_PAIRS = "Games_Pairs";
    public static final String GAMES_PAIRS_INFO = "Games_Pairs_Info";
    public static final String GAMES_LETTERS = "Games_Letters";
    public static final String GAMES_LETTERS_INFO = "Games_Letters_Info";
    public static final String GAMES_WORD_SEARCH = "Games_Word_Search";
    public static final String GAMES_WORD_SEARCH_INFO = "Games_Word_Search_Info";
    public static final String GAMES_SPELL = "Games_Spell";
    public static final String GAMES_SPELL_INFO = "Games_Spell_Info";
    /**
     * Score and round identifiers carry no game name, so any game can use the same text.
     */
    public static final String GAMES_SCORE = "Games_Score";
    public static final String GAMES_ROUND = "Games_Round";
    public static final String GAMES_ROUND_QUESTION = "Games_Round_Question";
    public static final String GAMES_ROUND_WORD = "Games_Round_Word";
    /**
     * The quiz uses two prompts, one for choosing a meaning and one for choosing a word.
     */
    public static final String GAMES_QUIZ_CHOOSE_MEANING = "Games_Quiz_Choose_Meaning";
    public static final String GAMES_QUIZ_CHOOSE_WORD = "Games_Quiz_Choose_Word";
    public static final String GAMES_PAIRS_INSTRUCTIONS = "Games_Pairs_Instructions";
    public static final String GAMES_LETTERS_INSTRUCTIONS = "Games_Letters_Instructions";
    public static final String GAMES_WORD_SEARCH_INSTRUCTIONS = "Games_Word_Search_Instructions";
    public static final String GAMES_WORD_SEARCH_HINT = "Games_Word_Search_Hint";
    public static final String GAMES_SPELL_INSTRUCTIONS = "Games_Spell_Instructions";
    /**
     * The feedback and end-of-game identifiers are also shared across games, as is
     * GAMES_NOT_ENOUGH_WORDS.
     */
    public static final String GAMES_CORRECT = "Games_Correct";
    public static final String GAMES_TRY_AGAIN = "Games_Try_Again";
    public static final String GAMES_RESULT = "Games_Result";
    public static final String GAMES_PLAY_AGAIN = "Games_Play_Again";
    public static final String GAMES_NOT_ENOUGH_WORDS = "Games_Not_Enough_Words";
    /**
     * GAMES_LANGUAGE and GAMES_LANGUAGE_INTRO are separate from the FLASHCARDS_LANGUAGES pair, so
     * flashcards and games use different language-choice texts.
     */
    public static final String GAMES_LANGUAGE = "Games_Language";
    public static final String GAMES_LANGUAGE_INTRO = "Games_Language_Intro";
    public static final String MENU_PROPOSE_WORD = "Menu_Propose_Word";
    public static final String MENU_COMMENT_ENTRY = "Menu_Comment_Entry";
    public static final String MENU_MY_CONTRIBUTIONS = "Menu_My_Contributions";
    /**
     * The propose-word form has a title and intro, its field labels and hint, then messages about
     * existing or similar words, the required inputs, and the saved state.
     */
    public static final String PROPOSE_WORD_TITLE = "Propose_Word_Title";
    public static final String PROPOSE_WORD_INTRO = "Propose_Word_Intro";
    public static final String PROPOSE_WORD_WORD = "Propose_Word_Word";
    public static final String PROPOSE_WORD_MEANING = "Propose_Word_Meaning";
    public static final String PROPOSE_WORD_MEANING_HINT = "Propose_Word_Meaning_Hint";
    public static final String PROPOSE_WORD_ALREADY_EXISTS = "Propose_Word_Already_Exists";
    public static final String PROPOSE_WORD_SIMILAR_EXISTS = "Propose_Word_Similar_Exists";
    public static final String PROPOSE_WORD_STILL_POSSIBLE = "Propose_Word_Still_Possible";
    public static final String PROPOSE_WORD_NEED_WORD = "Propose_Word_Need_Word";
    public static final String PROPOSE_WORD_NEED_EXPLANATION = "Propose_Word_Need_Explanation";
    public static final String PROPOSE_WORD_SAVED = "Propose_Word_Saved";
    /**
     * The comment form follows the same layout as the propose-word form, with an intro, a text
     * field with a hint, a required-input message and a saved message.
     */
    public static final String COMMENT_ENTRY_TITLE = "Comment_Entry_Title";
    public static final String COMMENT_ENTRY_INTRO = "Comment_Entry_Intro";
    public static final String COMMENT_ENTRY_TEXT = "Comment_Entry_Text";
    public static final String COMMENT_ENTRY_TEXT_HINT = "Comment_Entry_Text_Hint";
    public static final String COMMENT_ENTRY_NEED_COMMENT = "Comment_Entry_Need_Comment";
    public static final String COMMENT_ENTRY_SAVED = "Comment_Entry_Saved";
    /**
     * CONTRIBUTE_ identifiers are recording and photo actions. They are different from the
     * CONTRIBUTIONS_ identifiers below; for example, CONTRIBUTE_PHOTO and CONTRIBUTIONS_PHOTO hold
     * different values.
     */
    public static final String CONTRIBUTE_RECORDING = "Contribute_Recording";
    public static final String CONTRIBUTE_RECORD = "Contribute_Record";
    public static final String CONTRIBUTE_STOP = "Contribute_Stop";
    public static final String CONTRIBUTE_PLAY = "Contribute_Play";
    public static final String CONTRIBUTE_REPLACE = "Contribute_Replace";
    public static final String CONTRIBUTE_REMOVE = "Contribute_Remove";
    public static final String CONTRIBUTE_PHOTO = "Contribute_Photo";
    public static final String CONTRIBUTE_TAKE_PHOTO = "Contribute_Take_Photo";
    public static final String CONTRIBUTE_CHOOSE_PHOTO = "Contribute_Choose_Photo";
    public static final String CONTRIBUTE_SAVE = "Contribute_Save";
    public static final String CONTRIBUTE_MIC_PERMISSION = "Contribute_Mic_Permission";
    public static final String CONTRIBUTE_ERROR = "Contribute_Error";
    /**
     * CONTRIBUTIONS_ identifiers cover the list of saved contributions: its states, the send
     * steps, confirmations, item kinds and deletion.
     */
    public static final String CONTRIBUTIONS_TITLE = "Contributions_Title";
    public static final String CONTRIBUTIONS_PENDING = "Contributions_Pending";
    public static final String CONTRIBUTIONS_SENT = "Contributions_Sent";
    public static final String CONTRIBUTIONS_NONE = "Contributions_None";
    public static final String CONTRIBUTIONS_SEND = "Contributions_Send";
    public static final String CONTRIBUTIONS_SENDING = "Contributions_Sending";
    public static final String CONTRIBUTIONS_SEND_VIA = "Contributions_Send_Via";
    public static final String CONTRIBUTIONS_CONFIRM_SENT = "Contributions_Confirm_Sent";
    public static final String CONTRIBUTIONS_CONFIRM_DELETE = "Contributions_Confirm_Delete";
    public static final String CONTRIBUTIONS_NEW_WORD = "Contributions_New_Word";
    public static final String CONTRIBUTIONS_AUDIO = "Contributions_Audio";
    public static final String CONTRIBUTIONS_PHOTO = "Contributions_Photo";
    public static final String CONTRIBUTIONS_DELETE = "Contributions_Delete";
    /**
     * The contributor page has only a title and an intro identifier.
     */
    public static final String CONTRIBUTOR_TITLE = "Contributor_Title";
    public static final String CONTRIBUTOR_INTRO = "Contributor_Intro";
}
