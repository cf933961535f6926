/*
 * Holds the app-wide objects that activities reach through getApplicationContext. The library,
 * analytics, database, audio players and audio locator are built in onCreate, while the data
 * manager, AI managers and quiz manager are created on first request and then reused. getAIManager
 * picks the Anthropic or OpenAI manager from the assistant's first enabled provider. Both
 * getDataManager and getReaderDataManager hand out the same DataManager.
 */
package org.renvaren.app.android.scripture;

import android.content.SharedPreferences;

import org.renvaren.app.android.common.AnalyticsManager;
import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.CommonDataManager;
import org.renvaren.app.android.common.DatabaseManager;
import org.renvaren.app.android.common.JsInterfaceBuilder;
import org.renvaren.app.android.common.notification.CommonNotificationsManager;
import org.renvaren.app.android.scripture.audio.AudioPlayers;
import org.renvaren.app.android.scripture.audio.FcbhAudioLocator;
import org.renvaren.app.android.scripture.notification.NotificationsManager;
import org.renvaren.app.android.scripture.quiz.QuizManager;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.anthropic.AnthropicManager;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public abstract class ReaderApplication extends CommonBaseApplication
{
    private AnalyticsManager mAnalytics = null;
    private DatabaseManager mDatabaseManager = null;
    private AppLibrary mLibrary = null;
    private FcbhAudioLocator mFcbhAudioLocator = null;
    private AudioPlayers mAudioPlayers;
    private DataManager mDataManager = null;
    private OpenAIManager mOpenAIManager = null;
    private AnthropicManager mAnthropicManager = null;
    private QuizManager mQuizManager = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The library is created first because getAIManager, getQuizManager and
        // createNotificationsManager all read mLibrary.
        mLibrary = new AppLibrary(null);
        setAppDefinition(mLibrary);
        mAnalytics = new AnalyticsManager(this);
        mDatabaseManager = new DatabaseManager(getDatabaseHandler());

        mAudioPlayers = new AudioPlayers();
        mFcbhAudioLocator = new FcbhAudioLocator(this);
    }

    public DataManager getReaderDataManager()
    {
        // Built on first call and cached, so every later caller gets this same instance.
        if (mDataManager == null)
        {
            mDataManager = new DataManager(this);
        }
        return mDataManager;
    }

    public AIManager getAIManager()
    {
        Assistant assistant = getLibrary().getAssistant();
        AIProvider provider = assistant.getFirstEnabledProvider();
        // A null provider (none enabled) or any non-Anthropic service falls back to OpenAI; the
        // choice is made again on each call, but each manager keeps the provider it was first
        // built with.
        if (provider != null && provider.getProviderService() == AIProviderService.ANTHROPIC)
        {
            return getAnthropicManager();
        }
        return getOpenAIManager();
    }

    private OpenAIManager getOpenAIManager()
    {
        // Built only once, with whatever provider was first enabled at that moment; later provider
        // changes do not rebuild it.
        if (mOpenAIManager == null)
        {
            Assistant assistant = getLibrary().getAssistant();
            mOpenAIManager = new OpenAIManager(assistant.getFirstEnabledProvider());
            SharedPreferences prefs = getPreferences();
            // The user name is stored under "assistant-user" so every later run sends the same
            // name; a missing or blank value makes a new random name, which is saved
            // asynchronously by apply.
            String user = prefs.getString("assistant-user", "");
            if (StringUtils.isBlank(user))
            {
                user = mOpenAIManager.generateRandomUserName();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("assistant-user", user);
                editor.apply();
            }
            mOpenAIManager.setUser(user);
        }
        return mOpenAIManager;
    }

    private AnthropicManager getAnthropicManager()
    {
        if (mAnthropicManager == null)
        {
            Assistant assistant = getLibrary().getAssistant();
            mAnthropicManager = new AnthropicManager(assistant.getFirstEnabledProvider());
        }
        return mAnthropicManager;
    }

    /**
     * Returns the same cached DataManager as getReaderDataManager, typed as the common base class.
     */
    public CommonDataManager getDataManager()
    {
        return getReaderDataManager();
    }

    protected CommonNotificationsManager createNotificationsManager()
    {
        return new NotificationsManager(this, mLibrary);
    }

    public AppLibrary getLibrary()
    {
        return mLibrary;
    }

    @Override
    public AnalyticsManager getAnalyticsManager()
    {
        return mAnalytics;
    }

    @Override
    public DatabaseManager getDatabaseManager()
    {
        return mDatabaseManager;
    }

    public QuizManager getQuizManager()
    {
        if (mQuizManager == null)
        {
            mQuizManager = new QuizManager(this, getLibrary());
        }
        return mQuizManager;
    }

    public FcbhAudioLocator getFcbhAudioLocator()
    {
        return mFcbhAudioLocator;
    }

    public AudioPlayers getAudioPlayers()
    {
        return mAudioPlayers;
    }

    /**
     * A new builder is made on every call; nothing is cached.
     */
    public JsInterfaceBuilder getJsInterfaceBuilder()
    {
        return new ReaderJsInterfaceBuilder();
    }
}
