/*
 * Turns SAX events from a repository listing into AndroidPackage and AndroidArchive objects. Each
 * remotePackage start tag either adds a package or, when marked obsolete, clears the current
 * package; archive start tags then add archives to whichever package is current. Closing
 * display-name, host-os, size and url elements copy their text into the current package or
 * archive, and each is skipped when that target is null.
 */
package org.renvaren.app.lib.common.parser.androidsdk;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class AndroidRepositoryXmlHandler extends XmlHandler {

    private AndroidRepository mRepository;
    private AndroidPackage mCurrentPackage;
    private AndroidArchive mCurrentArchive;

    public AndroidRepositoryXmlHandler() {
    }

    @Override
    protected void onStartElement(String tag, Attributes attributes) {
        if (tag.equals("archive")) {
            // archives of skipped (obsolete) packages are ignored
            mCurrentArchive = mCurrentPackage != null ? mCurrentPackage.addArchive() : null;
        } else if (tag.equals("remotePackage")) {
            String path = attributes.getValue("path");
            String obsolete = attributes.getValue("obsolete");
            boolean isObsolete = StringUtils.getBooleanFromString(obsolete, false);
            // Non-obsolete packages are added. Setting the current package to null for obsolete
            // ones keeps their display name and archives out of the repository.
            if (!isObsolete){
                mCurrentPackage = mRepository.addPackage(path);

            } else {
                mCurrentPackage = null;
            }
        }
    }

    @Override
    protected void onEndElement(String tag, String elementValue) {
        String currentTag = tag;
        if (currentTag.equals("display-name") && mCurrentPackage != null) {
            mCurrentPackage.setDisplayName(getElementValue());
        } else if (currentTag.equals("host-os") && mCurrentArchive != null) {
            mCurrentArchive.setHostOs(getElementValue());
        } else if (currentTag.equals("size") && mCurrentArchive != null) {
            mCurrentArchive.setFileSize(StringUtils.getLongFromString(getElementValue()));
        } else if (currentTag.equals("url") && mCurrentArchive != null) {
            mCurrentArchive.setUrl(getElementValue());
        }
    }

    public void setRepository(AndroidRepository repository) {
        this.mRepository = repository;
    }

    @Override
    public void endDocument() {
        super.endDocument();
    }

}
