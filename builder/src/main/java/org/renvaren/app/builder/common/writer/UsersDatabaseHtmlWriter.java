/*
 * Builds a standalone HTML page for browsing the users stored in a Firebase realtime database.
 * getHtmlForDatabaseViewer reads the project id, project number and database URL from the Android
 * Firebase config file in the app's data directory, when that file exists. It takes the web API
 * key from the app config. It then emits the head, a sign-in form, an empty table and an inline
 * script through addLine calls, and returns the result of getHtml. In the browser, signIn
 * authenticates, hides the form and calls updateTable, which adds a header row and then one row
 * per child of the users node.
 */
package org.renvaren.app.builder.common.writer;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.FirebaseConfig;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;

public class UsersDatabaseHtmlWriter extends BaseWriter
{
	public UsersDatabaseHtmlWriter(AppDefinition app)
	{
		super(app, ExportType.HTML);
	}

	/**
	 * Creates the HTML to view the users database.
	 *
	 * @return the HTML
	 */
	public String getHtmlForDatabaseViewer()
	{
		Security security = getAppDefinition().getAppConfig().getSecurity();
		// If this file is missing, the project id, project number and database URL stay empty
		// strings and are written into the page that way.
		String fileName = FileManager.getFirebaseAndroidConfigFilename(
			getAppDefinition().getDataDir());
		String sApiKey = getAppDefinition().getAppConfig().getFirebaseConfig().getWebApiKey();
		String sProjectId = "";
		String sProjectNumber = "";
		String sDatabaseUrl = "";

		if (FileUtils.fileExists(fileName))
		{
			String sJsonConfig = FileUtils.readFileToString(fileName);
			sProjectId = FirebaseConfig.getFirebaseProjectId(sJsonConfig);
			sProjectNumber = FirebaseConfig.getFirebaseProjectNumber(sJsonConfig);
			sDatabaseUrl = FirebaseConfig.getFirebaseDatabaseUrl(sJsonConfig);
		}

		startHtml();

				// The three library scripts load before the inline script below, which uses the
				// global firebase object they define.
				startHead();

					// Firebase
					addLine("<script src=\"https://www.gstatic.com/firebasejs/6.2.4/firebase-app.js\"></script>");
					addLine("<script src=\"https://www.gstatic.com/firebasejs/6.2.4/firebase-auth.js\"></script>");
					addLine("<script src=\"https://www.gstatic.com/firebasejs/6.2.4/firebase-database.js\"></script>");

					// CSS Styles
					addStyles();

				endHead();
				addLine("");

				startBody("");

					// Sign in section
					addLine("<div id=\"login\">");
						// The inline script looks up the ids login, user-id, password and
						// errMessage, so renaming any of them means changing the script too.
						addLine("<form>");
							addLine(" <label for=\"user-id\"><b>Username</b></label>");
							addLine(" <input type=\"text\" name=\"user-id\" id=\"user-id\" autocomplete=\"off\" required/>");

							addLine(" <label for=\"password\"><b>Password</b></label>");
							addLine(" <input type=\"password\" name=\"password\" id=\"password\" autocomplete=\"off\" required/>");

							// Returning false from onclick stops the form from submitting and
							// reloading the page, so sign-in runs only through the script.
							addLine(" <button type=\"submit\" id=\"sign-in\" onclick=\"signIn(); return false;\">Sign In</button>");
						addLine("</form>");
						addLine("");
						addLine("<div id=\"errMessage\"></div>");
					addLine("</div>");
					addLine("");

					// Left empty here; updateTable fills it after a successful sign-in.
					addLine("<table id=\"dataTable\">");
					addLine("</table>");


				addLine("");

				addLine("<script>");

					// Firebase configuration
					addLine("var firebaseConfig = {");
						addLine("    apiKey: \"" + sApiKey + "\",");
						// authDomain is the project id followed by the firebaseapp.com suffix.
						addLine("    authDomain: \"" + sProjectId + ".firebaseapp.com\",");
						addLine("    databaseURL: \"" + sDatabaseUrl + "\",");
						addLine("    projectId: \"" + sProjectId + "\",");
						addLine("    storageBucket: \"\",");
						addLine("    messagingSenderId: \"" + sProjectNumber + "\",");
					addLine("};");
					addLine("");
					// initializeApp must run before signIn or updateTable calls firebase.auth() or
					// firebase.database().
					addLine("firebase.initializeApp(firebaseConfig);");
					addLine("");

					// Sign in
					addLine("function signIn() {");
						addLine("    var userId   = document.getElementById(\"user-id\").value;");
						addLine("    var password = document.getElementById(\"password\").value;");
						addLine("");
						// The value of the Username field is passed as the email for sign-in.
						addLine("    firebase.auth().signInWithEmailAndPassword(userId, password)");
					addLine("      .then(function(result) {");
					addLine("          updateErrorMessage(\"\");");
						addLine("          var loginElement = document.getElementById(\"login\");");
						// On success the form is hidden and the table is built; on failure the
						// error is logged and written into errMessage.
						addLine("          loginElement.style.display = 'none';");
						addLine("          updateTable();");
					addLine("    }).catch(function(err) {");
					addLine("          console.log(err);");
					addLine("          updateErrorMessage(err);");
					addLine("    })");
					addLine("}");
					addLine("");

					// update the error message
					addLine("function updateErrorMessage(msg) {");
					addLine("    var errorElement = document.getElementById(\"errMessage\");");
					// innerHTML renders msg as markup, and an empty string clears the message.
					addLine("    errorElement.innerHTML = msg;");
					addLine("}");
					addLine("");

					// update the table of user data
					addLine("function updateTable() {");
						addLine("    var db = firebase.database();");
						addLine("    var tbl = document.getElementById(\"dataTable\");");
						addLine("");

						// Print header row
						addLine("    var tblRow = document.createElement(\"tr\");");
						addLine("");
							// Three fixed header cells come first: a blank one over the row
							// number, then Date/Time and Admin, followed by one cell per user
							// detail field.
							addLine("    var tblCell = document.createElement(\"th\");");
							addLine("    var t = document.createTextNode(\"\");");
							addLine("    tblCell.appendChild(t);");
							addLine("    tblRow.appendChild(tblCell);");
							addLine("");
							addLine("    var tblCell = document.createElement(\"th\");");
							addLine("    var t = document.createTextNode(\"Date/Time\");");
							addLine("    tblCell.appendChild(t);");
							addLine("    tblRow.appendChild(tblCell);");
							addLine("");
							addLine("    var tblCell = document.createElement(\"th\");");
							addLine("    var t = document.createTextNode(\"Admin\");");
							addLine("    tblCell.appendChild(t);");
							addLine("    tblRow.appendChild(tblCell);");
							addLine("");

							// print headers
							for (UserDetailField field : security.getUserDetails())
							{
								// The title is put in a string with backslashes and double quotes
								// escaped.
								addLine("    var fieldData = \"" + field.getTitle().getFirstText().replace("\\", "\\\\").replace("\"", "\\\"") + "\";");
								addLine("    var tblCell = document.createElement(\"th\");");
								addLine("    var t = document.createTextNode(fieldData);");
								addLine("    tblCell.appendChild(t);");
								addLine("    tblRow.appendChild(tblCell);");
								addLine("");
							}
						// The header row is appended before the database query starts, so it stays
						// first in the table.
						addLine("    tbl.appendChild(tblRow);");
						addLine("");
						addLine("    var index = 1"); // so we can add numbers to output on client-side
						// once('value') reads the whole users node a single time, so later
						// database changes appear only after the page is reloaded and sign-in is
						// repeated.
						addLine("    db.ref('users').once('value')");
						addLine("        .then(function(snapshot) {");
						addLine("        snapshot.forEach(function(childSnapshot) {");
						addLine("            var key = childSnapshot.key;");
						addLine("            var childData = childSnapshot.val();");
						addLine("");
						addLine("            var tblRow = document.createElement(\"tr\");");
						addLine("");
							addLine("            var tblCell = document.createElement(\"td\");");
							addLine("            var t = document.createTextNode(index);");
							addLine("            tblCell.appendChild(t);");
							addLine("            tblRow.appendChild(tblCell);");
							addLine("");
							// check for date-added and dateAdded
							addLine("            var fieldData = childData.dateAdded;");
							// == null is also true for undefined, so the hyphenated key is tried
							// whenever dateAdded is absent.
							addLine("            if (fieldData == null) {");
							addLine("                fieldData = childData['date-added'];");
							addLine("            }");
							addLine("            var tblCell = document.createElement(\"td\");");
							// The cell is appended even when the value is empty, 0 or false, which
							// keeps each later column under its header.
							addLine("            if (fieldData) {");
							addLine("                var t = document.createTextNode(fieldData);");
							addLine("                tblCell.appendChild(t);");
							addLine("            }");
							addLine("            tblRow.appendChild(tblCell);");
							addLine("");
							// check for added-by-admin-id and addedByAdminId
							addLine("            var fieldData = childData.addedByAdminId;");
							addLine("            if (fieldData == null) {");
							addLine("                fieldData = childData['added-by-admin-id'];");
							addLine("            }");
							addLine("            var tblCell = document.createElement(\"td\");");
							addLine("            if (fieldData) {");
							addLine("                var t = document.createTextNode(fieldData);");
							addLine("                tblCell.appendChild(t);");
							addLine("            }");
							addLine("            tblRow.appendChild(tblCell);");
							addLine("");

							// print user data
							for (UserDetailField field : security.getUserDetails())
							{
								// The field code is written after a dot, so it must be a valid
								// JavaScript identifier. The loop walks getUserDetails() in the
								// same order as the header loop, so each cell lands under its
								// title.
								addLine("            var fieldData = childData." + field.getFieldCode() + ";");
								addLine("            var tblCell = document.createElement(\"td\");");
								addLine("            if (fieldData) {");
								addLine("                var t = document.createTextNode(fieldData);");
								addLine("                tblCell.appendChild(t);");
								addLine("            }");
								addLine("            tblRow.appendChild(tblCell);");
								addLine("");
							}
							addLine("            tbl.appendChild(tblRow);");

						// index numbers the rows in the order forEach visits the children,
						// starting at 1 for the first user.
						addLine("            index++;");
						addLine("        })");
						addLine("    });");
					addLine("}");
				addLine("</script>");

				endBody();

			endHtml();

		// getHtml returns the page text built by the addLine calls above.
		return getHtml();
	}

	/**
	 * Adds the table styles: collapsed 1px borders, shaded even rows and a hover highlight, with
	 * header cells on a green background in white text.
	 */
	private void addStyles()
	{
		addLine("");
		addLine("<style>");
			addLine("body { font-family: \"Trebuchet MS\", Arial, Helvetica, sans-serif; }");
			addLine("table { border-collapse: collapse; }");
			addLine("td, th { border: 1px solid #ddd; padding: 6px; }");
			addLine("tr:nth-child(even){background-color: #f2f2f2;}");
			addLine("tr:hover {background-color: #ddd;}");
			addLine("th { padding-top: 10px; padding-bottom: 10px; text-align: left; background-color: #007b38; color: white; }");
		addLine("</style>");
	}
}
