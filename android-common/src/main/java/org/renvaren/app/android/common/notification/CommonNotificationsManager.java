/*
 * Builds and posts Android notifications for the app, and creates its message and media player
 * channels when the manager is constructed. buildNotification picks the content from the info's
 * style: custom text drawn into bitmaps, a picture, a progress bar or plain big text. It then adds
 * the shared color, icons, sound, tap intent and action buttons before building, and
 * showNotification posts the result if the user has notifications enabled. The custom style
 * measures title and body through ImageManager using one TextOnImageSettings object that each
 * measuring pass changes, shrinking the text or limiting its lines until it fits a panel size
 * derived from the screen and OS version. Subclasses can override the channel, priority, sound,
 * intent flag and alarm hooks, and the large icon is cached after its first successful lookup.
 */
package org.renvaren.app.android.common.notification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.ImageManager;
import org.renvaren.app.android.common.PermissionManager;
import org.renvaren.app.android.common.R;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.common.utils.Typefaces;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.MeasurementUnit;
import org.renvaren.app.lib.common.config.NotificationStyle;
import org.renvaren.app.lib.common.config.ShadowEffect;
import org.renvaren.app.lib.common.config.TextAlignment;
import org.renvaren.app.lib.common.config.TextOnImageSettings;
import org.renvaren.app.lib.common.utils.AndroidPermission;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This is the base class for the notifications manager.
 **/

@SuppressWarnings({"CStyleArrayDeclaration", "WeakerAccess", "ConstantConditions", "unused"})
public abstract class CommonNotificationsManager
{
	public static final String NOTIFICATION_CHANNEL_MEDIA_PLAYER = "channel-media-player";
	public static final String NOTIFICATION_CHANNEL_MESSAGE = "channel-message";
	public static final String NOTIFICATION_ACTION = "notification-action";
	public static final String NOTIFICATION_ACTION_MESSAGE = "notification-action-message";
	public static final String NOTIFICATION_ACTION_READ = "notification-action-read";
	public static final String NOTIFICATION_ACTION_LISTEN = "notification-action-listen";
	public static final String NOTIFICATION_ACTION_IMAGE = "notification-action-image";
	protected static final String LOG_TAG_NOTIFICATIONS = "AB-Notifications";
	// Text sizes in sp for the custom text style: the default size, and the bounds a custom
	// font-size is clamped to.
	private static final float NOTIFICATION_TEXT_SIZE_SP = 15;
	private static final float NOTIFICATION_MIN_TEXT_SIZE_SP = 10;
	private static final float NOTIFICATION_MAX_TEXT_SIZE_SP = 30;
	private static final float NOTIFICATION_LINE_SPACING_SP = 2;
	// Panel width rules in dp: content width is the screen width capped at 416, minus the space
	// reserved for icons and padding (136 from Android 12, 104 before), but never below 160.
	private static final int NOTIFICATION_PANEL_MAX_WIDTH_DP = 416;
	private static final int NOTIFICATION_RESERVED_WIDTH_DP = 104;
	private static final int NOTIFICATION_RESERVED_WIDTH_DP_S = 136;
	private static final int NOTIFICATION_MIN_CONTENT_WIDTH_DP = 160;
	// Height limits in dp for the custom text bitmap: 48 when collapsed, and 252 when expanded
	// from Android 12 or 200 before that.
	private static final int NOTIFICATION_COLLAPSED_MAX_HEIGHT_DP = 48;
	private static final int NOTIFICATION_EXPANDED_MAX_HEIGHT_DP = 200;
	private static final int NOTIFICATION_EXPANDED_MAX_HEIGHT_DP_S = 252;
	private final Context mContext;
	private final AppDefinition mApp;

	// Cached by getLargeIconBitmap and stays null until an icon drawable is found.
	private Bitmap mLargeIcon;

	// region Constructor and Initialize Methods
	public CommonNotificationsManager(Context context, AppDefinition app)
	{
		mContext = context;
		mApp = app;

		// Because initialize runs inside this constructor, an override in a subclass executes
		// before that subclass's own field initializers have run.
		initialize();
	}

