/*
 * Renders the contribution list in a web viewer and turns link taps in that page into open,
 * delete, edit-details and send actions. A feature value chooses how sending works. One way is a
 * background upload through ContributionManager, whose end is reported to onUploadFinished while
 * this fragment is resumed. The other builds a package for the next batch on a worker thread and
 * hands it to a share intent. For sharing, the batch IDs and a flag set when the share activity
 * returns survive recreation, so the next resume asks whether the send went through; a yes marks
 * that batch sent and starts the next one. When contributor details are missing, the send waits
 * until the details screen returns.
 */
package org.renvaren.app.android.dictionary.contribution;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.contribution.Contribution;
import org.renvaren.app.lib.dictionary.contribution.Contributions;
import org.renvaren.app.lib.dictionary.writer.ContributionDisplayWriter;

/**
 * Shows the list of contributions and lets the user open, delete and send the pending ones.
 */
public class ContributionsFragment extends BaseContributionFragment implements ContributionManager.UploadListener
{
    private static final String LOG_TAG = "AB-Contributions";

    public static ContributionsFragment newInstance()
    {
        return new ContributionsFragment();
    }

    /**
     * Set when a send was blocked for lack of contributor details, so that onResume retries the
     * send once when the user comes back from the details screen.
     */
    private boolean mSendAfterDetails = false;
    /**
     * Set whenever the share activity returns, whatever its result code; onResume then shows
     * confirmSent. The flag is saved in the instance state.
     */
    private boolean mAskIfSent = false;
    /**
     * True from the start of building a share package until the share fails or confirmSent runs,
     * so a second send is refused. This flag is not saved across recreation.
     */
    private boolean mSending = false;
    private static final String STATE_ASK_IF_SENT = "ask-if-sent";
    private static final String STATE_SENDING_IDS = "sending-ids";
    /**
     * IDs of the batch handed to the share intent; kept until confirmSent or a launch failure
     * clears them.
     */
    private final List<String> mSendingIds = new ArrayList<>();

    private ActivityResultLauncher<Intent> mShareLauncher;

