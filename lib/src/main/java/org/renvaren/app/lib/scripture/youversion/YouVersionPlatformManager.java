/*
 * Wraps the YouVersion Platform REST API in asynchronous calls and keeps the last result of each
 * one on this instance. Each request method builds headers, enqueues a Retrofit call and, when the
 * call completes, stores the result in a field before notifying a ResponseListener with "OK", an
 * error string or a failure message. The matching getter reads that field, so callers must wait
 * for the listener before reading it. Languages are fetched page by page and then sorted, and
 * licenses and organizations are cached. Connecting an app first obtains an admin access token,
 * and one books overload runs that connect step before fetching books.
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
import org.renvaren.app.lib.common.ai.gloo.AuthTokenResponse;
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

/**
 * All state lives in plain fields shared by every request on one instance. Two overlapping
 * requests of the same kind write the same field, so whichever response arrives last decides what
 * the getter returns.
 */
public class YouVersionPlatformManager {
    /**
     * Sent as the x-yvp-app-key header on every data request through getAuthHeaders(). It starts
     * as null, so setAppKey must be called before any request.
     */
    private String mAppKey = null;
    /**
     * Used only by the connect-app flow: as basic-auth user for the token request and as the
     * app-key header on the connect call.
     */
    private String mAdminAppKey;
    private String mAdminDeveloperId;
    private String mAdminClientSecret;
    /**
     * Languages, bibles and licenses start as empty lists, so their getters return an empty list
     * rather than null before the first response.
     */
    private List<LanguageItem> mLanguages = Collections.emptyList();
    private LanguageItem mLanguage;
    private List<BibleItem> mBibles = Collections.emptyList();
    private BibleItem mBible;
    private List<LicenseItem> mLicenses = Collections.emptyList();
    private OrganizationItem mOrganization;
    /**
     * Cache of organizations by id. Entries are added only after a successful response and are
     * never removed.
     */
    private final Map<String, OrganizationItem> mOrganizationsById = new HashMap<>();
    /**
     * Null until the first books response arrives. It is also set to null when a response lacks
     * 'data'.
     */
    private List<BookItem> mBooks;
    /**
     * Set only after a licenses response that carries data. From then on requestLicenses answers
     * from memory without a network call.
     */
    private boolean mLicensesLoaded;

    /**
     * Fixed query options for every passage request: HTML content with headings and notes
     * included.
     */
    private static final boolean INCLUDE_HEADINGS = true;
    private static final boolean INCLUDE_NOTES = true;
    private static final String FORMAT_HTML = "html";

    public YouVersionPlatformManager() {
    }

    /**
     * Each call creates a new service proxy from the one lazily built, shared Retrofit instance in
     * YouVersionApiClient.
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
     * Clears the previous list right away, so getLanguages returns empty while paging runs. Paging
     * starts with no token and a fresh accumulator. The flag is passed on as the page method's
     * summary flag.
     */
    public void requestLanguages(String country, boolean allDetails, final ResponseListener listener) {
        mLanguages = Collections.emptyList();
        requestLanguagesPage(country, allDetails, null, new ArrayList<>(), listener);
    }