	protected void initialize() { createNotificationChannels(); }

	protected void createNotificationChannels()
	{
		if (supportsNotificationChannels())
		{
			// Create message notification channel
			NotificationManager notificationManager =
					getContext().getSystemService(NotificationManager.class);
			if (notificationManager != null)
			{
				String channelName = getChannelName("Notification_Channel_Name_Messages", "Messages");
				// Importance comes from the overridable getNotificationChannelPriority, which
				// returns IMPORTANCE_HIGH in this class.
				NotificationChannel channelMessages = new NotificationChannel(
						NOTIFICATION_CHANNEL_MESSAGE, channelName,
						getNotificationChannelPriority(NOTIFICATION_CHANNEL_MESSAGE));
				channelMessages.setDescription(channelName);
				// Calling this again for an existing channel id is allowed; the system keeps the
				// user's importance and sound settings and only updates the name and description.
				notificationManager.createNotificationChannel(channelMessages);

				// Create media player notification channel
				channelName = getChannelName("Notification_Channel_Name_Media_Player", "Media Player");
				NotificationChannel channelMediaPlayer = new NotificationChannel(NOTIFICATION_CHANNEL_MEDIA_PLAYER,
						channelName, NotificationManagerCompat.IMPORTANCE_DEFAULT);
				channelMediaPlayer.setDescription(channelName);
				// A null sound makes the media player channel silent, so posting or updating its
				// notifications plays no sound.
				channelMediaPlayer.setSound(null, null);
				notificationManager.createNotificationChannel(channelMediaPlayer);
			}
		}
	}

	// The lookup order is the string for the device's system language, then the app's current
	// language, then defaultName. A result equal to the id counts as not found, so if getString
	// returns "Notification_Channel_Name_Messages" itself, the name becomes "Messages".
	protected String getChannelName(String id, String defaultName)
	{
		String name = "";
		String sysLang = Locale.getDefault().getLanguage();
		if (StringManager.INSTANCE.hasStringForLanguage(id, sysLang))
			name = StringManager.INSTANCE.getString(id, sysLang);

		// Fall back to the string in the app's current language.
		if (StringUtils.isBlank(name))
			name = getString(id);

		// If no string is found for the id, use the name provided in the method call.
		if (StringUtils.isBlank(name) || name.equals(id))
			name = defaultName;

		return name;
	}

