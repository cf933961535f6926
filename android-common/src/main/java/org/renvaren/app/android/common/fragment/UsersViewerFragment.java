/*
 * Lists every user loaded by the user manager as an HTML page, and can share the same users as a
 * CSV text file. Both display and sharing reload the users each time, so they follow the latest
 * saved list.
 */
package org.renvaren.app.android.common.fragment;

import java.util.List;

import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.lib.common.users.Users;
import org.renvaren.app.lib.common.users.UsersDisplayWriter;
import org.renvaren.app.lib.common.utils.StringUtils;

public class UsersViewerFragment extends CommonViewerFragment {

    public static UsersViewerFragment newInstance() {
        return new UsersViewerFragment();
    }

    @Override
    public int getPageMode() {
        // Fixed page mode for this viewer.
        return 20;
    }

    @Override
    protected void displayContent() {
        Users users = getAppApplication().getUserManager().loadAllUsers();
        UsersDisplayWriter writer = getDataManager().getUsersDisplayWriter();
        String html = writer.getHtmlForUsers(users);
        getViewer().loadHtml(html);
    }

    public void shareListOfUsers() {
        UsersDisplayWriter writer = getDataManager().getUsersDisplayWriter();
        Users users = getAppApplication().getUserManager().loadAllUsers();
        List<String> annotationsList = writer.getCsvForSharingListOfUsers(users);
        // CSV rows are joined with CRLF line endings and shared as a file named "users.csv".
        String str = StringUtils.joinStrings(annotationsList, "\r\n");
        SharingManager mgr = new SharingManager(getActivity(), getAppDefinition());
        mgr.shareAsTextFile(getString("Share_Via"), str, "users.csv");
    }
}
