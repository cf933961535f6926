/*
 * Wraps the scripture platform's REST calls in asynchronous request methods. Each one enqueues a
 * Retrofit call and reports back to a ResponseListener, and a successful response is stored in a
 * field that a matching getter reads later. Callers issue a request, wait for the listener's
 * callback, then read the getter; on error or failure most request methods reset their field to
 * empty or null, so the getter does not show stale data. Ordinary requests carry the app key
 * header, while connecting an app first gets an admin bearer token and then posts the connection.
 * Licenses and organizations are cached, so repeated requests can skip the network.
 */
package org.renvaren.app.lib.scripture.youversion;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.parser.usx.UsxChapter;
import org.renvaren.app.lib.scripture.parser.usx.UsxToUsfmConverter;
import org.renvaren.app.lib.scripture.parser.youversion.YouVersionHtmlParser;
import org.renvaren.app.lib.scripture.youversion.response.AuthTokenResponse;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;
import org.renvaren.app.lib.scripture.youversion.response.BibleListResponse;
import org.renvaren.app.lib.scripture.youversion.response.BookItem;
import org.renvaren.app.lib.scripture.youversion.response.BookListResponse;
import org.renvaren.app.lib.scripture.youversion.response.LanguageItem;
import org.renvaren.app.lib.scripture.youversion.response.LanguageListResponse;
import org.renvaren.app.lib.scripture.youversion.response.LicenseItem;
import org.renvaren.app.lib.scripture.youversion.response.LicenseListResponse;
import org.renvaren.app.lib.scripture.youversion.response.OrganizationItem;
import org.renvaren.app.lib.scripture.youversion.response.PassageResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class YouVersionPlatformManager {
    /**
     * Sent as the x-yvp-app-key header on every ordinary request through getAuthHeaders(); it is
     * also used as the child app key when one requestBooks overload connects the app first.
     */
    private String mAppKey;
    /**
     * The admin key, secret and developer id are used only on the connect path: the key and secret
     * build the Basic credentials for the token request, the key also goes in the connect headers,
     * and the developer id fills the connect URL.
     */
    private String mAdminAppKey;
    private String mAdminClientSecret;
    private String mAdminDeveloperId;
    /**
     * Starts empty and is replaced, never appended to, when a paged language request finishes; it
     * is cleared at the start of each new request and on any error or failure.
     */
    private List<LanguageItem> mLanguages = Collections.emptyList();
    private LanguageItem mLanguage;
    private List<BibleItem> mBibles = Collections.emptyList();
    private BibleItem mBible;
    private List<LicenseItem> mLicenses = Collections.emptyList();
    private OrganizationItem mOrganization;
    /**
     * Filled only by successful organization responses, keyed by the id the caller asked for;
     * entries are never removed, so a later request for the same id is answered from memory.
     */
    private final Map<String, OrganizationItem> mOrganizationsById = new HashMap<>();
    /**
     * Null until the first books response; because it is assigned straight from the response data,
     * a response without data also leaves it null.
     */
    private List<BookItem> mBooks;
    /**
     * Turns true only after a licenses response that carries data; from then on requestLicenses
     * answers without a network call.
     */
    private boolean mLicensesLoaded;

    /**
     * Every passage request asks for HTML with headings and notes; requestPassage unescapes the
     * returned content and hands it on, and the parse methods below turn such HTML into USX or
     * USFM.
     */
    private static final boolean INCLUDE_HEADINGS = true;
    private static final boolean INCLUDE_NOTES = true;
    private static final String FORMAT_HTML = "html";

    /**
     * Fetches the shared service from YouVersionApiClient on each call rather than keeping a
     * reference here.
     */
    private YouVersionService getService() {
        return YouVersionApiClient.getService();
    }

    public String getAppKey() {
        return mAppKey;
    }

    public void setAppKey(String key) {
        mAppKey = key;
    }

    public String getAdminAppKey() {
        return mAdminAppKey;
    }

    public void setAdminAppKey(String key) {
        mAdminAppKey = key;
    }

    /**
     * Clears the stored list at once, so getLanguages() returns empty while paging runs. It then
     * starts at the first page with a null token and a fresh accumulator; the boolean argument is
     * passed through as the page method's summary flag.
     */
    public void requestLanguages(
            String country,
            boolean allDetails,
            final ResponseListener listener
    ) {
        mLanguages = Collections.emptyList();
        requestLanguagesPage(country, allDetails, null, new ArrayList<>(), listener);
    }

    /**
     * Fetches one page and calls itself again with the next page token until none remains, adding
     * each page's items to languagesSoFar. Each chain ends in exactly one listener call: success
     * after the last page, or an error or failure from whichever page went wrong. Only that last
     * page stores the list.
     */
    private void requestLanguagesPage(
            String country,
            boolean summary,
            String pageToken,
            final List<LanguageItem> languagesSoFar,
            final ResponseListener listener
    ) {
        YouVersionService service = getService();
        List<String> fields = null;
        String pageSize = null;
        // In summary mode only the listed fields are requested and page_size is "*". Otherwise
        // both stay null, and Retrofit leaves null query values out of the URL, so the server's
        // defaults apply.
        if (summary) {
            // The speaking population field is requested only when a country is given, which
            // matches the test below that picks the population sort only for that case.
            if (StringUtils.isNotBlank(country)) {
                fields = Arrays.asList("id", "display_names", "speaking_population");
            } else {
                fields = Arrays.asList("id", "display_names");
            }
            pageSize = "*";
        }
        Call<LanguageListResponse> call = service.getLanguages(
                pageSize,
                fields,
                pageToken,
                country,
                true,
                getAuthHeaders()
        );
        call.enqueue(new Callback<LanguageListResponse>() {
            @Override
            public void onResponse(
                    @NotNull Call<LanguageListResponse> call,
                    @NotNull Response<LanguageListResponse> resp
            ) {
                if (resp.isSuccessful() && (resp.body() != null)) {
                    LanguageListResponse body = resp.body();
                    List<LanguageItem> languages = body.getData();
                    if (languages != null) {
                        languagesSoFar.addAll(languages);
                        String nextPageToken = body.getNextPageToken();
                        // A null or blank token means this was the last page; any other token
                        // starts another request that shares the same accumulator and listener.
                        if (StringUtils.isNotBlank(nextPageToken)) {
                            requestLanguagesPage(country, summary, nextPageToken, languagesSoFar, listener);
                        } else {
                            // No more pages, so sort and store as current languages.
                            if (StringUtils.isNotBlank(country)) {
                                // Lists for a country come out largest speaking population first;
                                // without a country they are sorted alphabetically by localized
                                // name.
                                sortLanguagesBySpeakingPopulation(languagesSoFar);
                            } else {
                                sortLanguagesByLocalizedName(languagesSoFar);
                            }
                            mLanguages = languagesSoFar;
                            listener.onResponseSuccess("OK");
                        }
                    } else {
                        // No 'data' found.
                        mLanguages = Collections.emptyList();
                        // Pages gathered before this one are dropped along with the current page,
                        // so a partly loaded list is never stored.
                        listener.onResponseError("Request Languages Error: Missing 'data' in response.");
                    }
                } else {
                // Response not successful.
                    mLanguages = Collections.emptyList();
                    listener.onResponseError("Request Languages Error: " + resp.code());
                }
            }

            @Override
            public void onFailure(@NotNull Call<LanguageListResponse> call, @NotNull Throwable t) {
                mLanguages = Collections.emptyList();
                listener.onFailure(getFailureMessage(t));
            }
        });
    }

    /**
     * Sorts in place by localized name using the case-insensitive string order; for example
     * "english" and "English" compare as equal and keep their relative order, since List.sort is
     * stable.
     */
    private static void sortLanguagesByLocalizedName(
            List<LanguageItem> languages
    ) {
        languages.sort(Comparator.comparing(
                LanguageItem::getLocalizedLanguageName,
                String.CASE_INSENSITIVE_ORDER
        ));
    }

    /**
     * Sorts in place by population, largest first, and breaks ties by id in natural order with
     * null ids last. Only the population key is reversed, because reversed() is applied before
     * thenComparing. For example, ids b and a at 900 and c at 500 give a, b, c.
     */
    private static void sortLanguagesBySpeakingPopulation(
            List<LanguageItem> languages
    ) {
        languages.sort(
                Comparator
                    .comparingLong((LanguageItem l) ->
                            l.getSpeakingPopulation()
                    ).reversed()
                    .thenComparing(LanguageItem::getId, Comparator.nullsLast(String::compareTo))
        );
    }

    public List<LanguageItem> getLanguages() {
        return mLanguages;
    }

    /**
     * Stores a single language in mLanguage on success; a non-2xx code, an empty body or a network
     * failure sets it to null before the listener hears.
     */
    public void requestLanguage(
            String languageId,
            final ResponseListener listener
    ) {
        YouVersionService service = getService();
        Call<LanguageItem> call = service.getLanguage(languageId, getAuthHeaders());
        call.enqueue(new Callback<LanguageItem>() {
            @Override
            public void onResponse(
                    @NotNull Call<LanguageItem> call,
                    @NotNull Response<LanguageItem> resp
            ) {
                if (resp.isSuccessful() && (resp.body() != null)) {
                    mLanguage = resp.body();
                    listener.onResponseSuccess("OK");
                } else {
                    mLanguage = null;
                    listener.onResponseError("Request Language Error: " + resp.code());
                }
            }

            @Override
            public void onFailure(@NotNull Call<LanguageItem> call, @NotNull Throwable t) {
                mLanguage = null;
                listener.onFailure(getFailureMessage(t));
            }
        });
    }

    public LanguageItem getLanguage() {
        return mLanguage;
    }

    /**
     * The 204 check runs before isSuccessful() because 204 is also a success code, and Retrofit
     * gives it a null body. That case is reported as success with the message NO_CONTENT and an
     * empty list, not as an error.
     */
    public void requestBibles(
            String languageRange,
            boolean allAvailable,
            final ResponseListener listener
    ) {
        YouVersionService service = getService();
        Call<BibleListResponse> call = service.getBibles(languageRange, allAvailable, getAuthHeaders());
        call.enqueue(new Callback<BibleListResponse>() {
            @Override
            public void onResponse(
                    @NotNull Call<BibleListResponse> call,
                    @NotNull Response<BibleListResponse> resp
            ) {
                if (resp.code() == 204) { // No content.
                    mBibles = Collections.emptyList();
                    listener.onResponseSuccess("NO_CONTENT");
                } else if (resp.isSuccessful() && (resp.body() != null)) {
                    BibleListResponse body = resp.body();
                    List<BibleItem> bibles = body.getData();
                    if (bibles != null) {
                        mBibles = bibles;
                        listener.onResponseSuccess("OK");
                    } else {
                        // No 'data' found.
                        mBibles = Collections.emptyList();
                        listener.onResponseError("Request Bibles Error: Missing 'data' in response.");
                    }
                } else {
                    mBibles = Collections.emptyList();
                    listener.onResponseError("Request Bibles Error: " + resp.code());
                }
            }

            @Override
            public void onFailure(@NotNull Call<BibleListResponse> call, @NotNull Throwable t) {
                mBibles = Collections.emptyList();
                listener.onFailure(getFailureMessage(t));
            }
        });
    }

    public List<BibleItem> getBibles() {
        return mBibles;
    }

    /**
     * The same pattern as requestLanguage: mBible holds the body on success and null otherwise.
     */
    public void requestBible(
            int bibleId,
            final ResponseListener listener
    ) {
        YouVersionService service = getService();
        Call<BibleItem> call = service.getBible(bibleId, getAuthHeaders());
        call.enqueue(new Callback<BibleItem>() {
            @Override
            public void onResponse(
                    @NotNull Call<BibleItem> call,
                    @NotNull Response<BibleItem> resp
            ) {
                if (resp.isSuccessful() && (resp.body() != null)) {
                    mBible = resp.body();
                    listener.onResponseSuccess("OK");
                } else {
                    mBible = null;
                    listener.onResponseError("Request Bible Error: " + resp.code());
                }
            }

            @Override
            public void onFailure(@NotNull Call<BibleItem> call, @NotNull Throwable t) {
                mBible = null;
                listener.onFailure(getFailureMessage(t));
            }
        });
    }

    public BibleItem getBible() {
        return mBible;
    }

    /**
     * Scans the loaded licenses in order and returns the first one whose bible id list contains
     * the id; it returns null if licenses are not loaded yet or none match. The int is autoboxed
     * to Integer, so contains() compares values.
     */
    public LicenseItem getLicense(int bibleId) {
        LicenseItem result = null;
        for (LicenseItem license : getLicenses()) {
            List<Integer> bibleIds = license.getBibleIds();
            if (bibleIds != null) {
                if (bibleIds.contains(bibleId)) {
                    result = license;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Falls back to 0 when no loaded license lists this bible.
     */
    public int getLicenseId(int bibleId) {
        LicenseItem licenseItem = getLicense(bibleId);
        return (licenseItem != null) ? licenseItem.getId() : 0;
    }

    /**
     * Falls back to an empty string when no loaded license lists this bible.
     */
    public String getLicenseName(int bibleId) {
        LicenseItem licenseItem = getLicense(bibleId);
        return (licenseItem != null) ? licenseItem.getName() : "";
    }

    /**
     * Uses the id from getLicenseId(), so it is 0 when no license is found, and YouVersionPlatform
     * looks the title up from that id.
     */
    public String getLicenseBiblesTitle(int bibleId) {
        int licenseId = getLicenseId(bibleId);
        return YouVersionPlatform.getLicenseBiblesTitle(licenseId);
    }

    /**
     * Loads the license list only once per manager. On an error or failure the flag stays false
     * and mLicenses keeps its previous value, so a later call tries the network again.
     */
    public void requestLicenses(
            final ResponseListener listener
    ) {
        if (mLicensesLoaded) {
            listener.onResponseSuccess("OK");
        } else {
            YouVersionService service = getService();
            Call<LicenseListResponse> call = service.getLicenses(getAuthHeaders());
            call.enqueue(new Callback<LicenseListResponse>() {
                @Override
                public void onResponse(
                        @NotNull Call<LicenseListResponse> call,
                        @NotNull Response<LicenseListResponse> resp
                ) {
                    if (resp.isSuccessful() && (resp.body() != null)) {
                        LicenseListResponse body = resp.body();
                        List<LicenseItem> licenses = body.getData();
                        if (licenses != null) {
                            mLicenses = licenses;
                            mLicensesLoaded = true;
                            listener.onResponseSuccess("OK");
                        } else {
                            listener.onResponseError("Request Licenses Error: " + "Missing 'data' in response.");
                        }
                    } else {
                        // Response not successful.
                        listener.onResponseError("Request Licenses Error: " + resp.code());
                    }
                }

                @Override
                public void onFailure(@NotNull Call<LicenseListResponse> call, @NotNull Throwable t) {
                    listener.onFailure(getFailureMessage(t));
                }
            });
        }
    }

    public List<LicenseItem> getLicenses() {
        return mLicenses;
    }

    public void requestOrganization(
            String organizationId,
            final ResponseListener listener
    ) {
        // A cache hit makes that organization the current one and reports success at once, with no
        // network call.
        OrganizationItem cachedOrganization = mOrganizationsById.get(organizationId);
        if (cachedOrganization != null) {
            mOrganization = cachedOrganization;
            listener.onResponseSuccess("OK");
        } else {
            YouVersionService service = getService();
            Call<OrganizationItem> call = service.getOrganization(organizationId, getAuthHeaders());
            call.enqueue(new Callback<OrganizationItem>() {
                @Override
                public void onResponse(
                        @NotNull Call<OrganizationItem> call, @NotNull Response<OrganizationItem> resp) {
                    if (resp.isSuccessful() && (resp.body() != null)) {
                        // Store the organization locally.
                        mOrganization = resp.body();
                        // Cache the organization in the organizations map.
                        mOrganizationsById.put(organizationId, mOrganization);
                        listener.onResponseSuccess("OK");
                    } else {
                        // A failed fetch clears the current organization but leaves earlier cache
                        // entries untouched.
                        mOrganization = null;
                        listener.onResponseError("Request Organization Error: " + resp.code());
                    }
                }

                @Override
                public void onFailure(@NotNull Call<OrganizationItem> call, @NotNull Throwable t) {
                    mOrganization = null;
                    listener.onFailure(getFailureMessage(t));
                }
            });
        }
    }

    public OrganizationItem getOrganization() {
        return mOrganization;
    }

    /**
     * Reads only from the cache and returns null for an id that has never been fetched
     * successfully.
     */
    public OrganizationItem getOrganization(String organizationId) {
        return mOrganizationsById.get(organizationId);
    }

    /**
     * Runs two steps in order: the admin token request, then the connect call using that token.
     * The token arrives as the success message string. Errors and failures from either step reach
     * the caller's listener unchanged, and the caller's success fires only after the connect call
     * succeeds.
     */
    public void requestConnectApp(
            String userAppKey,
            String packageName,
            final ResponseListener listener
    ) {
        final Map<String, String> data = new HashMap<>();
        data.put("child_app_key", userAppKey);
        data.put("package_name", packageName);
        requestAdminAccessToken(new ResponseListener() {
            @Override
            public void onResponseSuccess(String accessToken) {
                requestConnectAppWithToken(data, accessToken, listener);
            }

            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        });
    }

    /**
     * Builds HTTP Basic credentials from the admin app key and client secret and asks for a
     * client_credentials token. If either value is blank it reports an error at once, with no
     * network call. On success the listener gets the access token itself rather than "OK", and a
     * 2xx response with a blank token counts as an error.
     */
    private void requestAdminAccessToken(
            final ResponseListener listener
    ) {
        if (StringUtils.isBlank(getAdminAppKey())
                || StringUtils.isBlank(getAdminClientSecret())) {
            listener.onResponseError("Auth Token Error: Missing admin app key or client secret.");
        } else {
            YouVersionService service = getService();
            String authorization = Credentials.basic(getAdminAppKey(), getAdminClientSecret());
            Call<AuthTokenResponse> call = service.getAuthToken(authorization, "client_credentials");
            call.enqueue(new Callback<AuthTokenResponse>() {
                @Override
                public void onResponse(@NotNull Call<AuthTokenResponse> call, @NotNull Response<AuthTokenResponse> resp) {
                    if (resp.isSuccessful()
                            && (resp.body() != null)
                            && StringUtils.isNotBlank((resp.body()).getAccessToken())
                    ) {
                        listener.onResponseSuccess(resp.body().getAccessToken());
                    } else {
                        listener.onResponseError(getResponseErrorMessage("Auth Token Error", resp));
                    }
                }

                @Override
                public void onFailure(@NotNull Call<AuthTokenResponse> call, @NotNull Throwable t) {
                    listener.onFailure(getFailureMessage(t));
                }
            });
        }
    }

    /**
     * Posts the child app key and package name with the admin app key header and the bearer token;
     * any 2xx status counts as success, and the response body is ignored.
     */
    private void requestConnectAppWithToken (
            Map<String, String> data,
            String accessToken,
            final ResponseListener listener
    ) {
        YouVersionService service = getService();
        Call<ResponseBody> call = service.connectApp(getAdminDeveloperId(), data, getConnectAppHeaders(accessToken));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull Response<ResponseBody> resp) {
                if (resp.isSuccessful()) {
                    listener.onResponseSuccess("OK");
                } else {
                    listener.onResponseError(getResponseErrorMessage("Connect App Error", resp));
                }
            }

            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {
                listener.onFailure(getFailureMessage(t));
            }
        });
    }

    private String getAdminDeveloperId() {
        return mAdminDeveloperId;
    }

    /**
     * For example, a prefix of "Connect App Error", code 403 and error body "denied" give "Connect
     * App Error: 403: denied"; with a blank body the message is just "Connect App Error: 403".
     */
    private static String getResponseErrorMessage(String prefix, Response<?> resp) {
        // Start with prefix and error code.
        String result = prefix + ": " + resp.code();
        // Append the error message, if any.
        String error = getErrorBody(resp.errorBody());
        if (StringUtils.isNotBlank(error)) {
            result += ": " + error;
        }
        return result;
    }

    /**
     * Reads the error body as text, which uses it up, since an OkHttp body can be read only once.
     * It returns an empty string for a null body or a read error, so the caller's blank check
     * drops the suffix.
     */
    private static String getErrorBody(ResponseBody errorBody) {
        String result = "";
        if (errorBody != null) {
            try {
                result = errorBody.string();
            } catch (IOException e) {
                // Ignore errors.
                result = "";
            }
        }
        return result;
    }

    public void setAdminDeveloperId(String developerId) {
        mAdminDeveloperId = developerId;
    }

    /**
     * Fetches books directly, without connecting the app first.
     */
    public void requestBooks (int bibleId, String canon, final ResponseListener listener) {
        requestBooksInternal(bibleId, canon, listener);
    }

    // Connects the app first, then requests the books.
    public void requestBooks (
            int bibleId,
            String canon,
            String packageName,
            final ResponseListener listener
    ) {
        // Connects using this manager's own app key as the child app key, and the books request
        // starts only after that connection succeeds; the connect success message itself is
        // ignored.
        requestConnectApp(getAppKey(), packageName, new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                requestBooksInternal(bibleId, canon, listener);
            }
            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }
            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        });
    }

    private void requestBooksInternal (int bibleId, String canon, final ResponseListener listener) {
        YouVersionService service = getService();
        // The same service call is used by both requestBooks overloads, so books are always
        // requested with the ordinary app key header.
        Call<BookListResponse> call = service.getBooks(bibleId, canon, getAuthHeaders());
        call.enqueue(new Callback<BookListResponse>() {
            @Override
            public void onResponse(@NotNull Call<BookListResponse> call, @NotNull Response<BookListResponse> resp) {
                if (resp.isSuccessful() && (resp.body() != null)) {
                    BookListResponse body = resp.body();
                    // The list is assigned before the null check, so missing data leaves
                    // getBooks() returning null. A non-2xx response or a failure leaves the
                    // previous list in place.
                    mBooks = body.getData();
                    if (mBooks != null) {
                        listener.onResponseSuccess("OK");
                    } else {
                        listener.onResponseError("Request Books Error: Missing 'data' in response.");
                    }
                } else {
                    // Response not successful.
                    listener.onResponseError("Request Books Error: " + resp.code());
                }
            }

            @Override
            public void onFailure(@NotNull Call<BookListResponse> call, @NotNull Throwable t) {
                listener.onFailure(getFailureMessage(t));
            }
        });
    }

    public List<BookItem> getBooks() {
        return mBooks;
    }

    public void requestPassage(
            int bibleId,
            String bookId,
            int chapter,
            final ResponseListener listener
    ) {
        // A positive chapter gives a reference such as "MAT.3" for bookId "MAT" and chapter 3; a
        // chapter of 0 or below asks for "MAT.INTRO" instead.
        String passage = (chapter > 0) ?
                bookId + "." + chapter :
                bookId + ".INTRO";
        YouVersionService service = getService();
        Call<PassageResponse> call = service.getPassage(
                bibleId, passage, FORMAT_HTML, INCLUDE_HEADINGS, INCLUDE_NOTES, getAuthHeaders());
        call.enqueue(new Callback<PassageResponse>() {
            @Override
            public void onResponse(@NotNull Call<PassageResponse> call, @NotNull Response<PassageResponse> resp) {
                if (resp.isSuccessful() && (resp.body() != null)) {
                    PassageResponse body = resp.body();
                    String content = body.getContent();
                    if (content != null) {
                        // The listener's success message is the passage HTML itself, not "OK",
                        // after backslash-escaped quotes are turned back into plain quotes.
                        String contentHtml = unescapeBackslashQuotes(content);
                        listener.onResponseSuccess(contentHtml);
                    } else {
                        // No 'content' found.
                        listener.onResponseError("Request Passage Error: Missing 'content' in response.");
                    }
                } else {
                    listener.onResponseError("Request Passage Error: " + resp.code());
                }
            }

            @Override
            public void onFailure(@NotNull Call<PassageResponse> call, @NotNull Throwable t) {
                listener.onFailure(getFailureMessage(t));
            }
        });
    }

    /**
     * Uses a new parser on each call, so no parse state carries over between chapters; the chapter
     * number has to be set before parseString runs.
     */
    public UsxChapter parseHtmlToUsxChapter (int chapterNumber, String html) {
        YouVersionHtmlParser parser = new YouVersionHtmlParser();
        parser.setChapterNumber(chapterNumber);
        parser.parseString(html);
        return parser.getChapter();
    }

    /**
     * Converts in two steps: HTML to a USX chapter, then USX to USFM lines.
     */
    public List<String> parseHtmlToUsfm (int chapterNumber, String html) {
        UsxChapter chapter = parseHtmlToUsxChapter(chapterNumber, html);
        UsxToUsfmConverter converter = new UsxToUsfmConverter();
        return converter.getUsfmFromUsxChapter(chapter);
    }

    /**
     * For example, a\"b becomes a"b. Null and empty strings are returned as they are.
     */
    private static String unescapeBackslashQuotes(String str) {
        return ((str != null) && !str.isEmpty()) ?
                str.replace("\\\"", "\"") :
                str;
    }

    /**
     * Builds a new mutable map on each call, so getConnectAppHeaders can add to its copy without
     * touching the headers of other requests.
     */
    private Map<String, String> getAuthHeaders(String appKey) {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-yvp-app-key", appKey);
        return headers;
    }

    private Map<String, String> getAuthHeaders() {
        return getAuthHeaders(getAppKey());
    }

    /**
     * Combines the admin app key header with an Authorization header of the form "Bearer " plus
     * the token.
     */
    private Map<String, String> getConnectAppHeaders(String accessToken) {
        Map<String, String> headers = getAuthHeaders(getAdminAppKey());
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }

    private String getAdminClientSecret() {
        return mAdminClientSecret;
    }

    public void setAdminClientSecret(String clientSecret) {
        mAdminClientSecret = clientSecret;
    }

    /**
     * A DNS lookup failure is mapped to a fixed "unable to connect" message. Any other throwable
     * gives its message, or toString() when the message is null, so the listener never gets null.
     */
    private static String getFailureMessage(Throwable t) {
        return (t instanceof UnknownHostException) ?
                "Unable to connect to server." :
                (t.getMessage() != null) ?
                        t.getMessage() :
                        t.toString();
    }
}
