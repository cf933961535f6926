/*
 * Application object that owns the services shared by all screens. onCreate builds the library,
 * analytics, database, audio players and audio locator. The data manager, the quiz manager and
 * each AI manager are created on first request and then cached. getAIManager chooses among the AI
 * managers by the assistant's first enabled provider.
 */
package org.renvaren.app.android.scripture;

import android.content.SharedPreferences;

import org.renvaren.app.android.common.AnalyticsManager;
import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.CommonDataManager;
import org.renvaren.app.android.common.DatabaseManager;
import org.renvaren.app.android.common.JsInterfaceBuilder;
import org.renvaren.app.android.common.notification.CommonNotificationsManager;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.FcbhAudioLocator;
import org.renvaren.app.android.scripture.notification.NotificationsManager;
import org.renvaren.app.android.scripture.quiz.QuizManager;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.anthropic.AnthropicManager;
import org.renvaren.app.lib.common.ai.gloo.GlooManager;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public abstract class ReaderApplication extends CommonBaseApplication {

    private AnalyticsManager mAnalytics = null;

    private DatabaseManager mDatabaseManager = null;
    private AppLibrary mLibrary = null;
    private FcbhAudioLocator mFcbhAudioLocator = null;
    private AudioPlayers mAudioPlayers;
    private DataManager mDataManager = null;
    private OpenAIManager mOpenAIManager = null;
    private AnthropicManager mAnthropicManager = null;
    private GlooManager mGlooManager = null;
    private QuizManager mQuizManager = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // This is the AppLibrary that getLibrary returns and that activities cache; it is filled
        // later through DataManager.loadLibrary.
        mLibrary = new AppLibrary(null);
        setAppDefinition(mLibrary);
        mAnalytics = new AnalyticsManager(this);
        mDatabaseManager = new DatabaseManager(getDatabaseHandler());
        mAudioPlayers = new AudioPlayers();
        mFcbhAudioLocator = new FcbhAudioLocator(this);

    }

    /**
     * Created on the first call and then shared; getDataManager returns this same instance under
     * its common type.
     */
    public DataManager getReaderDataManager() {
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
        } return mDataManager;
    }

    /**
     * GLOO maps to the Gloo manager and ANTHROPIC to the Anthropic manager. Any other service, or
     * no enabled provider at all, maps to the OpenAI manager.
     */
    public AIManager getAIManager(){
        AIManager manager;
        Assistant assistant = getLibrary().getAssistant();
        AIProvider aiProvider = assistant.getFirstEnabledProvider();
        if (aiProvider != null){
            switch(aiProvider.getProviderService()){
                case GLOO:
                    manager = getGlooManager();
                    break;
                case ANTHROPIC:
                    manager = getAnthropicManager();
                    break;
                default:
                    manager = getOpenAIManager();
                    break;
            }
        } else {
            manager = getOpenAIManager();
        }
        return manager;
    }

    /**
     * Each AI manager is built once with the provider that is first enabled at that moment; later
     * calls return the cached instance even if the assistant's providers change.
     */
    private OpenAIManager getOpenAIManager(){
        if (mOpenAIManager == null) {
            Assistant assistant = getLibrary().getAssistant();
            mOpenAIManager = new OpenAIManager(assistant.getFirstEnabledProvider());
            SharedPreferences prefs = getPreferences();
            // The "assistant-user" preference keeps one generated user name across launches. A
            // name is generated and saved with apply only when the stored value is blank, and it
            // is set on the manager whenever the manager is built.
            String user = prefs.getString("assistant-user", "");
            if (StringUtils.isBlank(user)){
                user = mOpenAIManager.generateRandomUserName();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("assistant-user", user);
                editor.apply();
            }
            mOpenAIManager.setUser(user);
        }
        return mOpenAIManager;
    }

    private AnthropicManager getAnthropicManager(){
        if (mAnthropicManager == null){
            Assistant assistant = getLibrary().getAssistant();
            mAnthropicManager = new AnthropicManager(assistant.getFirstEnabledProvider());
        }
        return mAnthropicManager;
    }

    private GlooManager getGlooManager(){
        if (mGlooManager == null){
            Assistant assistant = getLibrary().getAssistant();
            mGlooManager = new GlooManager(assistant.getFirstEnabledProvider());
        }
        return mGlooManager;
    }

    public CommonDataManager getDataManager() {
        return getReaderDataManager();
    }

    @Override
    protected CommonNotificationsManager createNotificationsManager() {
        // Passes the mLibrary field assigned in onCreate, so notifications work from the same
        // library object as the activities.
        return new NotificationsManager(this, mLibrary);
    }

    public AppLibrary getLibrary() {
        return mLibrary;
    }

    @Override
    public AnalyticsManager getAnalyticsManager() { return mAnalytics; }

    @Override
    public DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    public QuizManager getQuizManager() {
        if (mQuizManager == null) {
            mQuizManager = new QuizManager(this, getLibrary());
        }
        return mQuizManager;
    }

    public FcbhAudioLocator getFcbhAudioLocator() {
        return mFcbhAudioLocator;
    }

    public AudioPlayers getAudioPlayers() {
        return mAudioPlayers;
    }

    public JsInterfaceBuilder getJsInterfaceBuilder() {
        // Returns a new builder on every call rather than a cached one.
        return new ReaderJsInterfaceBuilder();
    }
}