    @Override
    public int getPageMode()
    {
        return 110;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            mAskIfSent = savedInstanceState.getBoolean(STATE_ASK_IF_SENT);
            List<String> ids = savedInstanceState.getStringArrayList(STATE_SENDING_IDS);
            if (ids != null)
                mSendingIds.addAll(ids);
        }
        // Result launchers must be registered before the fragment starts, so this is done in
        // onCreate. Any return from the share app counts, because the result code is ignored.
        mShareLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> mAskIfSent = true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_ASK_IF_SENT, mAskIfSent);
        // A copy is stored because putStringArrayList takes an ArrayList.
        outState.putStringArrayList(STATE_SENDING_IDS, new ArrayList<>(mSendingIds));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.viewer, container, false);
        setLayout(rootView);
        initLeftAndRightInsets(rootView);
        LinearLayout llView = rootView.findViewById(R.id.viewerContainer);
        addWebViewer(llView);
        displayContributions();
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The listener is registered only while resumed, so uploads that end while paused are not
        // reported; the updateLists below re-renders from the manager's current state instead.
        ContributionManager.addUploadListener(this);
        getContributionManager().deleteUnusedMediaFiles();
        // The retry runs before updateLists, so the page is rendered with any upload state that
        // the send has just started.
        if (mSendAfterDetails)
        {
            mSendAfterDetails = false;
            // Only the required-field check is made here; sendNow checks again, including saved
            // details, and sends the user back to the details screen if those are still missing.
            if (hasRequiredContributorDetails())
                sendNow();
        }
        updateLists();
        // Runs after updateLists, so the dialog appears over the refreshed list.
        if (mAskIfSent)
        {
            mAskIfSent = false;
            confirmSent();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ContributionManager.removeUploadListener(this);
    }

    private void updateLists()
    {
        displayContributions();
    }

    private void displayContributions()
    {
        if (hasViewer())
        {
            Contributions contributions = getContributionManager().getContributions();
            ContributionDisplayWriter writer = new ContributionDisplayWriter(getLexicon());
            getViewer().loadHtml(writer.getHtmlForContributions(contributions,
                    ContributionManager.isUploading()));
        }
    }

    @Override
    protected void handleLinkPressed(String urlFrag)
    {
        // Once the path is removed, everything from the first '?' is dropped; for example,
        // "contribution-delete-42?x=1" becomes "contribution-delete-42", and the ID passed on is
        // "42".
        String action = StringUtils.removePathFromUrl(urlFrag);
        int index = action.indexOf('?');
        if (index >= 0)
            action = action.substring(0, index);
        if (action.equals("contribution-send"))
            sendNow();
        else if (action.equals("contribution-details"))
            getContributionListener().onEditContributorDetails();
        else if (action.startsWith("contribution-open-"))
            getContributionListener().onOpenContribution(action.substring("contribution-open-".length()));
        else if (action.startsWith("contribution-delete-") && !ContributionManager.isUploading())
        {
            String id = action.substring("contribution-delete-".length());
            confirmDelete(id);
        }
        else
            super.handleLinkPressed(urlFrag);
    }

    private void confirmDelete(String id)
    {
        // Deletion happens only on Yes, followed by a list refresh and a change notice to the
        // listener.
        MessageDialogInfo dlgInfo = new MessageDialogInfo("", getString("Contributions_Confirm_Delete"));
        dlgInfo.setYesNoButtons();
        dlgInfo.setListener((dlg, buttonType) ->
        {
            if (buttonType == ButtonType.YES)
            {
                getContributionManager().deleteContribution(id);
                updateLists();
                getContributionListener().onContributionsChanged();
            }
        });
        getCommonBaseActivity().showMessageDialog(dlgInfo);
    }

    private void sendNow()
    {
        // mSending blocks a second send on the share path and isUploading blocks it on the upload
        // path.
        if (mSending || ContributionManager.isUploading())
            return;
        // If either check fails, the send is deferred, and the flag makes onResume retry after the
        // details screen.
        if (!hasRequiredContributorDetails() || !getContributionManager().hasSavedContributorDetails())
        {
            mSendAfterDetails = true;
            getContributionListener().onEditContributorDetails();
            return;
        }
        sendPending();
    }

    private void sendPending()
    {
        ContributionManager manager = getContributionManager();
        // The pending list is read on the UI thread, and the worker picks its batch from this
        // snapshot.
        List<Contribution> allPending = manager.getContributions().getPending();
        if (allPending.isEmpty())
            return;
        if (usesFirebaseUpload())
        {
            String featureUrl = getConfig().getFeatures().getValue("contribute-firebase-url");
            // The upload state is shown only if startUpload accepted the request; the outcome
            // arrives later in onUploadFinished.
            if (manager.startUpload(featureUrl))
                showUploading();
        }
        else
        {
            mSending = true;
            // Build the package off the UI thread, then hand it back to the UI thread for sharing.
            Activity activity = getActivity();
            new Thread(() ->
            {
                List<Contribution> batch = manager.getNextBatch(allPending);
                File pkg = manager.buildPackage(batch);
                if (activity != null)
                    activity.runOnUiThread(() ->
                    {
                        // If the fragment has gone while the package was being built, nothing is
                        // shared and sending is unblocked.
                        if (isAdded())
                            sharePackage(pkg, batch);
                        else
                            mSending = false;
                    });
            }).start();
        }
    }

    private boolean usesFirebaseUpload()
    {
        String method = getConfig().getFeatures().getValue("contribute-send-method");
        // Any other value, including a missing one, selects the share path.
        return "firebase".equals(method);
    }

    private boolean hasRequiredContributorDetails()
    {
        return getContributionManager().getContributor().hasRequiredDetails(getConfig().getSecurity().getUserDetails());
    }

    private void showUploading()
    {
        if (hasViewer())
            getViewer().runJavaScript("if (typeof setSending === 'function') { setSending(); }");
    }

    @Override
    public void onUploadFinished(boolean success)
    {
        // Uploads can finish after the fragment is detached, when neither the viewer nor strings
        // should be used.
        if (!isAdded())
            return;
        updateLists();
        if (!success)
            alertMessage(getString("Contribute_Error"));
    }

    private void sharePackage(File zipFile, List<Contribution> batch)
    {
        // A null package means building failed, so sending is unblocked and an error is shown.
        if (zipFile == null)
        {
            mSending = false;
            alertMessage(getString("Contribute_Error"));
            return;
        }
        // The IDs are recorded before launch so that they are in the saved state if the fragment
        // is recreated while the share app is open.
        mSendingIds.clear();
        for (Contribution contribution : batch)
            mSendingIds.add(contribution.getId());
        String title = getString("Contributions_Send_Via");
        String subject = getLexicon().getAppName() + ": " + getString("Contributions_Title");
        // The subject takes the form "<app name>: <title>", and the body is that subject followed
        // by the word list of the batch.
        String body = subject + "\n" + ContributionManager.getWordList(batch);
        Intent intent = getContributionManager().createShareIntent(zipFile, title, subject, body);
        try
        {
            // If no app can handle the intent, the IDs are cleared and no result callback arrives,
            // so onResume asks nothing.
            mShareLauncher.launch(intent);
        }
        catch (ActivityNotFoundException exception)
        {
            Log.e(LOG_TAG, "No app available for sharing: " + exception.getMessage());
            mSendingIds.clear();
            mSending = false;
        }
    }

    private void confirmSent()
    {
        if (mSendingIds.isEmpty())
            return;
        // The IDs are copied and cleared before the dialog opens, so a later resume does not ask
        // again, and mSending is cleared so that even a No answer allows another send.
        List<String> ids = new ArrayList<>(mSendingIds);
        mSendingIds.clear();
        mSending = false;
        MessageDialogInfo dlgInfo = new MessageDialogInfo("", getString("Contributions_Confirm_Sent"));
        dlgInfo.setYesNoButtons();
        dlgInfo.setListener((dlg, buttonType) ->
        {
            if (buttonType == ButtonType.YES)
            {
                // The batch is marked sent even if the fragment has since detached; only the UI
                // updates and the next send need it attached.
                getContributionManager().markSent(ids);
                if (isAdded())
                {
                    updateLists();
                    getContributionListener().onContributionsChanged();
                    // Each Yes that leaves contributions pending starts another batch, repeating
                    // the share-and-confirm cycle until none remain.
                    if (getContributionManager().getPendingCount() > 0)
                        sendPending();
                }
            }
        });
        getCommonBaseActivity().showMessageDialog(dlgInfo);
    }
}
