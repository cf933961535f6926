/*
 * Downloads Aquifer resource collections and writes each one as a tagged text file, using a
 * GitHub-hosted copy for collections that are sourced there or that name one as a fallback. A
 * write from the API first requests the collection's language metadata, and the item count for the
 * chosen language drives the progress percentage. Articles are then fetched page by page, each
 * page a blocking request with rate-limit retries on a pool thread, chained so pages run one after
 * another into a single shared list. The result is sorted by passage and rendered as header
 * comments, identity tags and one block per article. Results reach callers through
 * AquiferResponseListener callbacks that may run on Retrofit, pool or newly started threads.
 */
package org.renvaren.app.builder.common.reader.aquifer;

import java.io.IOException;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferArticlesResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferAvailableLanguage;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferLanguagesForResourceCollectionResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferLicenseInfo;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferPassageAssociation;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResourceResponse;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResponse;
import org.renvaren.app.builder.common.reader.aquifer.wizard.AddAquiferResourceInfo;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.resources.AquiferCollections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AquiferManager {

    /**
     * Used only to turn the language code into a display name for the file's first comment line.
     */
    private final Settings mSettings;
    /**
     * Holds the article calls still running so cancelAllRequests can stop them. It is a
     * synchronized list touched from completion threads as well as the caller's thread, and
     * iteration holds its lock.
     */
    private final List<Call<AquiferArticlesResponse>> mActiveArticleCalls =
            Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by cancelAllRequests and reset at the start of each API write; the content failure
     * handler reads it to report a cancelled download directly instead of trying the GitHub
     * fallback. It is volatile because it is read on completion threads.
     */
    private volatile boolean mRequestsCancelled;

    /**
     * Decrypted by getAquiferApiKey on each request and sent in the api-key header.
     */
    private final static String AQUIFER_KEY_ENCRYPTED = "k0Tmv7NI+ZJRx/mnfkBDzQrB3Nw/w/EbRVjG3HK+9la1PZ2kc2B79A==";
    /**
     * The only error status that is retried; any other unsuccessful status fails the download at
     * once.
     */
    private final static int HTTP_TOO_MANY_REQUESTS = 429;
    /**
     * Page size sent as per_page; whether another page is requested depends on hasMorePages, not
     * on this count.
     */
    private final static int ARTICLES_PER_PAGE = 100;

    public AquiferManager(Settings settings) {
        mSettings = settings;
    }

    /*----------------------------------------------------------------------------------------------
     Methods to get resource collection contents
    ----------------------------------------------------------------------------------------------*/

    public void getResourceContents(String resourceCollectionCode, String languageCode,
                                    String bookCode, AquiferResponseListener listener) {
        // An expected count of 0 makes every progress report indeterminate (-1) and drops the "n
        // of m" counts from the message.
        getResourceContents(resourceCollectionCode, languageCode, bookCode, 0, listener);
    }

    private void getResourceContents(final String resourceCollectionCode, final String languageCode,
                                     String bookCode, final int expectedArticleCount,
                                     final AquiferResponseListener listener) {
        // -1 is the same value getProgressPercent returns when no total is known.
        listener.onProgress(getString("Aquifer_Progress_Searching"), -1);
        // Failures from any page arrive here wrapped in CompletionException; getMessage unwraps
        // one level so the listener sees, for example, "Aquifer returned HTTP 500".
        getAllResourceArticles(resourceCollectionCode, languageCode, expectedArticleCount, listener)
            .thenAccept(articles -> {
                AquiferResponse allResponses = new AquiferResponse();
                allResponses.setResourceResponses(articles);
                listener.onResponseSuccess(allResponses);
            }).exceptionally(ex -> {
                listener.onFailure(getMessage(ex));
                return null;
            });
    }

    private CompletableFuture<List<AquiferResourceResponse>> getAllResourceArticles(
            String resourceCode, String languageCode, int expectedArticleCount,
            AquiferResponseListener listener) {
        // One list shared by every page of this download. Pages run strictly one after another,
        // since each page's future composes the next, so the list is never appended to from two
        // threads at once.
        final List<AquiferResourceResponse> allArticles = new ArrayList<>();
        final AquiferService service = AquiferApiClient.getAquiferService();
        return getResourceArticlesPage(service, resourceCode, languageCode, 1, allArticles,
                expectedArticleCount, listener);
    }

    private CompletableFuture<List<AquiferResourceResponse>> getResourceArticlesPage(
            AquiferService service, final String resourceCode, final String languageCode,
            final int page, final List<AquiferResourceResponse> allArticles,
            final int expectedArticleCount, final AquiferResponseListener listener) {
        // The include value asks for article content and passage associations, which the file
        // writer and the passage sort rely on.
        Call<AquiferArticlesResponse> call = service.getResourceArticles(getAquiferApiKey(),
                resourceCode, languageCode, "content,associations", "markdown",
                page, ARTICLES_PER_PAGE);
        // Registered before the request runs so cancelAllRequests can reach it.
        mActiveArticleCalls.add(call);

        // supplyAsync with no executor runs the blocking request, including any retry sleeps, on
        // the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> executeArticlesRequest(call))
            .thenCompose(response -> {
                if (response.getArticles() != null) {
                    allArticles.addAll(response.getArticles());
                }
                // Progress is reported after each page; for example 250 articles so far with 1000
                // expected gives 25.0.
                listener.onProgress(getResourceContentsProgressMessage(allArticles.size(),
                        expectedArticleCount), getProgressPercent(allArticles.size(),
                        expectedArticleCount));

                // Recurses with the next page number; the returned future completes only when the
                // last page has been added.
                if (response.hasMorePages()) {
                    return getResourceArticlesPage(service, resourceCode, languageCode, page + 1,
                            allArticles, expectedArticleCount, listener);
                }

                return CompletableFuture.completedFuture(allArticles);
            })
            .whenComplete((articles, ex) -> mActiveArticleCalls.remove(call));
    }

    /**
     * Example: 37 of 200 gives 18.5; 150 of 100 is capped at 100.0; an expected count of 0 or less
     * returns -1.
     */
    private double getProgressPercent(int downloadedArticleCount, int expectedArticleCount) {
        double progressPct = -1;
        if (expectedArticleCount > 0) {
            progressPct = Math.min(100.0, 100.0 * downloadedArticleCount / expectedArticleCount);
        }
        return progressPct;
    }

    private String getResourceContentsProgressMessage(int downloadedArticleCount,
                                                      int expectedArticleCount) {
        String message = getString("Aquifer_Progress_Resource_Contents");
        if (expectedArticleCount > 0) {
            // Integer formatting follows the default locale, so 1234 may appear as "1,234".
            final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
            // The count template receives three arguments: the plain message, the downloaded count
            // and the expected count.
            message = StringUtils.format(getString("Aquifer_Progress_Resource_Contents_Count"),
                    message, numberFormat.format(downloadedArticleCount),
                    numberFormat.format(expectedArticleCount));
        }
        return message;
    }

    /**
     * Makes up to five attempts. Only a 429 leads to another attempt, after waiting the
     * Retry-After time; a successful response with a body is returned, and any other outcome,
     * including a success without a body, throws. Five 429 responses in a row end with the
     * "retries exhausted" error.
     */
    private AquiferArticlesResponse executeArticlesRequest(Call<AquiferArticlesResponse> call) {
        final int maxAttempts = 5;
        Response<AquiferArticlesResponse> httpResponse = null;

        for (int i = 0; i < maxAttempts && (httpResponse == null || !httpResponse.isSuccessful()); i++) {
            try {
                // A Retrofit Call can be executed only once, so every retry runs a clone; only the
                // original call is in the active list.
                httpResponse = i == 0 ? call.execute() : call.clone().execute();
                if (httpResponse.isSuccessful() && httpResponse.body() != null) {
                    return httpResponse.body();
                }

                if (httpResponse.code() == HTTP_TOO_MANY_REQUESTS) {
                    int retryAfterSeconds = getRetryAfter(httpResponse);
                    Thread.sleep(retryAfterSeconds * 1000L);
                } else {
                    // Thrown inside the try so it is wrapped by the IOException handler below,
                    // like network errors.
                    throw new IOException("Aquifer returned HTTP " + httpResponse.code());
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing the future, so the pool thread still
                // sees the interruption.
                Thread.currentThread().interrupt();
                throw new CompletionException(e);
            }
        }

        throw new CompletionException(new IOException("Aquifer rate limit retries exhausted"));
    }

    /**
     * Returns the Retry-After value in seconds plus one, for example "30" becomes 31. A missing
     * header or one that is not a plain integer, such as a date, gives 15 seconds.
     */
    private int getRetryAfter(Response<?> httpResponse) {
        String retryAfterHeader = httpResponse.headers().get("retry-after");
        int retryAfterSeconds = 15;
        if (retryAfterHeader != null) {
            try {
                retryAfterSeconds = Integer.parseInt(retryAfterHeader) + 1;
            } catch (NumberFormatException ignored) {
                // keep the default 15-second fallback
            }
        }
        return retryAfterSeconds;
    }

    /*
    Cancels all in-progress requests for resource contents
     */

    public void cancelAllRequests() {
        // The flag is set before cancelling, so the failure caused by the cancel is reported to
        // the caller rather than sent to the GitHub fallback.
        mRequestsCancelled = true;
        // Iterating a synchronized list requires holding its lock; without it a completing page
        // could remove a call mid-loop and cause a ConcurrentModificationException.
        synchronized (mActiveArticleCalls) {
            for (Call<AquiferArticlesResponse> call : mActiveArticleCalls) {
                if (!call.isCanceled()) {
                    call.cancel();
                }
            }
            // Later removals by finishing futures then find nothing, which is harmless.
            mActiveArticleCalls.clear();
        }
    }

    /*----------------------------------------------------------------------------------------------
     Methods to get resource collection languages
    ----------------------------------------------------------------------------------------------*/

    public void getLanguagesForResourceCollection(String resourceCollectionCode,
                                                  final AquiferResponseListener listener) {
        // The request is enqueued, so this method returns at once and the result arrives through
        // the callback.
        AquiferService service = AquiferApiClient.getAquiferService();
        Call<AquiferLanguagesForResourceCollectionResponse> call =
                service.getLanguagesForResourceCollection(getAquiferApiKey(), resourceCollectionCode);
        call.enqueue(new Callback<AquiferLanguagesForResourceCollectionResponse>() {
            @Override
            public void onResponse(@NotNull Call<AquiferLanguagesForResourceCollectionResponse> call, @NotNull Response<AquiferLanguagesForResourceCollectionResponse> response) {
                // An HTTP error and a network failure both switch to the GitHub listing for
                // GitHub-sourced collections. Otherwise the HTTP error goes to onResponseError and
                // the network failure to onFailure, which callers may treat differently.
                if (response.isSuccessful() && response.body() != null) {
                    AquiferResponse aquiferResponse = new AquiferResponse();
                    aquiferResponse.setLanguagesForResourceCollection(response.body());
                    listener.onResponseSuccess(aquiferResponse);
                } else if (AquiferCollections.isGitHubSourced(resourceCollectionCode)) {
                    getLanguagesForResourceCollectionFromGitHub(resourceCollectionCode, listener);
                } else {
                    listener.onResponseError("Aquifer returned HTTP " + response.code());
                }
            }

            @Override
            public void onFailure(@NotNull Call<AquiferLanguagesForResourceCollectionResponse> call, @NotNull Throwable throwable) {
                if (AquiferCollections.isGitHubSourced(resourceCollectionCode)) {
                    getLanguagesForResourceCollectionFromGitHub(resourceCollectionCode, listener);
                } else {
                    listener.onFailure(throwable.getMessage());
                }
            }
        });
    }

    private void getLanguagesForResourceCollectionFromGitHub(String resourceCollectionCode,
                                                             final AquiferResponseListener listener) {
        // Runs on its own thread because the listing call blocks.
        new Thread(() -> {
            String owner = AquiferCollections.getCollectionGitHubOwner(resourceCollectionCode);
            String repo = AquiferCollections.getCollectionGitHubRepo(resourceCollectionCode);
            String basePath = AquiferCollections.getCollectionGitHubBasePath(resourceCollectionCode);
            GitHubAquiferResourceDownloader downloader = new GitHubAquiferResourceDownloader();
            List<String> languageCodes = downloader.listAvailableLanguages(owner, repo, basePath);

            List<AquiferAvailableLanguage> availableLanguages = new ArrayList<>();
            // Only the language code is filled in for each entry; no item count or license
            // information is set from this source.
            for (String languageCode : languageCodes) {
                AquiferAvailableLanguage language = new AquiferAvailableLanguage();
                language.setLanguageCode(languageCode);
                availableLanguages.add(language);
            }

            AquiferLanguagesForResourceCollectionResponse collectionResponse =
                    new AquiferLanguagesForResourceCollectionResponse();
            collectionResponse.setAvailableLanguages(availableLanguages);

            AquiferResponse aquiferResponse = new AquiferResponse();
            aquiferResponse.setLanguagesForResourceCollection(collectionResponse);
            listener.onResponseSuccess(aquiferResponse);
        }).start();
    }

    /*----------------------------------------------------------------------------------------------
     Methods to write resource collection contents to file
    ----------------------------------------------------------------------------------------------*/

    public void writeAquiferResources(String resourceCollectionCode, AddAquiferResourceInfo info,
                                      AquiferResponseListener listener, String dirPath) {
        // GitHub-sourced collections never go through the API path or its cancellation flag.
        if (AquiferCollections.isGitHubSourced(resourceCollectionCode)) {
            writeAquiferResourcesFromGitHub(resourceCollectionCode, info, listener, dirPath);
        } else {
            writeAquiferResourcesFromApi(resourceCollectionCode, info, listener, dirPath);
        }
    }

    /*
    Gets resource collection content from the remote server
     */
    private void writeAquiferResourcesFromApi(final String resourceCollectionCode, final AddAquiferResourceInfo info,
                                              final AquiferResponseListener listener, final String dirPath) {
        // Clears a cancellation left over from an earlier download so it does not suppress this
        // one's fallback.
        mRequestsCancelled = false;
        getLanguagesForResourceCollection(resourceCollectionCode, new AquiferResponseListener() {
            @Override
            public void onResponseSuccess(AquiferResponse metadataResponse) {
                // Stays 0 when the language is not listed, which makes progress indeterminate.
                int expectedArticleCount = getExpectedArticleCount(metadataResponse, info.getLanguage());
                // A null book code requests the whole collection, not one book.
                getResourceContents(resourceCollectionCode, info.getLanguage(), null, expectedArticleCount,
                    new AquiferResponseListener() {
                        @Override
                        public void onResponseSuccess(AquiferResponse resourcesResponse) {
                            // Sort the resources by book, chapter, verse
                            sortResources(resourcesResponse.getResourceResponses());

                            // Write the resource collection content to a file
                            writeToFileAfterGettingResources(resourcesResponse, metadataResponse,
                                    resourceCollectionCode, info, dirPath);

                            // Notify the caller that there is something there
                            listener.onResponseSuccess(resourcesResponse);
                        }

                        @Override
                        public void onResponseError(String message) {
                            // An error status from the content download may still be recovered
                            // from the GitHub copy.
                            writeAquiferResourcesFromFallback(resourceCollectionCode, info,
                                    listener, dirPath, message);
                        }

                        @Override
                        public void onFailure(String message) {
                            // A cancelled download is reported as a failure at once and does not
                            // start the GitHub download.
                            if (mRequestsCancelled) {
                                listener.onFailure(message);
                                return;
                            }
                            writeAquiferResourcesFromFallback(resourceCollectionCode, info,
                                    listener, dirPath, message);
                        }

                        @Override
                        public void onProgress(String message, double progressPct) {
                            listener.onProgress(message, progressPct);
                        }
                    });
            }

            // A metadata failure also goes to the fallback, so no article request is made.
            @Override
            public void onResponseError(String message) {
                writeAquiferResourcesFromFallback(resourceCollectionCode, info, listener,
                        dirPath, message);
            }

            @Override
            public void onFailure(String message) {
                writeAquiferResourcesFromFallback(resourceCollectionCode, info, listener,
                        dirPath, message);
            }

            @Override
            public void onProgress(String message, double progressPct) {
                listener.onProgress(message, progressPct);
            }
        });
    }

    /**
     * Matches the language code case-insensitively and takes the first match; for example "ENG"
     * matches an entry "eng" with 1200 items and returns 1200. The language code must not be null.
     */
    private int getExpectedArticleCount(AquiferResponse metadataResponse, String languageCode) {
        int expectedArticleCount = 0;
        List<AquiferAvailableLanguage> availableLanguages =
                metadataResponse.getLanguagesForResourceCollection().getAvailableLanguages();
        if (availableLanguages != null) {
            for (AquiferAvailableLanguage availableLanguage : availableLanguages) {
                if (languageCode.equalsIgnoreCase(availableLanguage.getLanguageCode())) {
                    expectedArticleCount = availableLanguage.getResourceItemCount();
                    break;
                }
            }
        }
        return expectedArticleCount;
    }

    /**
     * Reports the original failure message when the collection has no GitHub fallback.
     */
    private void writeAquiferResourcesFromFallback(String resourceCollectionCode,
                                                   AddAquiferResourceInfo info,
                                                   AquiferResponseListener listener, String dirPath,
                                                   String failureMessage) {
        if (AquiferCollections.hasGitHubFallback(resourceCollectionCode)) {
            writeAquiferResourcesFromGitHub(resourceCollectionCode, info, listener, dirPath);
        } else {
            listener.onFailure(failureMessage);
        }
    }

    /**
     * The downloader writes the file itself, reporting progress through listener::onProgress, and
     * returns the number of items written.
     */
    private void writeAquiferResourcesFromGitHub(String resourceCollectionCode,
                                                 AddAquiferResourceInfo info,
                                                 AquiferResponseListener listener, String dirPath) {
        new Thread(() -> {
            String owner = AquiferCollections.getCollectionGitHubOwner(resourceCollectionCode);
            String repo = AquiferCollections.getCollectionGitHubRepo(resourceCollectionCode);
            String basePath = AquiferCollections.getCollectionGitHubBasePath(resourceCollectionCode);
            GitHubAquiferResourceDownloader downloader = new GitHubAquiferResourceDownloader();
            int itemCount = downloader.writeResourceCollectionFile(resourceCollectionCode, owner,
                    repo, basePath, info.getLanguage(), dirPath, listener::onProgress);

            if (itemCount > 0) {
                List<AquiferResourceResponse> resourceResponses = new ArrayList<>();
                // The response holds empty placeholder entries, one per written item, so callers
                // can read the item count from the list size; it carries no article content.
                for (int i = 0; i < itemCount; i++) {
                    resourceResponses.add(new AquiferResourceResponse());
                }
                AquiferResponse aquiferResponse = new AquiferResponse();
                aquiferResponse.setResourceResponses(resourceResponses);
                listener.onResponseSuccess(aquiferResponse);
            } else {
                // An item count of 0 or less is treated as the collection not being found for this
                // language.
                listener.onFailure(StringManager.INSTANCE.getString("Add_Aquifer_Resource_Wizard_GitHub_Not_Found"));
            }
        }).start();
    }

    /*
    Writes downloaded resource collection content and related information to a file
     */
    private void writeToFileAfterGettingResources(AquiferResponse resourcesResponse,
                                                  AquiferResponse metadataResponse,
                                                  String resourceCollectionCode,
                                                  AddAquiferResourceInfo info, String dirPath) {
        // With no articles no file is written, but the caller is still told of success.
        if (!resourcesResponse.hasResourceResponses()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Every line, including the blank separator lines, ends in CRLF.
        String newLine = "\r\n"; // Use Windows-style newline

        // Form top comment lines
        AquiferLicenseInfo licenseInfo = metadataResponse.getLanguagesForResourceCollection().getLicenseInfo();
        String datesString = "";
        String holderName = "";
        // Replaced by the license title whenever license info is present.
        String licenseName = info.getCollectionTitle(); // Defaults to the resource collection title
        if (licenseInfo != null) {
            licenseName = licenseInfo.getTitle();
            if (licenseInfo.getCopyright() != null) {
                datesString = licenseInfo.getCopyright().getDates();
                if (licenseInfo.getCopyright().getHolder() != null) {
                    holderName = licenseInfo.getCopyright().getHolder().getName();
                }
            }
        }
        String languageCode = info.getLanguage();
        String languageName = mSettings.getLangCodes().getLangNameFromCode(languageCode);
        sb.append("# ").append(licenseName).append(" - in ").append(languageName).append(newLine);
        if (StringUtils.isNotBlank(datesString) || StringUtils.isNotBlank(holderName)) {
            sb.append("# Copyright © ").append(datesString).append(", ").append(holderName).append(newLine);
        }
        // The comment date uses the local time zone while the \date tag below uses UTC, so near
        // midnight the two can show different days.
        sb.append("# Retrieved from the Aquifer on ").append(getDateStringForComments()).append(newLine);
        sb.append(newLine);

        // Form I-type lines
        String id = getResourceCollectionId(resourceCollectionCode, languageCode);
        sb.append("\\id ").append(id).append(newLine);
        sb.append("\\title ").append(info.getCollectionTitle()).append(newLine);
        sb.append("\\collection ").append(resourceCollectionCode).append(newLine);
        if (StringUtils.isNotBlank(datesString) || StringUtils.isNotBlank(holderName)) {
            sb.append("\\copyright ").append(datesString).append(", ").append(holderName).append(newLine);
        }
        sb.append("\\lang ").append(languageCode).append(newLine);
        sb.append("\\date ").append(getDateStringForData()).append(newLine);
        sb.append(newLine);

        // Form T-type and content lines
        for (AquiferResourceResponse resource : resourcesResponse.getResourceResponses()) {
            if (resource != null) {
                sb.append("\\rid ").append(resource.getId()).append(newLine);
                if (StringUtils.isNotBlank(resource.getReferenceId())) {
                    sb.append("\\aid ").append(resource.getReferenceId()).append(newLine);
                }
                if (resource.hasTitle()) {
                    sb.append("\\rname ").append(resource.getTitle()).append(newLine);
                }
                if (resource.hasPassageAssociations()) {
                    // Only the first association is written, matching the one the sort uses.
                    AquiferPassageAssociation assoc = resource.getPassageAssociations().get(0);
                    sb.append("\\ref ").append(assoc.getUsfmReferenceString()).append(newLine);
                }
                for (String paragraph : resource.getContentParagraphs()) {
                    sb.append("\\p ").append(paragraph).append(newLine);
                }
                sb.append(newLine);
            }
        }

        // Write to file
        String filePath = FileUtils.fileSep(dirPath, getResourceCollectionFilename(id));
        // The whole file is built in memory and written in one call.
        FileUtils.writeToFile(sb.toString(), filePath);
    }

    /*
    Sorts a list of AquiferResourceResponse objects by book, chapter, verse
     */
    private void sortResources(List<AquiferResourceResponse> responses) {
        if (responses == null) return;
        // Articles with passage associations sort before those without; two associated articles
        // compare by the book sort index, chapter and verse of their first association's start.
        // For example a start at chapter 1 verse 5 sorts before chapter 2 verse 1 in the same
        // book. Nulls and unassociated articles compare as equal to each other.
        Comparator<AquiferResourceResponse> aquiferResponseComparator = (a, b) -> {
            if ((a != null && a.hasPassageAssociations()) || (b != null && b.hasPassageAssociations())) {
                if (a != null && a.hasPassageAssociations()) {
                    if (b != null && b.hasPassageAssociations()) {
                        // Both have passage associations--sort by book, chapter, verse
                        AquiferPassageAssociation assocA = a.getPassageAssociations().get(0);
                        AquiferPassageAssociation assocB = b.getPassageAssociations().get(0);
                        int bookCodeA = BookCodes.getSortIndexFromBookCode(assocA.getStartBookCode());
                        int bookCodeB = BookCodes.getSortIndexFromBookCode(assocB.getStartBookCode());
                        int compare = Integer.compare(bookCodeA, bookCodeB);
                        if (compare == 0) {
                            compare = Integer.compare(assocA.getStartChapter(), assocB.getStartChapter());
                            if (compare == 0) {
                                compare = Integer.compare(assocA.getStartVerse(), assocB.getStartVerse());
                            }
                        }
                        return compare;
                    } else {
                        // Only a has passage associations--sort a before b
                        return -1;
                    }
                } else {
                    // Only b has passage associations--sort b before a
                    return 1;
                }
            }
            return 0;
        };
        // List.sort is stable, so articles that compare equal keep the order the API returned them
        // in.
        responses.sort(aquiferResponseComparator);
    }

    /*----------------------------------------------------------------------------------------------
     Utility methods
    ----------------------------------------------------------------------------------------------*/

    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

    /**
     * Builds a new Encryption and decrypts the key on every request.
     */
    private String getAquiferApiKey() {
        Encryption encryptor = new Encryption("AQUIFER_PASSPHRASE_PLACEHOLDER");
        return encryptor.decrypt(AQUIFER_KEY_ENCRYPTED);
    }

    private String getDateStringForComments() {
        // "Tuesday, 18 June 2024"
        LocalDate currentDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy", Locale.ENGLISH);
        return currentDate.format(formatter);
    }

    private String getDateStringForData() {
        // "2024-06-18T16:47:53Z"
        ZonedDateTime utcNow = ZonedDateTime.now(ZoneOffset.UTC);
        // ISO_INSTANT adds fractional seconds when the current time has a non-zero nano part.
        return utcNow.format(DateTimeFormatter.ISO_INSTANT);
    }

    private String getMessage(Throwable throwable) {
        // Unwraps only one level, for the CompletionException around the real error.
        Throwable cause = throwable.getCause() != null ? throwable.getCause() : throwable;
        String message = cause.getMessage();
        // A blank message falls back to the exception's class name, for example
        // "SocketTimeoutException".
        return StringUtils.isNotBlank(message) ? message : cause.getClass().getSimpleName();
    }

    /**
     * The same id goes into the \id tag and the file name, so both must be built by this method to
     * match.
     */
    public String getResourceCollectionId(String resourceCollectionCode, String languageCode) {
        String resourceCollectionShortName = AquiferCollections.getCollectionShortName(resourceCollectionCode);
        return resourceCollectionShortName + "-" + languageCode;
    }

    /**
     * Internal file name for the cached Aquifer resource collection
     */
    public String getResourceCollectionFilename(String id) {
        return "Aquifer-" + id + ".txt";
    }

}
