/*
 * Scrapes Google Play pages with jsoup. For each line of a list file it builds an app URL and
 * reads the name, download range, rating, description and publish date from the page. It matches a
 * country in the description against a country list that is loaded once, then writes one CSV line
 * per app. Other public methods collect package names from developer pages, drop those already
 * known, and merge two list files without adding duplicates. Network and parse errors are printed
 * and skipped, so a failed page still yields a line with whatever fields were read before the
 * failure.
 */
package org.renvaren.app.builder.common.explorer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.country.Country;
import org.renvaren.app.lib.common.country.CountryList;
import org.renvaren.app.lib.common.country.CountryParser;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A tool for reading apps from an app store.
 */
public class AppStoreExplorer {
    /**
     * A package name or developer id is appended directly to these query strings.
     */
    private final String GOOGLE_PLAY_APP_URL = "https://play.google.com/store/apps/details?id=";
    private final String GOOGLE_PLAY_DEVELOPER_URL = "https://play.google.com/store/apps/developer?id=";
    private final String SELECT_APP_NAME = "div.id-app-title";
    private final String SELECT_NUM_DOWNLOADS = "div[itemprop=numDownloads]";
    private final String SELECT_RATING = "meta[itemprop=ratingValue]";
    private final String SELECT_DATE_PUBLISHED = "div[itemprop=datePublished]";
    // all apps developed by a specific user:
    private final String SELECT_DEVELOPER_APP = "div[data-docid]";
    private final String SELECT_DESCRIPTION = "div[itemprop=description]";
    /**
     * With this constant set to true, log always prints each line to standard output.
     */
    private final boolean DEBUG = true;

    private String mFolder;


    /**
     * Null until getCountries first runs; after that the same list is reused for every app.
     */
    private CountryList mCountries;

    public AppStoreExplorer(String folder) {
        mFolder = folder;
    }

    /**
     * Works on fixed file names inside the folder given to the constructor: it reads apps.txt and
     * writes app-info.csv.
     */
    public void explore() {
        writeAppInfoForAppList(getFullFilename("apps.txt"), getFullFilename("app-info.csv"));
    }

    private String getFullFilename(String filename) {
        return FileUtils.fileSep(mFolder, filename);
    }

