/*
 * Stand-in for the download servers of Tools > Install JDK / Install Android SDK and
 * -install-sdks-if-needed: the JDK binary server and the Android SDK repository. It serves zips
 * made from the folders it holds:
 *
 *   <data>/downloads/jdk          a JDK (a folder with bin/java and bin/javac, e.g. a link to this
 *                                 machine's JDK), served at /v3/binary/latest/... as one zip
 *   <data>/downloads/android-sdk  an Android SDK folder (e.g. a copy of stubs/android-sdk): its
 *                                 build-tools/<v>, platform-tools and platforms/android-<n> are
 *                                 listed in /android/repository/repository2-1.xml and served as
 *                                 the zips named there; commandlinetools-*.zip holds its tools/
 *                                 and cmdline-tools/ folders
 *
 * The builder reaches it with -Djdk.download.url=http://127.0.0.1:<port> and
 * -Dandroid.repository.url=http://127.0.0.1:<port>/android/repository/.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadService implements StandInServer.Service {

    private static final String REPOSITORY = "/android/repository/";

    private File mJdkDir;
    private File mSdkDir;

    @Override
    public void register(HttpServer server, File dataDir) {
        mJdkDir = new File(dataDir, "downloads/jdk");
        mSdkDir = new File(dataDir, "downloads/android-sdk");
        server.createContext("/v3/binary/latest/", this::handleJdk);
        server.createContext(REPOSITORY, this::handleRepository);
    }

    /**
     * The path after /v3/binary/latest/ is never read. The one held JDK is sent as a zip with a
     * single jdk-<version> top folder, whereas the real binary API chooses the build from those
     * path segments.
     */
    private void handleJdk(HttpExchange exchange) throws IOException {
        if (!new File(mJdkDir, "bin").isDirectory()) {
            StandInServer.send(exchange, 404, "text/plain", "No JDK held".getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendZip(exchange, new File[] { mJdkDir }, new String[] { "jdk-" + jdkVersion() });
    }

    private void handleRepository(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(REPOSITORY.length());
        File[] folders = null;
        String[] entryNames = null;
        if (name.equals("repository2-1.xml")) {
            StandInServer.send(exchange, 200, "application/xml", repositoryXml().getBytes(StandardCharsets.UTF_8));
            return;
        } else if (name.startsWith("commandlinetools-") && name.endsWith(".zip")) {
            folders = new File[] { new File(mSdkDir, "tools"), new File(mSdkDir, "cmdline-tools") };
            entryNames = new String[] { "tools", "cmdline-tools" };
        } else if (name.startsWith("build-tools_r") && name.endsWith("-linux.zip")) {
            // Only -linux build-tools names are served; the real repository lists a separate
            // archive for each host OS.
            String version = name.substring("build-tools_r".length(), name.length() - "-linux.zip".length());
            folders = new File[] { buildToolsFolder(version) };
            entryNames = new String[] { version };
        } else if (name.startsWith("platform-tools_r") && name.endsWith(".zip")) {
            folders = new File[] { new File(mSdkDir, "platform-tools") };
            entryNames = new String[] { "platform-tools" };
        } else if (name.matches("platform-\\d+_r01\\.zip")) {
            String platform = "android-" + name.substring("platform-".length(), name.indexOf('_'));
            folders = new File[] { new File(mSdkDir, "platforms/" + platform) };
            entryNames = new String[] { platform };
        }
        if (folders == null || !folders[0].isDirectory() && (folders.length == 1 || !folders[1].isDirectory())) {
            StandInServer.send(exchange, 404, "text/plain", ("Not found: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendZip(exchange, folders, entryNames);
    }

    /** The packages held, in the form of the SDK repository: build tools, platform tools, platforms. */
    private String repositoryXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sdk:sdk-repository "
                + "xmlns:sdk=\"http://schemas.android.com/sdk/android/repo/repository2/01\">\n");
        File[] buildTools = new File(mSdkDir, "build-tools").listFiles(File::isDirectory);
        if (buildTools != null) {
            for (File folder : buildTools) {
                String version = revision(folder, "Pkg.Revision", folder.getName());
                addPackage(xml, "build-tools;" + version, "Android SDK Build-Tools " + version,
                        "build-tools_r" + version + "-linux.zip", zipSize(folder));
            }
        }
        File platformTools = new File(mSdkDir, "platform-tools");
        if (platformTools.isDirectory()) {
            String version = revision(platformTools, "Pkg.Revision", "1");
            addPackage(xml, "platform-tools", "Android SDK Platform-Tools", "platform-tools_r" + version + ".zip",
                    zipSize(platformTools));
        }
        File[] platforms = new File(mSdkDir, "platforms").listFiles(File::isDirectory);
        if (platforms != null) {
            for (File folder : platforms) {
                String api = revision(folder, "AndroidVersion.ApiLevel", folder.getName().replace("android-", ""));
                addPackage(xml, "platforms;android-" + api, "Android SDK Platform " + api,
                        "platform-" + api + "_r01.zip", zipSize(folder));
            }
        }
        return xml.append("</sdk:sdk-repository>\n").toString();
    }

    private static void addPackage(StringBuilder xml, String path, String displayName, String url, long size) {
        // Each archive carries only a size and a url. The real SDK repository also gives each
        // archive a checksum and each package a revision and type details.
        xml.append("  <remotePackage path=\"").append(path).append("\">\n")
                .append("    <display-name>").append(displayName).append("</display-name>\n")
                .append("    <archives><archive><complete><size>").append(size).append("</size><url>")
                .append(url).append("</url></complete></archive></archives>\n")
                .append("  </remotePackage>\n");
    }

    private File buildToolsFolder(String version) {
        File[] folders = new File(mSdkDir, "build-tools").listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                if (version.equals(revision(folder, "Pkg.Revision", folder.getName()))) {
                    return folder;
                }
            }
        }
        return new File(mSdkDir, "build-tools/" + version);
    }

    private static String revision(File folder, String key, String fallback) {
        return property(new File(folder, "source.properties"), key, fallback);
    }

    private static String property(File file, String key, String fallback) {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                // no revision: the fallback
            }
        }
        return properties.getProperty(key, fallback).trim();
    }

    private String jdkVersion() {
        return property(new File(mJdkDir, "release"), "JAVA_VERSION", "17").replace("\"", "");
    }

    private static long zipSize(File folder) {
        try {
            File zip = File.createTempFile("standin", ".zip");
            try {
                writeZip(zip, new File[] { folder }, new String[] { folder.getName() });
                return zip.length();
            } finally {
                zip.delete();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static void sendZip(HttpExchange exchange, File[] folders, String[] entryNames) throws IOException {
        File zip = File.createTempFile("standin", ".zip");
        try {
            writeZip(zip, folders, entryNames);
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(zip.toPath(), out);
            }
            exchange.close();
        } finally {
            zip.delete();
        }
    }

    /** Each folder's files under its entry name; links are followed, broken ones left out. */
    private static void writeZip(File zip, File[] folders, String[] entryNames) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (int i = 0; i < folders.length; i++) {
                if (!folders[i].isDirectory()) {
                    continue;
                }
                Path root = folders[i].toPath().toRealPath();
                try (java.util.stream.Stream<Path> files = Files.walk(root, java.nio.file.FileVisitOption.FOLLOW_LINKS)) {
                    for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                        String name = entryNames[i] + "/" + root.relativize(file).toString().replace(File.separatorChar, '/');
                        if (Files.isDirectory(file)) {
                            out.putNextEntry(new ZipEntry(name.endsWith("/") ? name : name + "/"));
                        } else if (Files.isRegularFile(file)) {
                            out.putNextEntry(new ZipEntry(name));
                            Files.copy(file, out);
                        } else {
                            continue; // a broken link
                        }
                        out.closeEntry();
                    }
                }
            }
        }
    }
}
