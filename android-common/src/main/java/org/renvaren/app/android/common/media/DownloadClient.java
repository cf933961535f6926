package org.renvaren.app.android.common.media;

import retrofit2.Retrofit;

/**
 * Holds the one Retrofit client used for file downloads. The download URL of each call is
 * absolute (@Url), so the base URL only satisfies Retrofit.
 */
public class DownloadClient
{
	private static final String BASE_URL = "http://localhost/";
	private static DownloadService sDownloadService = null;

	/**
	 * Built once on first use; synchronized so only one service is created.
	 */
	public static synchronized DownloadService getDownloadService()
	{
		if (sDownloadService == null)
		{
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(BASE_URL)
					.build();
			// No converter is added, so DownloadService methods can only return raw bodies
			// (ResponseBody) or Void.
			sDownloadService = retrofit.create(DownloadService.class);
		}
		return sDownloadService;
	}
}
