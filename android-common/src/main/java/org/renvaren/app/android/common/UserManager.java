/*
 * Keeps users in XML files, one per date, in a users folder under the app files folder. A users
 * XML parser reads these files, and a users XML writer produces their text and names each file
 * from its date. Loading one date returns null when its file is absent, while loading all merges
 * every file in the folder into one Users collection. Adding a user reads that date's file,
 * appends the user and rewrites the whole file. File access goes through the FileManager of the
 * application object. The administrator id lives only in memory and starts empty.
 */
package org.renvaren.app.android.common;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.users.User;
import org.renvaren.app.lib.common.users.Users;
import org.renvaren.app.lib.common.users.UsersXmlParser;
import org.renvaren.app.lib.common.users.UsersXmlWriter;
import org.renvaren.app.lib.common.utils.StringUtils;

public class UserManager
{
	private final Context mContext;
	private final AppDefinition mApp;

	private static final String USERS_FOLDER = "users";

	private String mAdministratorId;

	public UserManager(Context context, AppDefinition app)
	{
		// getDataManager casts the stored context to CommonBaseApplication, so the application
		// context is kept rather than the caller's.
		mContext = context.getApplicationContext();
		mApp = app;

		mAdministratorId = "";
	}

	public Users loadUsersForDate(Date date)
	{
		// Null, not an empty Users, signals that no file exists for this date.
		Users users = null;

		String filename = getUsersXmlFilenameWithPath(date);
		if (FileUtils.fileExists(filename))
		{
			users = new Users();
			readUsersFromXmlFile(users, filename);
		}

		return users;
	}

	private void readUsersFromXmlFile(Users users, String filename)
	{
		StringBuilder sb = FileManager.loadExternalFileToStringBuilder(filename);

		try
		{
			// The parser reads from a stream, so the loaded text is re-encoded as UTF-8 bytes. An
			// IOException is logged and leaves users holding whatever was added before it.
			InputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
			try
			{
				UsersXmlParser parser = new UsersXmlParser();
				parser.setUsers(users);
				parser.setInputStream(is);
				parser.parse();
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException e)
		{
			String message = (e.getMessage() != null) ? e.getMessage() : "";
			Log.e(Users.class.getSimpleName(), message);
		}
	}

	public Users loadAllUsers()
	{
		List<String> filenames = getUsersFilenames();
		String folder = getUsersFolder();

		Users users = new Users();

		if (filenames != null && !filenames.isEmpty())
		{
			// Each file's users are added to the same Users object, so the result combines all
			// dates.
			for (String filename : filenames)
			{
				String fullFilename = FileUtils.fileSep(folder, filename);
				readUsersFromXmlFile(users, fullFilename);
			}
		}

		return users;
	}

	public void addAndSaveNewUser(User user, Date date)
	{
		Users users = loadUsersForDate(date);
		// When no file exists yet for this date, the new user starts a fresh collection.
		if (users == null)
			users = new Users();

		users.add(user);

		saveUsersForDate(users, date);
	}

	public void saveUsersForDate(Users users, Date date)
	{
		String filename = getUsersXmlFilenameWithPath(date);
		UsersXmlWriter writer = new UsersXmlWriter();
		String xml = writer.getXml(users, date);

		String folder = FileUtils.filePath(filename);
		// Creating the folder first lets the very first save work before the users folder exists.
		FileUtils.makeDirectories(folder);

		getFileManager().saveToExternalFile(filename, xml);
	}

	private String getUsersFolder()
	{
		return FileUtils.fileSep(getFileManager().getAppFilesFolder(), USERS_FOLDER);
	}

	private String getUsersXmlFilenameWithPath(Date date)
	{
		String filename = UsersXmlWriter.getFilename(date);
		return FileUtils.fileSep(getUsersFolder(), filename);
	}

	private List<String> getUsersFilenames()
	{
		return FileUtils.getFilenamesInFolder(getUsersFolder());
	}

	public String getAdministratorId()
	{
		return mAdministratorId;
	}

	public boolean hasAdministratorId()
	{
		// An empty or whitespace-only id counts as no administrator.
		return StringUtils.isNotBlank(mAdministratorId);
	}

	public void setAdministratorId(String value)
	{
		mAdministratorId = value;
	}

	//
	// Private methods
	//

	private CommonDataManager getDataManager()
	{
		// Throws ClassCastException if the application object is not a CommonBaseApplication.
		CommonBaseApplication appl = (CommonBaseApplication)mContext;
		return appl.getDataManager();
	}

	private FileManager getFileManager()
	{
		return (getDataManager().getFileManager());
	}
}
