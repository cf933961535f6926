/*
 * Runs a four-page wizard that gathers keystore file, alias, passwords and certificate issuer
 * details into one shared KeyStoreInfo, then creates the keystore by running keytool. Every page
 * is built on the same KeyStoreInfo, so values from earlier pages are present when goNext leaves
 * the certificate page. That step runs keytool, stores the outcome in mSuccess and jumps to the
 * results page; every other step just advances. Callers read getKeyStoreInfo for the entered
 * values.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.naming.ldap.Rdn;

import org.renvaren.app.builder.common.panel.KeyStoreAliasPanel;
import org.renvaren.app.builder.common.panel.KeyStoreCertificateIssuerPanel;
import org.renvaren.app.builder.common.panel.KeyStoreFilePanel;
import org.renvaren.app.builder.common.panel.KeyStoreResultsPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.KeyStoreInfo;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class NewKeyStoreDialog extends BaseWizardDialog implements WizardPageChangeListener {
	private static final String PANEL_NAME = "Name";
	private static final String PANEL_ALIAS = "Alias";
	private static final String PANEL_CERTIFICATE_ISSUER = "Certificate";
	private static final String PANEL_RESULT = "Result";
	private final KeyStoreInfo mKeyStoreInfo = new KeyStoreInfo();

	public NewKeyStoreDialog(Window window, Settings settings) {
		super(window, StringManager.INSTANCE.getString("Keystore_Create_New_Keystore"), settings);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Dialog units scale with the font, but the size never drops below 600 by 400 pixels.
		int height = Math.max(400, unitConverter.dialogUnitYAsPixel(290, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(430, this));
		setSize(width, height);
		setLocationRelativeTo(window);
		KeyStoreFilePanel namePanel = new KeyStoreFilePanel(settings, mKeyStoreInfo);
		addPage(namePanel, PANEL_NAME);
		KeyStoreAliasPanel aliasPanel = new KeyStoreAliasPanel(settings, mKeyStoreInfo);
		addPage(aliasPanel, PANEL_ALIAS);
		KeyStoreCertificateIssuerPanel certificatePanel = new KeyStoreCertificateIssuerPanel(settings, mKeyStoreInfo);
		addPage(certificatePanel, PANEL_CERTIFICATE_ISSUER);
		KeyStoreResultsPanel resultsPanel = new KeyStoreResultsPanel(settings, mKeyStoreInfo);
		addPage(resultsPanel, PANEL_RESULT);
		showFirstPage();
	}
	
	/**
	 * Leaving the certificate page is where the keystore gets created. The results page is shown
	 * whether creation worked or not, and mSuccess carries the outcome.
	 */
	protected void goNext() {
		String current = getCurrentPageName();
		if (current.equals(PANEL_CERTIFICATE_ISSUER)) {
			mSuccess = createKeyStore();
			showPage(PANEL_RESULT);
		} else {
			showNextPage();
		}
	}

	/**
	 * Create the key store
	 * @return true if successful
	 */
	private boolean createKeyStore() {
		boolean success = false;
		// Parent folders are made first so keytool can write to a path that does not yet exist.
		String path = FileUtils.filePath(mKeyStoreInfo.getFilename());
		FileUtils.makeDirectories(path);
		File f = new File(mKeyStoreInfo.getFilename());
		// Passing an argument array means no shell is involved, so a value with spaces, such as
		// the issuer string, reaches keytool as one argument without quoting.
		String[] command = new String[20];
        String javaBinDir = getSettings().getJavaRuntimeBinDir();
		command[0] = FileUtils.fileSep(javaBinDir, "keytool");
		command[1] = "-genkey";
		command[2] = "-dname";
		command[3] = getCertIssuerDetails();
		command[4] = "-alias";
		command[5] = mKeyStoreInfo.getAlias();
		command[6] = "-keypass";
		command[7] = mKeyStoreInfo.getAliasPassword();
		command[8] = "-keystore";
		command[9] = f.getAbsolutePath();
		command[10] = "-storepass";
		command[11] = mKeyStoreInfo.getPassword();
		command[12] = "-validity";
		command[13] = Integer.toString(mKeyStoreInfo.getValidityDays());
		command[14] = "-keyalg";
		command[15] = "RSA";
		command[16] = "-keysize";
		command[17] = "2048";
		command[18] = "-sigalg";
		command[19] = "SHA512withRSA";

		try {
			Process pr = Runtime.getRuntime().exec(command);
			// Blocks until keytool exits, and only exit code 0 counts as success. The folder
			// becomes the default keystore folder even for a non-zero exit, but not when exec or
			// the wait throws.
			int exitVal = pr.waitFor();
			success = (exitVal == 0);
			getSettings().setDefaultFolder("keystore", path);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Builds the distinguished name for -dname in the order CN, OU, O, L, S, C, skipping blank
	 * fields and joining the rest with a comma and a space. Each value goes through
	 * Rdn.escapeValue, so Lee, Ann becomes Lee\, Ann and does not split the name. With only a name
	 * and a country the result is CN=Ann Lee, C=GB, and with every field blank it is empty.
	 */
	private String getCertIssuerDetails() {
		StringBuilder sb = new StringBuilder();
		String data = mKeyStoreInfo.getFirstLastName();
		if (StringUtils.isNotBlank(data)) {
			sb.append("CN=");
			sb.append(Rdn.escapeValue(data));
		}
		data = mKeyStoreInfo.getOrgUnit();
		if (StringUtils.isNotBlank(data)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("OU=");
			sb.append(Rdn.escapeValue(data));
		}
		data = mKeyStoreInfo.getOrganisation();
		if (StringUtils.isNotBlank(data)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("O=");
			sb.append(Rdn.escapeValue(data));
		}
		data = mKeyStoreInfo.getCity();
		if (StringUtils.isNotBlank(data)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("L=");
			sb.append(Rdn.escapeValue(data));
		}
		data = mKeyStoreInfo.getState();
		if (StringUtils.isNotBlank(data)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("S=");
			sb.append(Rdn.escapeValue(data));
		}
		data = mKeyStoreInfo.getCountry();
		if (StringUtils.isNotBlank(data)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("C=");
			sb.append(Rdn.escapeValue(data));
		}
		return sb.toString();
	}

	public KeyStoreInfo getKeyStoreInfo() {
		return mKeyStoreInfo;
	}

}