	// Channels exist from Android 8.0 (API 26); below that, sound and priority are set on each
	// notification instead.
	protected boolean supportsNotificationChannels() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }
	// endregion

	// region Methods to build and send a notification
	public Notification buildNotification(NotificationInfo info)
	{
		// Get an instance of the Notification Builder and add content
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), info.getChannelId());
		// Below Android 8.0 this per-notification priority decides how intrusive the notification
		// is; from 8.0 the channel importance takes over.
		builder.setPriority(getNotificationPriority(info.getChannelId()));
		// Each style branch sets its own title, text and style. The PICTURE branch also sets the
		// large icon, which is why setNotificationIcons skips that style.
		switch (info.getStyle())
		{
			case CUSTOM ->
					addContentWithCustomImageView(builder, info);
			case PICTURE ->
					addContentForPicture(builder, info);
			case PROGRESS ->
					addContentForProgress(builder, info);
			default ->
					addContentWithSystemFont(builder, info);
		}

		// Set some general stuff
		builder.setAutoCancel(true);
		builder.setColor(getButtonColor());
		setNotificationIcons(builder, info);

		// add sound for versions below Oreo, and set the pending intent
		setNotificationSound(builder);
		// The content intent's request code comes from its arguments, and the actions use codes
		// from 100 upward.
		// Keeping the codes distinct keeps FLAG_UPDATE_CURRENT from merging their PendingIntents.
		setNotificationContentIntent(builder, info);

		addNotificationActions(builder, info);

		return builder.build();
	}

	private int getButtonColor() {
		// Reads the color property of the ui.dialog.button style, passing dark gray to the parser
		// as the fallback.
		String buttonColorStr = getAppDefinition().getAppConfig().getStylePropertyColorValue("ui.dialog.button", "color");
		return GraphicsUtils.parseColor(buttonColorStr, Color.DKGRAY);
	}

	protected void addNotificationActions(NotificationCompat.Builder builder, NotificationInfo info)
	{
		if (info.hasActions())
		{
			// Action request codes start at 100 and rise by one per action, so three actions get
			// 100, 101 and 102.
			int id = 100;
			for (NotificationAction action: info.getActions())
			{
				PendingIntent pendingIntentToOpenActivity = createPendingIntentToOpenActivity(action.getIntentArgs(), id);
				// This overload takes an icon id, so a transparent icon is passed and the caption
				// alone shows on the button.
				builder.addAction(getTransparentIconDrawableId(), action.getCaption(), pendingIntentToOpenActivity);
				id++;
			}
		}
	}

	private int getTransparentIconDrawableId() {
		return R.drawable.ic_transparent_24;
	}

	private void addContentWithSystemFont(NotificationCompat.Builder builder, NotificationInfo info)
	{
		// BigTextStyle shows the full text when expanded, while setContentText supplies the
		// collapsed one-line summary.
		NotificationCompat.Style style = new NotificationCompat.BigTextStyle()
			.bigText(info.getText())
			.setBigContentTitle(info.getTitle());

		builder.setStyle(style);
		builder.setContentTitle(info.getTitle());
		builder.setContentText(info.getText());
	}

	private void addContentForPicture(NotificationCompat.Builder builder, NotificationInfo info)
	{
		Bitmap bitmap = null;
		// A content URI is preferred; otherwise the image is read from a file path. If decoding
		// fails, bitmap stays null and that null is passed on to the style and the large icon.
		if (info.hasImageUri())
		{
			ContentResolver resolver = getContext().getContentResolver();
			try
			{
				// ImageDecoder exists from Android 9 (API 28); older versions use the MediaStore
				// helper.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					ImageDecoder.Source source = ImageDecoder.createSource(resolver, info.getImageUri());
					bitmap = ImageDecoder.decodeBitmap(source);
				}
				else
					bitmap = MediaStore.Images.Media.getBitmap(resolver, info.getImageUri());
			} catch (IOException e)
			{
				// TODO-Linux: what if exception occurs
				e.printStackTrace();
			}
		}
		else
			bitmap = BitmapFactory.decodeFile(info.getImageFilename());

		// The picture doubles as the collapsed large icon. bigLargeIcon(null) hides it in the
		// expanded view, where the full picture already shows, and the cast selects the Bitmap
		// overload.
		NotificationCompat.Style style = new NotificationCompat.BigPictureStyle()
			.bigPicture(bitmap)
			.bigLargeIcon((Bitmap) null);

		builder.setStyle(style);
		builder.setContentTitle(info.getTitle());
		builder.setContentText(info.getText());
		builder.setLargeIcon(bitmap);
	}

	private void addContentForProgress(NotificationCompat.Builder builder, NotificationInfo info)
	{
		builder.setContentTitle(info.getTitle());
		builder.setContentText(info.getText());

		// Repeated progress updates posted with the same id then sound or vibrate only the first
		// time.
		builder.setOnlyAlertOnce(true);
		// The maximum is 100 and the bar is determinate, so the percent maps straight onto the
		// bar: 45 fills 45%.
		builder.setProgress(100, info.getProgressPercent(), false);
		// Stays ongoing below 100%, so the user cannot swipe away a running task; at 100 it
		// becomes dismissable and auto-cancels on tap.
		if (info.getProgressPercent() < 100)
			builder.setOngoing(true);
	}

	private void addContentWithCustomImageView(NotificationCompat.Builder builder, NotificationInfo info)
	{
		// Both views use the same layout and differ only in the bitmap, which is rendered once
		// with the collapsed limits and once with the expanded ones.
		RemoteViews collapsedRemoteView = new RemoteViews(getContext().getPackageName(), R.layout.notification_imageview);
		RemoteViews expandedRemoteView = new RemoteViews(getContext().getPackageName(), R.layout.notification_imageview);

		Bitmap collapsedImage = textAsBitmap(info, true);
		collapsedRemoteView.setImageViewBitmap(R.id.imgView, collapsedImage);
		Bitmap expandedImage = textAsBitmap(info, false);
		expandedRemoteView.setImageViewBitmap(R.id.imgView, expandedImage);

		builder.setCustomContentView(collapsedRemoteView);
		builder.setCustomBigContentView(expandedRemoteView);

		// DecoratedCustomViewStyle keeps the system header, icons and actions around the custom
		// image.
		NotificationCompat.Style style = new NotificationCompat.DecoratedCustomViewStyle();
		builder.setStyle(style);
	}

	// Renders the title (bold, one line) and the body into a bitmap sized to the notification
	// panel. It first measures with a null canvas and fits the text to the height limit. It then
	// draws once onto the final bitmap with the same settings, so the drawn layout matches the
	// measured one.
	private Bitmap textAsBitmap(NotificationInfo info, boolean isCollapsed)
	{
		Typefaces typefaces = loadNotificationTypefaces(info);
		TextOnImageSettings settings = new TextOnImageSettings();
		settings.setTextSize(MeasurementUnit.PIXELS, spToPixels(getNotificationTextSizeSp(info)));
		settings.setLineSpacing(MeasurementUnit.PIXELS, Math.round(spToPixels(NOTIFICATION_LINE_SPACING_SP)));
		settings.setTextColor(getNotificationTextColor());
		settings.setTextAlignment(TextAlignment.LEFT);
		settings.setShadowEffect(ShadowEffect.NONE);
		settings.setX(0); // Percent
		settings.setY(MeasurementUnit.PIXELS, 0);
		settings.setTextWidth(100); // Percent

		// Width is the panel content width in pixels; the height limit is 48dp collapsed or the
		// expanded limit, converted to pixels for this density.
		int imageWidth = getNotificationContentWidth();
		int maxContentHeightDp = isCollapsed ? NOTIFICATION_COLLAPSED_MAX_HEIGHT_DP
			: getNotificationExpandedMaxHeightDp();
		int maxContentHeight = GraphicsUtils.dpToPixels(getContext(), maxContentHeightDp);
		settings.setImageWidth(imageWidth);
		settings.setImageHeight(maxContentHeight);

		int textHeight;
		// The collapsed view limits the body to one line; the expanded view starts with 0 and gets
		// a line count only if the measured text is too tall.
		int maxLines = isCollapsed ? 1 : 0;
		textHeight = drawTextOnImage(null, settings, typefaces, info.getTitle(), info.getText(), maxLines);
		if (textHeight > maxContentHeight)
		{
			// Collapsed text is shrunk and kept to one line; expanded text keeps its size and is
			// cut to the number of lines that fit.
			if (isCollapsed)
				textHeight = reduceTextSizeToFit(settings, typefaces, info, maxLines, maxContentHeight);
			else
			{
				maxLines = getMaxTextLinesToFit(settings, typefaces, info, maxContentHeight);
				textHeight = drawTextOnImage(null, settings, typefaces, info.getTitle(), info.getText(), maxLines);
			}
		}

		// Enlarge the image slightly so the text does not get cropped.
		int clippingMarginPx = GraphicsUtils.dpToPixels(getContext(), 3);
		// The 3dp margin is added only up to the larger of the text height and the limit. At
		// density 3 with a 144px limit, 60px of text gives min(69, 144) = 69px. Text still 150px
		// tall after shrinking gives min(159, 150) = 150px.
		int paddedContentHeight = textHeight + clippingMarginPx;
		int resultHeight = Math.max(textHeight, maxContentHeight);
		int imageHeight = Math.min(paddedContentHeight, resultHeight);
		settings.setImageHeight(imageHeight);
		// A new ARGB_8888 bitmap starts fully transparent, so only the text shows over the
		// notification's own background.
		Bitmap result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

		Canvas newCanvas = new Canvas(result);
		// This final pass reuses the maxLines and text size from the last measurement, so the
		// drawn height matches imageHeight.
		drawTextOnImage(newCanvas, settings, typefaces, info.getTitle(), info.getText(), maxLines);
		return result;
	}

	private Typefaces loadNotificationTypefaces(NotificationInfo info)
	{
		// The font family comes from the custom style's font-family when set, otherwise from the
		// app's first text font family.
		String fontFamily = null;
		if (info.hasCustomStyle())
			fontFamily = info.getCustomStyle().getPropertyValue("font-family");
		if (StringUtils.isBlank(fontFamily))
			fontFamily = getAppDefinition().getAppConfig().getFonts().getFirstTextFontFamily();
		return getFontManager().loadFontTypefaces(getContext(), getAppDefinition(), fontFamily);
	}

	// Without a custom font-size the size is 15sp. A positive integer value is used as sp, or as a
	// percentage of 15sp when the string ends in %, and the result is clamped to 10-30sp. For
	// example, 150 with % gives 15*150/100 = 22.5sp, 40 gives 30sp and 5 gives 10sp. Zero or
	// negative values keep 15sp.
	private float getNotificationTextSizeSp(NotificationInfo info)
	{
		String fontSizeInStyle = info.hasCustomStyle() ? info.getCustomStyle().getPropertyValue("font-size") : null;
		float sizeSp = NOTIFICATION_TEXT_SIZE_SP;
		if (StringUtils.isNotBlank(fontSizeInStyle))
		{
			int size = info.getCustomStyle().getPropertyIntegerValue("font-size");
			if (size > 0)
			{
				sizeSp = fontSizeInStyle.trim().endsWith("%")
					? (sizeSp * size / 100)
					: size;
				sizeSp = Math.max(NOTIFICATION_MIN_TEXT_SIZE_SP, Math.min(NOTIFICATION_MAX_TEXT_SIZE_SP, sizeSp));
			}
		}
		return sizeSp;
	}

	private float spToPixels(float textSizeInSp)
	{
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// SP conversion follows the user's font scale setting as well as the screen density.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeInSp, displayMetrics);
	}

	private int getNotificationTextColor()
	{
		// Reads the system-wide night mode from Resources.getSystem(), not from the app context's
		// configuration. It picks white text for dark panels and black otherwise.
		int nightModeFlags = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
			? Color.WHITE
			: Color.BLACK;
	}

	private int getNotificationContentWidth()
	{
		int screenWidthDp = getContext().getResources().getConfiguration().screenWidthDp;
		// A screenWidthDp of 0 means undefined, so the full screen width in pixels is converted to
		// dp instead.
		if (screenWidthDp <= 0) {
			screenWidthDp = GraphicsUtils.pixelsToDp(getContext(), GraphicsUtils.getScreenFullWidth(getContext()));
		}
		int availableWidthDp = Math.min(screenWidthDp, NOTIFICATION_PANEL_MAX_WIDTH_DP);
		int reservedWidthDp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? NOTIFICATION_RESERVED_WIDTH_DP_S
			: NOTIFICATION_RESERVED_WIDTH_DP;
		// Example: a 411dp screen on Android 12 gives min(411, 416) - 136 = 275dp, while a 280dp
		// screen gives 144dp, which is raised to the 160dp minimum.
		int notificationWidthDp = Math.max(NOTIFICATION_MIN_CONTENT_WIDTH_DP, availableWidthDp - reservedWidthDp);
		return GraphicsUtils.dpToPixels(getContext(), notificationWidthDp);
	}

	private int getNotificationExpandedMaxHeightDp()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? NOTIFICATION_EXPANDED_MAX_HEIGHT_DP_S
			: NOTIFICATION_EXPANDED_MAX_HEIGHT_DP;
	}

	// Shrinks the text by 1px per pass until the measured height fits or the 10sp minimum is
	// reached. It returns the last measured height, which can still exceed the limit. At density
	// 3, 15sp (45px) can step down to 30px in at most 15 passes, and the size left in settings is
	// the one the final draw uses.
	private int reduceTextSizeToFit(TextOnImageSettings settings, Typefaces typefaces, NotificationInfo info, int maxLines, int maxContentHeight)
	{
		int textHeight;
		float minTextSize = spToPixels(NOTIFICATION_MIN_TEXT_SIZE_SP);
		textHeight = drawTextOnImage(null, settings, typefaces, info.getTitle(), info.getText(), maxLines);
		while (textHeight > maxContentHeight && settings.getTextSize() > minTextSize)
		{
			// Clamping to the minimum ensures the loop ends, since the size stops dropping once it
			// equals minTextSize.
			settings.setTextSize(MeasurementUnit.PIXELS, Math.max(minTextSize, settings.getTextSize() - 1f));
			textHeight = drawTextOnImage(null, settings, typefaces, info.getTitle(), info.getText(), maxLines);
		}

		return textHeight;
	}

	// Estimates the line count from measured heights, then checks it. The 1-line height covers the
	// title plus one body line, and the step to the 2-line height is one body line. With 50px and
	// 80px, a line is 30px and a 600px limit gives an estimate of 1 + (600 - 50) / 30 = 19. The
	// count then drops until that many lines fit, stopping at 1.
	private int getMaxTextLinesToFit(TextOnImageSettings settings, Typefaces typefaces, NotificationInfo info, int maxContentHeight)
	{
		int titleHeight = drawTextOnImage(null, settings, typefaces, info.getTitle(), info.getText(), 1);
		int twoLinesHeight = drawTextOnImage(null, settings, typefaces, info.getTitle(), info.getText(), 2);
		int lineHeight = twoLinesHeight - titleHeight;
		int maxLines = 1;
		// If the body does not grow from one line to two, the line height is 0 and 1 is returned,
		// which avoids dividing by zero.
		if (lineHeight > 0)
		{
			maxLines = Math.max(1, 1 + ((maxContentHeight - titleHeight) / lineHeight));
			while (maxLines > 1)
			{
				int textHeight = drawTextOnImage(null, settings, typefaces, info.getTitle(), info.getText(), maxLines);
				if (textHeight <= maxContentHeight)
					break;
				maxLines--;
			}
		}

		return maxLines;
	}

	// Measures or draws the title and then the body, and returns their total height. The title is
	// always bold and one line at Y 0; the body starts at Y equal to the title's height, with the
	// given line limit. It writes bold, maxLines and Y into the shared settings, overwriting
	// whatever the caller had set for them.
	private int drawTextOnImage(Canvas canvas, TextOnImageSettings settings, Typefaces typefaces,
		String title, String text, int maxLines)
	{
		int textHeight = 0;

		settings.setBold(true);
		settings.setMaxLines(1);
		settings.setY(MeasurementUnit.PIXELS, 0);
		textHeight = getImageManager().drawTextOnImage(canvas, settings, typefaces, title, "");

		settings.setBold(false);
		settings.setMaxLines(maxLines);
		settings.setY(MeasurementUnit.PIXELS, textHeight);
		textHeight += getImageManager().drawTextOnImage(canvas, settings, typefaces, text, "");

		return textHeight;
	}

	private ImageManager getImageManager() {
		return getAppApplication().getDataManager().getImageManager();
	}

	protected FontManager getFontManager() {
		return FontManager.INSTANCE;
	}

	private void setNotificationIcons(NotificationCompat.Builder builder, NotificationInfo info)
	{
		builder.setSmallIcon(getSmallIconDrawableId());
		// Picture notifications already use the picture as the large icon, so the app icon is not
		// applied over it.
		if (info.getStyle() != NotificationStyle.PICTURE)
			builder.setLargeIcon(getLargeIconBitmap());
	}

	private void setNotificationSound(NotificationCompat.Builder builder)
	{
		// From Android 8.0 the channel decides the sound, so the default notification sound is set
		// only on older versions.
		if (!supportsNotificationChannels())
			builder.setSound(getDefaultSoundUri());
	}

	private void setNotificationContentIntent(NotificationCompat.Builder builder, NotificationInfo info)
	{
		PendingIntent pendingIntentToOpenActivity;
		// Tapping a picture notification opens the media in a viewer app; every other style opens
		// the main activity with the info's intent args.
		if (info.getStyle() == NotificationStyle.PICTURE)
			pendingIntentToOpenActivity = createPendingIntentToShowMedia(info);
		else
		{
			Map<String, String> intentArgs = info.getIntentArgs();
			// Notifications with different arguments get different request codes, so each keeps its
			// own PendingIntent and extras.
			int requestCode = intentArgs != null ? intentArgs.hashCode() : 0;
			pendingIntentToOpenActivity = createPendingIntentToOpenActivity(intentArgs, requestCode);
		}
		builder.setContentIntent(pendingIntentToOpenActivity);
	}

	public PendingIntent createPendingIntentToOpenActivity(Map<String, String> intentArgs, int id) {
		Intent intent = new Intent(getContext(), getMainActivityClass());
		// CLEAR_TOP with SINGLE_TOP reuses a running main activity and delivers the extras through
		// onNewIntent instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (intentArgs != null)
		{
			for (Map.Entry<String, String> entry : intentArgs.entrySet())
			{
				intent.putExtra(entry.getKey(), entry.getValue());
			}
		}
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
		// The parent stack gives the activity a back stack when it is opened from the
		// notification.
		stackBuilder.addNextIntentWithParentStack(intent);
		// With FLAG_UPDATE_CURRENT, a later call with the same id and an equal intent replaces the
		// extras of the existing PendingIntent.
		return stackBuilder.getPendingIntent(id, getPendingIntentFlags());
	}

	protected int getPendingIntentFlags()
	{
		int result = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE exists from Android 6.0, and Android 12 requires a mutability flag, so it
		// is added whenever supported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result |= PendingIntent.FLAG_IMMUTABLE;
		return result;
	}

	private PendingIntent createPendingIntentToShowMedia(NotificationInfo info)
	{
		Uri uri;
		// URI order: the media URI, then the image URI, then a FileProvider content URI for the
		// media file or, failing that, the image file.
		if (info.hasMediaUri())
			uri = info.getMediaUri();
		else
		{
			if (info.hasImageUri())
				uri = info.getImageUri();
			else
			{
				// The authority has to match the FileProvider declared for this app, or
				// getUriForFile throws IllegalArgumentException.
				String authority = getContext().getApplicationContext().getPackageName() + ".file.provider";
				String filename = info.hasMediaFilename() ? info.getMediaFilename() : info.getImageFilename();
				uri = FileProvider.getUriForFile(getContext(), authority, new File(filename));
			}
		}
		String mimeType = getMimeType(uri);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		// The read grant lets the viewer open a content URI it otherwise cannot read; from Android
		// 7.0 the ClipData carries that grant along with the intent.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			intent.setClipData(ClipData.newUri(getContext().getContentResolver(), "media", uri));
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once, and every media intent uses
		// request code 0.
		int flags = PendingIntent.FLAG_ONE_SHOT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getActivity(getContext(), 0, intent, flags);
	}

	private String getMimeType(Uri uri)
	{
		Context context = getContext();
		ContentResolver contextResolver = context.getContentResolver();
		String mimeType = contextResolver.getType(uri);
		if (mimeType == null)
			mimeType = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
		if (mimeType == null)
			mimeType = uri.toString().contains("/video/") ? "video/*" : "image/*";
		return mimeType;
	}

	protected Uri getDefaultSoundUri() { return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); }

	@SuppressLint("MissingPermission")
	public void showNotification(int id, Notification notification)
	{
		if (areNotificationsEnabled())
		{
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
			// Posting with an id that is already shown replaces that notification in place.
			notificationManager.notify(id, notification);
		}
		else
			Log.i(LOG_TAG_NOTIFICATIONS, "Unable to show notification: not enabled");
	}

	public void showNotification(Notification notification)
	{
		// Random number (0-59999) to identify each notification just in case we ever need to
		// update or cancel it.
		Random rand = new Random();
		// Two calls can draw the same id, and the later notification then replaces the earlier
		// one.
		int importantNotificationId = rand.nextInt(60000);
		showNotification(importantNotificationId, notification);
	}

	public boolean areNotificationsEnabled() {
		boolean result = true;
		// Below Android 7.0 no query is made and notifications count as enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
			result = notificationManager.areNotificationsEnabled();
		}
		return result;
	}

	public boolean hasNotificationsPermission()
	{
		boolean result = true;
		if (!areNotificationsEnabled() || !PermissionManager.checkPermissionGranted(getContext(), AndroidPermission.POST_NOTIFICATIONS))
			result = false;
		return result;
	}

	// Returns the same priority for every channel; subclasses can vary it by channel id.
	protected int getNotificationPriority(String channelId) {
		return NotificationCompat.PRIORITY_HIGH;
	}

	protected int getNotificationChannelPriority(String channelId)
	{
		return supportsNotificationChannels()
			? NotificationManager.IMPORTANCE_HIGH
			: NotificationCompat.PRIORITY_DEFAULT;
	}
	// endregion

	// region Supporting methods
	protected Context getContext() { return mContext; }

	protected AppDefinition getAppDefinition() { return mApp; }

	protected AlarmManager getAlarmManager() { return (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE); }

	protected Class<?> getAlertReceiverClass() { return getAppApplication().getAlertReceiverClass(); }

	protected boolean hasAlertReceiverClass() { return getAlertReceiverClass() != null; }

	private Class<?> getMainActivityClass() { return getAppApplication().getMainActivityClass(); }

	// The cast requires the app's Application class to extend CommonBaseApplication; otherwise it
	// throws ClassCastException.
	protected CommonBaseApplication getAppApplication()
	{
		return (CommonBaseApplication)getContext().getApplicationContext();
	}

	public void startAlarms() {
		// Child classes should implement this because CommonNotificationsManager doesn't have any alarms.
	}

	public void cancelAlarms() {
		// Child classes should implement this because CommonNotificationsManager doesn't have any alarms.
	}
	// endregion

	// region Internal methods
	protected String getString(String id) { return StringManager.INSTANCE.getString(id); }

	public Bitmap getLargeIconBitmap()
	{
		// The icon is resolved once and cached. If no drawable is found, both branches leave it
		// null, so the next call tries again.
		if (mLargeIcon == null)
		{
			BitmapDrawable bitmapDrawable;
			Drawable drawable = ContextCompat.getDrawable(mContext, getLargeIconDrawableId());
			if (drawable instanceof BitmapDrawable)
			{
				// A BitmapDrawable's own bitmap is reused; other drawables, such as vector or
				// adaptive icons, are rendered into a new bitmap.
				bitmapDrawable = (BitmapDrawable)drawable;
				mLargeIcon = bitmapDrawable.getBitmap();
			}
			else
				mLargeIcon = getBitmapFromDrawable(drawable);
		}
		return mLargeIcon;
	}

	public static Bitmap getBitmapFromDrawable(Drawable drawable)
	{
		Bitmap result = null;
		if (drawable != null)
		{
			// The bitmap takes the drawable's intrinsic size, and the drawable is stretched over
			// all of it.
			result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return result;
	}

	private int getSmallIconDrawableId()
	{
		int id = getAppApplication().getNotificationIconId();
		// An id of 0 means no notification icon was provided, so the launcher icon is used
		// instead.
		if (id == 0)
			id = getAppApplication().getLauncherIconId();
		return id;
	}

	private int getLargeIconDrawableId() {
		// Large icons can be any resolution; they do not need to be the notification icon.
		return getAppApplication().getLauncherIconId();
	}

	protected boolean isAppDefinitionLoading()
	{
		// The special case: app definition may be loading when the service (or another part of
		// the app) is created.
		AppDefinition appDefinition = getAppDefinition();
		// Returns false while there is no app definition yet.
		return appDefinition != null && appDefinition.isLoading();
	}
	// endregion
}
