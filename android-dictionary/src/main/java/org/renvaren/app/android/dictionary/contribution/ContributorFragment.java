/*
 * Shows a contributor-details form in the web viewer; when it is submitted, the link query is
 * parsed into UserDetails and checked against the required fields in the security config. The
 * contributor is then either saved and the screen closed, or an alert lists the titles of the
 * missing fields. The form id "contributor-details" passed to the writer is what handleLinkPressed
 * matches to recognise a submission. The intro text above the form falls back from a translated
 * notice to a feature value, then to a fixed string.
 */
package org.renvaren.app.android.dictionary.contribution;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.users.UserDetails;
import org.renvaren.app.lib.common.users.UsersDisplayWriter;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.contribution.Contributor;

/**
 * Collects the shared contributor details (required and optional fields) using the same form
 * mechanism as sharing user details.
 */
public class ContributorFragment extends BaseContributionFragment
{
    public static ContributorFragment newInstance()
    {
        return new ContributorFragment();
    }

    @Override
    public int getPageMode()
    {
        return 113;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.viewer, container, false);
        setLayout(rootView);
        initLeftAndRightInsets(rootView);
        LinearLayout llView = rootView.findViewById(R.id.viewerContainer);
        addWebViewer(llView);
        displaySharedDetails();
        return rootView;
    }

    private void displaySharedDetails()
    {
        UsersDisplayWriter writer = getDataManager().getUsersDisplayWriter();
        Contributor contributor = getContributionManager().getContributor();
        String html = writer.getHtmlForUserDetailsScreen(getString("Contributor_Title"),
                getPrivacyNotice(), getString("Contribute_Save"), "contributor-details",
                contributor.getDetails());
        getViewer().loadHtml(html);
    }

    @Override
    protected void handleLinkPressed(String urlFrag)
    {
        String removePrefix = StringUtils.removePathFromUrl(urlFrag);
        String formQueryName = "form-id=contributor-details";
        // Any link that contains this query piece counts as a form submission; every other link
        // goes to the superclass.
        if (removePrefix.contains(formQueryName))
            saveSharedDetails(removePrefix);
        else
            super.handleLinkPressed(urlFrag);
    }

    private void saveSharedDetails(String formValues)
    {
        // Matches each name=value pair that follows '?' or '&'. A value must be non-empty and free
        // of '=' and '&', so "?form-id=contributor-details&input-name=Ana&input-email=" yields
        // only name=Ana, and the empty email field is absent from the details.
        Pattern pattern = Pattern.compile("[?&]([A-Za-z0-9-_]+)=([^=&]+)");
        Matcher matcher = pattern.matcher(formValues);
        UserDetails details = new UserDetails();
        while (matcher.find())
        {
            String name = matcher.group(1);
            // Only parameters with the "input-" prefix become details, stored under the name
            // without that prefix; form-id and any other parameters are skipped.
            if (name != null && name.startsWith("input-"))
            {
                String value = decodeUtf8Url(matcher.group(2)).trim();
                details.add(name.substring("input-".length()), value);
            }
        }
        List<String> missingFields = new ArrayList<>();
        // Each field marked required in the config must have a non-empty value, and the title of
        // every failing field is collected for the message.
        for (UserDetailField udf : getConfig().getSecurity().getUserDetails())
        {
            if (udf.isRequired() && !details.hasNonEmptyDetail(udf.getFieldCode()))
                missingFields.add(udf.getTitle().getFirstText());
        }
        if (missingFields.isEmpty())
        {
            Contributor contributor = getContributionManager().getContributor();
            // The submitted details replace the contributor's previous details as a whole, so an
            // omitted optional field is dropped rather than kept.
            contributor.setDetails(details);
            getContributionManager().saveContributor(contributor);
            getContributionListener().onContributionScreenClosed();
        }
        else
        {
            // The alert is the missing-fields string on one line, followed by the titles separated
            // by commas, such as "Name, Email".
            String missingList = getString("User_Missing_Fields") + "\n" + String.join(", ", missingFields);
            alertMessage(missingList);
        }
    }

    private String getPrivacyNotice()
    {
        // The translated notice is used when present and non-blank, then the feature value, then
        // the fixed intro string.
        Translations translations = getConfig().getTranslationMappings().getTranslations("contribute-privacy-notice");
        String notice = translations != null
                ? translations.getStringForLanguageOrDefaultOrFirst(getConfig().getTranslationMappings().getLanguage())
                : "";
        if (StringUtils.isBlank(notice))
            notice = getConfig().getFeatures().getValue("contribute-privacy-notice");
        return StringUtils.isNotBlank(notice) ? notice : getString("Contributor_Intro");
    }
}