    /**
     * Recursive pager: every page is appended to the same languagesSoFar list, and the list is
     * sorted and published only after the last page. For example, a first page of 100 items with
     * token "abc" triggers a second call with "abc". If that call returns 40 items and a blank
     * token, all 140 are sorted and stored. An error on any page discards everything gathered so
     * far.
     */
    private void requestLanguagesPage(String country, boolean summary, String pageToken,
                                      List<LanguageItem> languagesSoFar, final ResponseListener listener) {
        YouVersionService service = getService();
        List<String> fields = null;
        String pageSize = null;
        // A summary request asks for only a few fields. With a country it also asks for
        // speaking_population, because the final sort for a country orders by that value.
        if (summary) {
            if (StringUtils.isNotBlank(country)) {
                fields = Arrays.asList("id", "display_names", "speaking_population");
            } else {
                fields = Arrays.asList("id", "display_names");
            }
            // Without summary, fields and pageSize stay null, and Retrofit leaves null query
            // parameters out of the request.
            pageSize = "*";
        }
        Call<LanguageListResponse> call =
                service.getLanguages(pageSize, fields, pageToken, country, true, getAuthHeaders());
        call.enqueue(new Callback<LanguageListResponse>() {
            @Override
            public void onResponse(@NotNull Call<LanguageListResponse> call, @NotNull Response<LanguageListResponse> resp) {
                if (resp.isSuccessful() && resp.body() != null) {
                    LanguageListResponse body = resp.body();
                    List<LanguageItem> languages = body.getData();
                    if (languages != null) {
                        languagesSoFar.addAll(languages);
                        String nextPageToken = body.getNextPageToken();
                        // A non-blank token means more pages remain. The same accumulator and
                        // listener go to the next call, so the listener hears from this request
                        // only once, at the end.
                        if (StringUtils.isNotBlank(nextPageToken)) {
                            requestLanguagesPage(country, summary, nextPageToken, languagesSoFar, listener);
                        } else {
                            // The sort order depends on whether a country was given: by population
                            // for a country, by localized name otherwise.
                            if (StringUtils.isNotBlank(country)) {
                                sortLanguagesBySpeakingPopulation(languagesSoFar);
                            } else {
                                sortLanguagesByLocalizedName(languagesSoFar);
                            }
                            mLanguages = languagesSoFar;
                            listener.onResponseSuccess("OK");
                        }
                    } else {
                        mLanguages = Collections.emptyList();
                        listener.onResponseError("Request Languages Error: Missing 'data' in response.");
                    }
                } else {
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
     * Sorts in place by localized language name, ignoring case.
     */
    private static void sortLanguagesByLocalizedName(List<LanguageItem> languages) {
        languages.sort(Comparator.comparing(LanguageItem::getLocalizedLanguageName, String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Sorts by speaking population from high to low, with ties broken by ascending id and null ids
     * placed last. For example, (500,"c"), (900,"b"), (900,"a") become (900,"a"), (900,"b"),
     * (500,"c").
     */
    private static void sortLanguagesBySpeakingPopulation(List<LanguageItem> languages) {
        languages.sort(Comparator
                .comparingLong(LanguageItem::getSpeakingPopulation).reversed()
                .thenComparing(LanguageItem::getId,
                        Comparator.nullsLast(String::compareTo)));
    }

    public List<LanguageItem> getLanguages() {
        return mLanguages;
    }

    /**
     * Fetches one language by id into mLanguage. Any error or failure resets it to null.
     */
    public void requestLanguage(String languageId, final ResponseListener listener) {
        YouVersionService service = getService();
        Call<LanguageItem> call =  service.getLanguage(languageId, getAuthHeaders());
        call.enqueue(new Callback<LanguageItem>() {
            @Override
            public void onResponse(@NotNull Call<LanguageItem> call, @NotNull Response<LanguageItem> resp) {
                if (resp.isSuccessful() && resp.body() != null)
                {
                    mLanguage = resp.body();
                    listener.onResponseSuccess("OK");
                } else {
                    mLanguage = null;
                    listener.onResponseError("Request Language Error: " + resp.code());
                }
            }

            @Override
            public void onFailure(@NotNull Call<LanguageItem> call, @NotNull Throwable t)
            {
                mLanguage = null;
                listener.onFailure(getFailureMessage(t));
            }
        });
    }

    public LanguageItem getLanguage() {
        return mLanguage;
    }

    /**
     * A 204 response counts as success with no Bibles: the list is emptied and the listener
     * receives "NO_CONTENT" instead of "OK". Other successful responses are filtered through the
     * omitted-id list before they are stored.
     */
    public void requestBibles(String languageRange, boolean allAvailable, final ResponseListener listener) {
        YouVersionService service = getService();
        Call<BibleListResponse> call = service.getBibles(languageRange, allAvailable, getAuthHeaders());
        call.enqueue(new Callback<BibleListResponse>() {
            @Override
            public void onResponse(@NotNull Call<BibleListResponse> call, @NotNull Response<BibleListResponse> resp) {
                if (resp.code() == 204) {
                    mBibles = Collections.emptyList();
                    listener.onResponseSuccess("NO_CONTENT"); // Indicate no Bibles available
                } else if (resp.isSuccessful() && resp.body() != null) {
                    BibleListResponse body = resp.body();
                    List<BibleItem> bibles = body.getData();
                    if (bibles != null) {
                        mBibles = filterOmittedBibles(bibles);
                        listener.onResponseSuccess("OK");
                    } else {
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
     * Returns the same list object when no ids are omitted, and a new list otherwise. With
     * OMITTED_BIBLE_IDS = {7}, Bibles with ids 1, 7 and 12 become 1 and 12.
     */
    private static List<BibleItem> filterOmittedBibles(List<BibleItem> bibles) {
        if (YouVersionPlatform.OMITTED_BIBLE_IDS.length == 0) {
            return bibles;
        }
        List<BibleItem> result = new ArrayList<>();
        for (BibleItem bible : bibles) {
            if (!isOmittedBible(bible.getId())) {
                result.add(bible);
            }
        }
        return result;
    }

    /**
     * Linear scan of the omitted-id array. The array is short enough that no set is built.
     */
    private static boolean isOmittedBible(int id) {
        for (int omitId : YouVersionPlatform.OMITTED_BIBLE_IDS) {
            if (omitId == id) return true;
        }
        return false;
    }

    /**
     * Fetches one Bible by id into mBible. Any error or failure resets it to null.
     */
    public void requestBible(int bibleId, final ResponseListener listener) {
        YouVersionService service = getService();
        Call<BibleItem> call =  service.getBible(bibleId, getAuthHeaders());
        call.enqueue(new Callback<BibleItem>() {
            @Override
            public void onResponse(@NotNull Call<BibleItem> call, @NotNull Response<BibleItem> resp) {
                if (resp.isSuccessful() && resp.body() != null) {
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
     * Scans the cached licenses in order and returns the first one whose bible id list contains
     * the given id. It returns null when licenses have not been loaded or none match, so
     * requestLicenses must complete first. The int is boxed to an Integer for contains, which then
     * compares by value.
     */
    @SuppressWarnings("unused")
    public LicenseItem getLicense(int bibleId) {
        LicenseItem result = null;
        for (LicenseItem license : this.getLicenses()) {
            List<Integer> bibleIds = license.getBibleIds();
            if (bibleIds != null && bibleIds.contains(bibleId)) {
                result = license;
                break;
            }
        }
        return result;
    }

    /**
     * Returns 0 when no license covers the Bible.
     */
    public int getLicenseId(int bibleId) {
        LicenseItem licenseItem = this.getLicense(bibleId);
        return (licenseItem != null)? licenseItem.getId() : 0 ;
    }

    public String getLicenseName(int bibleId) {
        LicenseItem licenseItem = this.getLicense(bibleId);
        return (licenseItem != null)? licenseItem.getName() : "" ;
    }

    /**
     * The id, which may be 0 when no license matches, is passed unchanged to YouVersionPlatform to
     * choose the title.
     */
    public String getLicenseBiblesTitle(int bibleId) {
        int licenseId = this.getLicenseId(bibleId);
        return YouVersionPlatform.getLicenseBiblesTitle(licenseId);
    }

    /**
     * An error or failure leaves the flag false and keeps any earlier list, so a later call tries
     * the network again.
     */
    public void requestLicenses(final ResponseListener listener) {
        if (mLicensesLoaded) {
            listener.onResponseSuccess("OK");
            return;
        }
        YouVersionService service = getService();
        Call<LicenseListResponse> call =  service.getLicenses(getAuthHeaders());
        call.enqueue(new Callback<LicenseListResponse>() {
            @Override
            public void onResponse(@NotNull Call<LicenseListResponse> call, @NotNull Response<LicenseListResponse> resp) {
                if (resp.isSuccessful() && resp.body() != null) {
                    LicenseListResponse body = resp.body();
                    List<LicenseItem> licenses = body.getData();
                    if (licenses != null) {
                        mLicenses = licenses;
                        mLicensesLoaded = true;
                        listener.onResponseSuccess("OK");
                    } else {
                        listener.onResponseError("Request Licenses Error: Missing 'data' in response.");
                    }
                } else {
                    listener.onResponseError("Request Licenses Error: " + resp.code());
                }
            }

            @Override
            public void onFailure(@NotNull Call<LicenseListResponse> call, @NotNull Throwable t) {
                listener.onFailure(getFailureMessage(t));
            }
        });
    }

    public List<LicenseItem> getLicenses() {
        return mLicenses;
    }

    /**
     * On a cache hit the listener is called synchronously, before this method returns, and no
     * request is made.
     */
    @SuppressWarnings("unused")
    public void requestOrganization(String organizationId, final ResponseListener listener) {
        final OrganizationItem cachedOrganization = mOrganizationsById.get(organizationId);
        if (cachedOrganization != null) {
            mOrganization = cachedOrganization;
            listener.onResponseSuccess("OK");
            return;
        }
        YouVersionService service = getService();
        Call<OrganizationItem> call =  service.getOrganization(organizationId, getAuthHeaders());
        call.enqueue(new Callback<OrganizationItem>() {
            @Override
            public void onResponse(@NotNull Call<OrganizationItem> call, @NotNull Response<OrganizationItem> resp) {
                if (resp.isSuccessful() && resp.body() != null) {
                    mOrganization = resp.body();
                    mOrganizationsById.put(organizationId, mOrganization);
                    listener.onResponseSuccess("OK");
                } else {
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

    @SuppressWarnings("unused")
    public OrganizationItem getOrganization() {
        return mOrganization;
    }

    public OrganizationItem getOrganization(String organizationId) {
        return mOrganizationsById.get(organizationId);
    }

    /**
     * Two-step chain: first obtain an admin token, then post the user's app key and package name
     * with it. Errors from the token step go straight to the caller's listener, and the connect
     * call is then skipped.
     */
    public void requestConnectApp(String userAppKey, String packageName,
                                  final ResponseListener listener) {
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
     * Fails at once, with no network call, when the admin key or secret is blank. On success the
     * listener receives the access token itself in place of "OK". A 2xx response with a blank
     * token is reported as an error.
     */
    private void requestAdminAccessToken(final ResponseListener listener) {
        if (StringUtils.isBlank(getAdminAppKey()) || StringUtils.isBlank(getAdminClientSecret())) {
            listener.onResponseError("Auth Token Error: Missing admin app key or client secret.");
            return;
        }
        YouVersionService service = getService();
        String authorization = Credentials.basic(getAdminAppKey(), getAdminClientSecret());
        Call<AuthTokenResponse> call =  service.getAuthToken(authorization, "client_credentials");
        call.enqueue(new Callback<AuthTokenResponse>() {
            @Override
            public void onResponse(@NotNull Call<AuthTokenResponse> call, @NotNull Response<AuthTokenResponse> resp) {
                if (resp.isSuccessful() && resp.body() != null && StringUtils.isNotBlank(resp.body().getAccessToken())) {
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

    /**
     * The connect call sends the admin developer id and the key/package map, authorized by the
     * bearer token together with the admin app-key header. Any 2xx status counts as success, and
     * the response body is not read.
     */
    private void requestConnectAppWithToken(Map<String, String> data, String accessToken,
                                            final ResponseListener listener) {
        YouVersionService service = getService();
        Call<ResponseBody> call =  service.connectApp(getAdminDeveloperId(), data,
                getConnectAppHeaders(accessToken));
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
     * Get string showing error message and code received from failed response
     * @param prefix String to prepend to error message
     * @param resp Response from failed request
     * @return String showing error message and code received from failed response
     */
    private static String getResponseErrorMessage(String prefix, Response<?> resp) {
        // For example, prefix "Connect App Error", status 403 and error body "forbidden" give
        // "Connect App Error: 403: forbidden". With no readable body the result is "Connect App
        // Error: 403".
        String result = prefix + ": " + resp.code();
        String error = getErrorBody(resp.errorBody());
        if (StringUtils.isNotBlank(error)) {
            result += ": " + error;
        }
        return result;
    }

    /**
     * Get errorBody as a string  (Note: errorBody.string() can only be called once.)
     * @param errorBody errorBody from failed response
     * @return empty string if no errorBody or no string could be retrieved
     */
    private static String getErrorBody(ResponseBody errorBody) {
        // Reading consumes the body, so this is called at most once per response. An IOException
        // while reading yields an empty string.
        String result = "";
        if (errorBody != null) {
            try {
                result = errorBody.string();
            } catch (IOException e) {
                result = "";
            }
        }
        return result;
    }

    public void setAdminDeveloperId(String developerId) {
        mAdminDeveloperId = developerId;
    }

    public void requestBooks(int bibleId, String canon, final ResponseListener listener) {
        requestBooksInternal(bibleId, canon, listener);
    }

    /**
     * Connects the stored user app key to the package before fetching books. If the connect step
     * fails, its error is passed on and no books request is made.
     */
    public void requestBooks(final int bibleId, final String canon, String packageName,
                             final ResponseListener listener) {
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

    /**
     * mBooks is assigned before the null check, so a response without 'data' leaves it null. Other
     * errors and failures keep the earlier list.
     */
    private void requestBooksInternal(int bibleId, String canon, final ResponseListener listener) {
        YouVersionService service = getService();
        Call<BookListResponse> call =  service.getBooks(bibleId, canon, getAuthHeaders());
        call.enqueue(new Callback<BookListResponse>() {
            @Override
            public void onResponse(@NotNull Call<BookListResponse> call, @NotNull Response<BookListResponse> resp) {
                if (resp.isSuccessful() && resp.body() != null) {
                    BookListResponse body = resp.body();
                    mBooks = body.getData();
                    if (mBooks != null) {
                        listener.onResponseSuccess("OK");
                    } else {
                        listener.onResponseError("Request Books Error: Missing 'data' in response.");
                    }
                } else {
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

    /**
     * Request scripture for specified ref
     *
     * @param bibleId    The version uid to be used to Request the passage
     * @param bookId     The identifying abbreviation of the book
     * @param chapter    The chapter to be requested
     * @param listener   A listener to respond to success or failure of request.
     */
    public void requestPassage(int bibleId, String bookId, int chapter, final ResponseListener listener) {
        // Builds the passage reference from the book and chapter. For example, book "GEN" with
        // chapter 3 gives "GEN.3", and chapter 0 or below gives "GEN.INTRO".
        String passage = (chapter > 0)? bookId + "." + chapter : bookId + ".INTRO" ;
        YouVersionService service = getService();
        Call<PassageResponse> call =  service.getPassage(bibleId, passage, FORMAT_HTML,
                INCLUDE_HEADINGS, INCLUDE_NOTES, getAuthHeaders());
        call.enqueue(new Callback<PassageResponse>() {
            @Override
            public void onResponse(@NotNull Call<PassageResponse> call, @NotNull Response<PassageResponse> resp) {
                if (resp.isSuccessful() && resp.body() != null) {
                    PassageResponse body = resp.body();
                    String content = body.getContent();
                    if (content != null) {
                        // The content's backslash-escaped quotes are restored before the HTML is
                        // handed to the listener as its response string.
                        String contentHtml = unescapeBackslashQuotes(content);
                        listener.onResponseSuccess(contentHtml);
                    } else {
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
     * A new parser is made for each call. The chapter number must be set before parsing.
     */
    public UsxChapter parseHtmlToUsxChapter(int chapterNumber, String html) {
        YouVersionHtmlParser parser = new YouVersionHtmlParser();
        parser.setChapterNumber(chapterNumber);
        parser.parseString(html);
        return parser.getChapter();
    }

    /**
     * Two stages: the HTML is parsed into a USX chapter, which is then converted to a list of USFM
     * strings.
     */
    public List<String> parseHtmlToUsfm(int chapterNumber, String html) {
        UsxChapter chapter = parseHtmlToUsxChapter(chapterNumber, html);
        UsxToUsfmConverter converter = new UsxToUsfmConverter();
        return converter.getUsfmFromUsxChapter(chapter);
    }

    /**
     * Replaces every backslash-quote pair with a plain quote. For example, a \"v\" attribute value
     * becomes "v". Null and empty strings are returned unchanged.
     */
    private static String unescapeBackslashQuotes(String s) {
        return (s == null || s.isEmpty())? s : s.replace("\\\"", "\"");
    }

    /**
     * Returns a new mutable map on each call, so getConnectAppHeaders can add Authorization
     * without touching headers used elsewhere.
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
     * Sends the admin app key, not the user key, together with the bearer token.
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
     * An UnknownHostException gets a fixed connection message. Other errors give their message, or
     * toString() when the message is null.
     */
    private static String getFailureMessage(Throwable t) {
        return (t instanceof UnknownHostException) ? "Unable to connect to server."
                : (t.getMessage() != null) ? t.getMessage() : t.toString();
    }
}