    private AppStoreAppInfo getAppInfoFromAppPage(String url) {
        AppStoreAppInfo info = new AppStoreAppInfo();

        try {
            // Forces the English page unless the URL already picks a language, so the English date
            // pattern below can parse the publish date.
            String storeUrl = (url.contains("&hl=")) ? url : (url + "&hl=en");
            Document doc = Jsoup.connect(storeUrl).get();
            Element el = doc.selectFirst(SELECT_APP_NAME);
            if (el != null) {
                String appName = el.text().trim(); // remove leading/trailing spaces
                info.setAppName(appName);
            }

            el = doc.selectFirst(SELECT_NUM_DOWNLOADS);
            if (el != null) {
                // Commas are removed so a figure such as "1,000,000" becomes one unbroken digit
                // run, "1000000", before the digit helpers read it.
                String downloads = el.text().trim().replace(",", "");
                info.setDownloadsFrom(StringUtils.getFirstDigitsAsInt(downloads));
                info.setDownloadsTo(StringUtils.getLastDigitsAsInt(downloads));
            }

            el = doc.selectFirst(SELECT_RATING);
            if (el != null) {
                String ratingStr = el.attr("content");
                // An empty or non-numeric content attribute throws NumberFormatException; the
                // rating then stays unset.
                try {
                    float ratingValue = Float.parseFloat(ratingStr);
                    info.setRating(ratingValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // combine multiple "pargraphs"
            String description = "";
            el = doc.selectFirst(SELECT_DESCRIPTION);
            if (el != null) {
                for (Element child : el.children()) {
                    // Only the text of direct children is joined, with no separator, so text
                    // placed directly in the element is dropped and words at paragraph boundaries
                    // run together.
                    description += child.text();
                }
            }

            // Set even when no description element exists, in which case it is the empty string
            // and country matching is skipped.
            info.setDescription(description);

            if (StringUtils.isNotBlank(description)) {
                // find the longest name that appears inside the description
                String matchedCountryName = "";
                for (Country country : getCountries()) {
                    for (Translation tr : country.getTranslations()) {
                        if (description.contains(tr.getText())) {
                            // The match is case-sensitive and must be strictly longer to win, so
                            // on equal lengths the first match found stays. For example, a text
                            // naming "Papua New Guinea" picks that country over "Guinea".
                            if (tr.getText().length() > matchedCountryName.length()) {
                                info.setCountry(country);
                                matchedCountryName = tr.getText();
                            }
                        }
                    }
                }
            }

            el = doc.selectFirst(SELECT_DATE_PUBLISHED);
            if (el != null) {
                String dateStr = el.text().trim(); // should be in f.ex. "December 8, 2020" format
                // Locale.ENGLISH lets English month names parse whatever the default locale is; on
                // a parse failure lastUpdated stays null.
                SimpleDateFormat df = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
                try {
                    Date date = df.parse(dateStr);
                    info.setLastUpdated(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Reads a list of developer IDs from a file, scrapes each developer page
     * for app IDs and writes the app IDs not already in the existing list
     * to the output file.
     * @param developerIdsFilename file with one developer ID per line
     * @param existingAppsFilename file with the already known app IDs
     * @param outputFilename file to write the new app IDs to
     */
    public void writeListOfNewAppsFromDevelopers(String developerIdsFilename, String existingAppsFilename, String outputFilename) {
        // Membership is checked with List.contains, so each lookup is linear and the output keeps
        // the order of the developer pages.
        List<String> existingApps = FileUtils.readFileToStringList(existingAppsFilename);
        List<String> appsFromDevelopers = getListOfAppsFromDeveloperIds(developerIdsFilename);
        List<String> newApps = new ArrayList<>();
        for (String packageName : appsFromDevelopers) {
            if (!existingApps.contains(packageName)) {
                newApps.add(packageName);
            }
        }
        FileUtils.writeToFile(newApps, outputFilename);
    }

    private List<String> getListOfAppsFromDeveloperIds(String developerIdsFilename) {
        List<String> devIds = FileUtils.readFileToStringList(developerIdsFilename);
        List<String> packageNames = new ArrayList<>();
        for (String devId : devIds) {
            addAppPackageNamesForDeveloperId(devId, packageNames);
        }
        return packageNames;
    }

    /**
     * Runs the same extraction as a live developer page, but on HTML already saved to disk.
     */
    private void addAppPackageNamesForDeveloperFromHtmlFile(String htmlFilename, List<String> packageNames) {
        String html = FileUtils.readFileToString(htmlFilename);
        Document doc = Jsoup.parse(html);
        addAppPackageNamesFromDeveloperPage(doc, packageNames);
    }

    private void addAppPackageNamesForDeveloperId(String developerId, List<String> packageNames) {
        String devId = developerId.replace(' ', '+'); // "my developer name" -> "my+developer+name"
        // The hl=en parameter asks for the English page, as it does for app pages.
        String url = GOOGLE_PLAY_DEVELOPER_URL + devId + "&hl=en";
        Document doc = null;
        try {
            doc = Jsoup.connect(url).get();
            addAppPackageNamesFromDeveloperPage(doc, packageNames);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void addAppPackageNamesFromDeveloperPage(Document document, List<String> packageNames) {
        Elements els = document.select(SELECT_DEVELOPER_APP);
        for (Element el : els) {
            String packageName = el.attr("data-docid");
            // Only ids containing a dot are taken as package names. Ids already collected,
            // including those from earlier developers, are skipped, so first-seen order is kept.
            if (packageName.contains(".")) {
                if (!packageNames.contains(packageName)) {
                    packageNames.add(packageName);
                    log(packageName);
                }
            }
        }
    }

    public void writeAppInfoForAppList(String appListFilename, String outputFilename) {
        List<String> lines = FileUtils.readFileToStringList(appListFilename);
        List<String> output = new ArrayList<>();
        for (String line : lines) {
            String url = line;
            // Lines without "http" are treated as bare package names and turned into store URLs;
            // full URLs are used as they are.
            if (!url.contains("http")) {
                url = getGooglePlayAppUrl(line);
            }
            AppStoreAppInfo info = getAppInfoFromAppPage(url);
            // The English translation is quoted so country names containing commas stay in one CSV
            // column.
            String countryName = (info.hasCountry()) ? ("\"" + info.getCountry().getTranslations().getString("en") + "\"") : "";
            // Columns are country, URL, quoted app name, downloads from, downloads to and rating;
            // a page that failed to load still produces a line.
            String outputLine = countryName + "," +
                url + ",\"" +
                info.getAppName() + "\"," +
                info.getDownloadsFrom() + "," +
                info.getDownloadsTo() + "," +
                info.getRatingAsString();
            output.add(outputLine);
            log(outputLine);
        }
        FileUtils.writeToFileWithEncoding(output, outputFilename, "UTF-8", true);
    }

    private void log(String outputLine) {
        if (DEBUG) {
            System.out.println(outputLine);
        }
    }

    public void mergeListsFromFiles(String listFilename1, String listFilename2, String outputFilename) {
        List<String> list1 = FileUtils.readFileToStringList(listFilename1);
        List<String> list2 = FileUtils.readFileToStringList(listFilename2);
        List<String> merged = mergeLists(list1, list2);
        FileUtils.writeToFile(merged, outputFilename);
    }

    /**
     * All of list1 is kept as it is, including any of its own duplicates, and then each list2 line
     * not yet present is added. For example, [a,b] and [b,c] give [a,b,c].
     */
    private List<String> mergeLists(List<String> list1, List<String> list2) {
        List<String> result = new ArrayList<>();
        result.addAll(list1);
        for (String line : list2) {
            if (!result.contains(line)) {
                result.add(line);
            }
        }
        return result;
    }

    private String getGooglePlayAppUrl(String packageName) {
        return GOOGLE_PLAY_APP_URL + packageName;
    }

    private CountryList getCountries() {
        // Loaded from country-en.csv in the working folder with English names, and only on the
        // first call.
        if (mCountries == null) {
            mCountries = new CountryList();
            CountryParser parser = new CountryParser();
            List<String> lines = FileUtils.readFileToStringList(getFullFilename("country-en.csv"));
            parser.readFromLines(mCountries, lines, "en");
        }
        return mCountries;
    }
}
